package win.any;

import any.common.CollectorException;
import any.common.Logger;
import any.common.RuntimeHelper;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

import java.io.IOException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import win.utils.netstat.NetstatDataParser;

public class NetstatV2 extends CollectorV2
{
    // CMVC Release number indicator (V 3.0, Rel 1.0,1.5,etc).
    private static final int RELEASE =                 2;
    
    // Copyright notice for Program Properties.
    public static final String COPYRIGHT =
        "Licensed Materials - Property of Example Corp\n\n" + 
        "Copyright Example Corp. 2003, 2005. All Rights Reserved\n\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
        "restricted by GSA ADP Schedule Contract with Example Corp.\n";
    protected static final String revision=
	" @(#)68  1.2  src/hc/client/collectors/win/any/NetstatV2.java, hc.collectors.win, scmweb, 091209a  12/8/09  06:23:48 ";
    // Table name constants.
    private static final String[] TABLENAME =
    {
        "WIN_NETSTAT_V2",
        "WIN_NETSTAT_IPV6_V2"
    };
    
    // Collector Description for Properties form.
    private static final String DESCRIPTION = 
        "Description: Collects a list of currently active TCP and UDP ports.\n" +
        "Command: NetstatData.exe\n" +
        "Default Parameters:\n" +
        "RESOLVE_ADDRESSES: 0\n" +
        "PROTOCOL: All\n" +
        "STATE: All\n" +
        "IP_VERSION: All";
    
    // Parameterers.
    private static final String[] PARAMETERS =
    {
        "RESOLVE_ADDRESSES",        
        "PROTOCOL",
        "STATE",
        "LOCAL_PORT",
        "FOREIGN_PORT",
        "IP_VERSION"
    };
    
    // Compatible operating systems.
    private static final String[] COMPATIBLE_OS =
    {
        "Windows 2000",
        "Windows XP",
        "Windows Server 2003",
        "Windows 2000 (unknown)",
        "Windows Vista",
        "Windows Server 2008"
    };
    
    // Table definitions.
    private static final CollectorTable.Column[][] TABLE_DEFINITION =
    {
        // WIN_NETSTAT_V2
        {
            new CollectorTable.Column( "PROTOCOL", Types.VARCHAR, 10 ),
            new CollectorTable.Column( "LOCAL_ADDRESS", Types.VARCHAR, 512 ),
            new CollectorTable.Column( "LOCAL_PORT", Types.VARCHAR, 32 ),
            new CollectorTable.Column( "FOREIGN_ADDRESS", Types.VARCHAR, 512 ),
            new CollectorTable.Column( "FOREIGN_PORT", Types.VARCHAR, 32 ),
            new CollectorTable.Column( "STATE", Types.VARCHAR, 16 ) 
        },
        // WIN_NETSTAT_IPV6_V2
        {
            new CollectorTable.Column( "PROTOCOL", Types.VARCHAR, 10 ),
            new CollectorTable.Column( "LOCAL_ADDRESS", Types.VARCHAR, 512 ),
            new CollectorTable.Column( "LOCAL_SCOPE", Types.INTEGER, 0 ),
            new CollectorTable.Column( "LOCAL_PORT", Types.VARCHAR, 32 ),
            new CollectorTable.Column( "FOREIGN_ADDRESS", Types.VARCHAR, 512 ),
            new CollectorTable.Column( "FOREIGN_SCOPE", Types.INTEGER, 0 ),
            new CollectorTable.Column( "FOREIGN_PORT", Types.VARCHAR, 32 ),
            new CollectorTable.Column( "STATE", Types.VARCHAR, 16 ) 
        }
    };
    
    // Common message catalog name.
    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    // Name of the "executeV2()" method.
    private static final String EXECUTE_METHOD_NAME = "executeV2()";
    
    // Executable names.
    private static final String NETSTAT_EXECUTABLE = "NetstatData.exe";
    /**
     * This executable is chosen for any protocol number other than 4.
     */
    private static final String NETSTAT_V6_EXECUTABLE =  "NetstatDataV6.exe";

    private static final String TCP_CONSTANT =           "TCP";
    private static final String UDP_CONSTANT =           "UDP";
    
    /**
     * The flag is followed by one or more protocol names.
     */
    private static final String PROTOCOL_PARAMETER =      "-p";
    /**
     * The flag is passed alone, with no value after it.
     */
    private static final String RESOLVE_ADDRESS =         "-r";
    /**
     * The flag is followed by one or more uppercase state names.
     */
    private static final String STATE_PARAMETER =         "-s";

    // decalring a string to identify the errors while parsing 
    private static final String ERROR_OUTPUT_INDICATOR_STRING =      "ERROR";    
    
    // Decalring logger object
    private final Logger logger = new Logger(this);
 
    // Constants for sub-calling NetstatData (v4 or v6)
    private static final int IPV4_PROTOCOL_NUMBER = 4;
    /**
     * The protocol number selects the executable and the truncation columns, and it is also passed
     * to the parser.
     */
    private static final int IPV6_PROTOCOL_NUMBER = 6;
    
    // Upper limits for some strings lengths
    private static final int MAX_ADDRESS_LENGTH = 512;
    /**
     * These limits equal the declared widths of the address and port columns.
     */
    private static final int MAX_PORT_LENGTH = 32;
    
    // State list, used for filtering collected results by state
    private static final String[] VALID_STATES_LIST = {"LISTEN","TIME_WAIT","CLOSE_WAIT","ESTABLISHED","SYN_SENT","SYN_RECV","FIN_WAIT1","FIN_WAIT2","CLOSED","LAST_ACK","CLOSING","DELETE_TCB"};
    
    // Constants for IPv4/IPv6 handling
    private static final String IP_VERSION_ALL = "All";
    /**
     * The version values are compared exactly. Only "All" is compared without regard to case.
     */
    private static final String IP_VERSION_IPV4_VALUE= "4";
    private static final String IP_VERSION_IPV6_VALUE= "6";
    private static final String DEFAULT_IP_VERSION_REQUESTED= IP_VERSION_ALL;

    /**
     * Returns the compatible operating systems.
     * 
     * @return Compatible operation systems.
     */
    public String[] getCompatibleOS()
    {
        return COMPATIBLE_OS;
    }
        
    /**
     * Returns the release number.
     *
     * @return The release number of this collector.
     */
    public int getReleaseNumber()
    {
        return RELEASE;
    }
        
    /**
     * Returns the description of this collector.
     * 
     * @return Collector description.
     */
    public String getDescription()
    {
        return DESCRIPTION;
    }
    
    /**
     * Get a Vector of the parameters.
     * 
     * @return           The list of parameters associated
     *                   with this collector.
     */
    public Vector getParameters()
    {
        // A fresh Vector is built on every call, so changes by the caller do not reach PARAMETERS.
        Vector parms = new Vector();
        parms.addAll(Arrays.asList(PARAMETERS));
        return parms;
    }
        
    /**
     * Returns the table definitions.
     *
     * @return The table definitions.
     */
    public CollectorTable[] getTables()
    {
        // Table i is built from TABLENAME[i] and TABLE_DEFINITION[i]. Both arrays must keep the
        // same length and order.
        CollectorTable[] tables = new CollectorTable[TABLENAME.length];
        
        // For each table...
        for(int i=0; i < TABLENAME.length; i++)
        {
            // Create table object and add columns.
            tables[i] = new CollectorTable(TABLENAME[i]);
            for( int j = 0; j < TABLE_DEFINITION[i].length; j++ )
            {
                tables[i].addColumn( TABLE_DEFINITION[i][j] );
            }
        }

        return tables;
    }
    
    // Collector name.
    private final String COLLECTOR_NAME = this.getClass().getName();

    /**
     * Executes the collector with a valid release of jac.  
     *
     * @return Results as array of message objects.
     */
    public Message[] executeV2()
    {
        Message[] messages;
               
        // Entry method tracing.
        entry(this, EXECUTE_METHOD_NAME);
        // execute the data assembly
        logger.setAppendToStdout(true);
        logger.logCollectorEntryInformation();
        try
        {
            // internalExecute handles its own exceptions and returns error messages. This catch is
            // a further guard around it.
            messages = internalExecute();
        }
        catch(Exception ex)
        {   // Method trace the fact that the process encountered an exception.
            // The error path returns here directly. Result logging and the exit trace below run
            // only on success.
            stackTrace(ex, this, "executeV2");
            
            // Create an appropriate error message.
            return CollectorException.createErrorMessagesFromException(this, ex);
        }
        // log the collector's results
        logger.logResultMessages(messages);
        // Exit method tracing.
        exit(this, EXECUTE_METHOD_NAME);
        return messages;
    }
    
    /**
    * Performs the actual collection and builds the result messages.
    */
    public Message[] internalExecute()
    {
        Message[] messages;
        
        // The port filters stay empty when the matching parameter has no values.
        HashSet localPortsFilter = new HashSet();
        HashSet foreignPortsFilter = new HashSet();
        
        Vector netstatParams = new Vector();
                
        // Entry method trace.
        entry(this, "internalExecute");
        
        try
        {
            // Get the table list
            CollectorTable[] tables = getTables();
            
            // Create a couple vector-objects of columns for the netstat table. 
            Vector[] tableColumns = new Vector[TABLENAME.length];
            
            /* 
             * Create message objects and set column names.
             */ 

            messages = new Message[TABLENAME.length];
            
            // The message, tables and TABLENAME indexes line up. Index 0 is the IPv4 table and
            // index 1 is the IPv6 table, which the gathering code below relies on.
            for(int i = 0; i < TABLENAME.length; i++)
            {
                messages[i] = new Message( TABLENAME[i] );
                
                // Exctract column objects 
                tableColumns[i] = tables[i].getColumns();
                
                // Create string array for columns of the table.
                String[] columns = new String[tableColumns[i].size()];
                                
                // Fill the column-names array with the right names.
                for( int j = 0; j < tableColumns[i].size(); j++ )
                {
                    columns[j] = ((CollectorTable.Column)tableColumns[i].elementAt(j)).getName();
                }
                // Add the first line of the data to the messges in order to represent teh columns.
                messages[i].getDataVector().addElement( columns );
            }
            
            // Get the values of the RESOLVE_ADDRESSES parameter.
            Vector values = getParameterValues( PARAMETERS[0] );
            // Null and blank entries are stripped before parsing, so a lone blank value counts as
            // not given. For RESOLVE_ADDRESSES that means the default false.
            removeNullEmptyValues(values);
            
            // Get the values of the PROTOCOL parameter.
            Vector protocolValues = getParameterValues( PARAMETERS[1] );
            removeNullEmptyValues (protocolValues);
            
            // Get the list of values for the States parameterer.
            Vector statesValues = getParameterValues( PARAMETERS[2] );
            removeNullEmptyValues (statesValues);
            
            // Get the list of values for the local ports parameterer.
            Vector localPortsValues = getParameterValues( PARAMETERS[3] );
            removeNullEmptyValues (localPortsValues);
            
            // Get the list of values for the foreign port parameterer
            Vector foreignPortsValues = getParameterValues( PARAMETERS[4] );
            removeNullEmptyValues (foreignPortsValues);
            
            // Get the IP protocol versions
            Vector ipVersionValues = getParameterValues( PARAMETERS[5] );
            removeNullEmptyValues (ipVersionValues);

            // Parse the resolve addresses param values
            boolean resolveFlag = parseResolveAddressParam(netstatParams, values);
            logger.debug("Resolve address flag: " + resolveFlag);
            
            // Parse the protocol filter param values
            parseProtocolParams(netstatParams, protocolValues);
            
            // Parse the states filter params values
            parseStatesParams (netstatParams, statesValues);
                        
            // Parse the local ports filter params values
            parsePortsParams (resolveFlag, localPortsFilter, localPortsValues, PARAMETERS[3]);
            logger.debug("Local ports filter: " + localPortsFilter);
            
            // Parse the foreign ports filter params values 
            parsePortsParams (resolveFlag, foreignPortsFilter, foreignPortsValues, PARAMETERS[4]);
            logger.debug("Foreign ports filter: " + foreignPortsFilter);
            
            // Parse the protocol versions filter param values            
            String versionsRequested = parseIpVersionParam(ipVersionValues);
            logger.debug("Requested IP protocol versions: " + versionsRequested);
            
            // Check for the IPv6 collection support
            String OSname = System.getProperty("os.name");

            // Check if IPv4 results were requested
            boolean ipv4wanted = (IP_VERSION_ALL.equalsIgnoreCase(versionsRequested) || IP_VERSION_IPV4_VALUE.equals(versionsRequested));
            // Check if IPv6 results were requested and possible to collect
            boolean ipv6wanted = (IP_VERSION_ALL.equalsIgnoreCase(versionsRequested) || IP_VERSION_IPV6_VALUE.equals(versionsRequested)) & (OSname.startsWith("Windows Server 2008"));
            
            // Gather IPv4 connections data (if wanted at all)
            if (ipv4wanted)
            {
                logger.debug ("About to gather IPv4 data.");
                try {
                    gatherNetstatData (messages[0], localPortsFilter, foreignPortsFilter, netstatParams, IPV4_PROTOCOL_NUMBER);
                } catch (CollectorException ce) {
                    // OOPS... got some error
                    if (!ipv6wanted || !"HCVHC0017E".equalsIgnoreCase(ce.getErrorMsgKey())) {
                        throw ce;
                    }
                    stackTrace (ce, this, "internalExecute");
                    // ALL requested, IPv6 possible and got no results- add the marker line
                    Object[] errorLine = new Object[TABLE_DEFINITION[0].length];  // IPv4 table
                    errorLine[errorLine.length - 1] = ERROR_OUTPUT_INDICATOR_STRING;
                    messages[0].getDataVector().add(errorLine);
                }
                logger.debug ("IPv4-only data: " + messages[0]);
            }            
                        
            // Gather IPv6 connections data (if wanted/possible at all)
            if (ipv6wanted)            
            {
                logger.debug ("About to gather IPv6 data.");
                // Errors from the IPv6 run are not caught here. They reach the outer catch, which
                // replaces both messages, so IPv4 rows already gathered are dropped.
                gatherNetstatData (messages[1], localPortsFilter, foreignPortsFilter, netstatParams, IPV6_PROTOCOL_NUMBER);
                logger.debug ("IPv6-only data: " + messages[1]);
            }
        }
        // Handle collector exceptions.
        catch( CollectorException ce )
        {
            stackTrace(ce, this, "internalExecute");
            // The error messages replace the table messages outright. Rows collected before the
            // failure are not returned.
            messages = ce.getErrorMessages(this);
        }
        // Handle general exception.
        catch( Exception e )
        {
            stackTrace(e, this, "internalExecute");
            // Any other exception is reduced to a single generic message naming the collector,
            // this method and the exception class.
            messages = new Message[1];
            messages[0] = errorMessage(
               "HCVHC0000E",
               COMMON_MESSAGE_CATALOG,
               "The {0} collector encountered an exception in the {1} method.  The following exception was not handled: {2}",
               new Object[] {COLLECTOR_NAME, EXECUTE_METHOD_NAME, e.getClass().getName()}
            );
        } 
        finally {
            exit(this, "internalExecute");
        }
        return messages;
    }

    /**
     * Parses the output from the NetstatData program and adds entries to the message table passed in.
     *
     * @param table The message object to which the parsed rows are added.
     * @param localPortsFilter A Set of local ports as string-constructs- used for filtering out non-specified  
     * @param foreignPortsFilter A Set of foreign ports as string-constructs- used for filtering out non-specified
     * @param netstatParams A List of parameter-strings to pass to the NetstatData executable
     * @param protocolVersionNr The IP protocol version number (4 or 6)
     *
     * @exception CollectorException When collection exception occurs.
     */
    private void gatherNetstatData(Message table, Set localPortsFilter, Set foreignPortsFilter, List netstatParams, int protocolVersionNr) throws CollectorException {
        // Msg key for the error msg creation if ever gets created            
        String msgKey = null;
        
        // Entry trace
        entry(this, "gatherNetstatData");
        
        // Declare the system-process object that will be exec-ed.
        Process netstatProc = null;
        
        //The process started running indicator   
        boolean procStarted = false;
        
        // Determine the netstat executable name to use
        String execName = (protocolVersionNr == IPV4_PROTOCOL_NUMBER ? NETSTAT_EXECUTABLE : NETSTAT_V6_EXECUTABLE);
        
        try {
            // Run the executable
            // Convert the parameters vector to an array
            String[] paramsArr = new String[netstatParams.size()];
            // The exec helper takes a String[], so the argument list is copied in its current
            // order. For example: -r -p TCP -s LISTEN.
            System.arraycopy(netstatParams.toArray(), 0, paramsArr, 0, netstatParams.size());
            // Start the process
            netstatProc = RuntimeHelper.exec (execName, paramsArr, this);
            // Mark that the process had really started
            procStarted = true;
            
            // Output from the process successfully aquired. Parse it.
            NetstatDataParser parser = new NetstatDataParser (this);
            // Set the filters
            parser.setLocalPortsFilter (localPortsFilter);
            parser.setForeignPortsFilter (foreignPortsFilter);
            // The port filters are set before parsing so that they apply to every row the parser
            // reads from the process output.
            List parsedData = parser.parseNetstatOutput(netstatProc, protocolVersionNr);
            
            //tuncate the elements to the maximum allowed length
            truncateAllToLimits (parsedData, protocolVersionNr);
            
            // Add the parsed data to the message
            table.getDataVector().addAll (parsedData);
            
        } catch (IOException exc) {
            // Method trace the error.        
            stackTrace (exc, this, "gatherNetstatData");
                    
            // Does the process cannot be exec-ed?
            if( !procStarted ) {
                msgKey = "HCVHC0012E";
                throw new CollectorException (
                        msgKey,
                        COMMON_MESSAGE_CATALOG,
                        "An error occurred attempting to run the following executable file: {0}.",
                        new Object[] {execName}
                        );
                    } else {
                // Got some exception during the parsing attempt 
                msgKey = "HCVHC0013E";
                throw new CollectorException (
                        msgKey,
                        COMMON_MESSAGE_CATALOG,
                        "An error occurred when attempting to read the output from the following executable file: {0}.",
                        new Object[] {execName}
                        );
            }
        } catch (LocalizedException exc) {
            // A localized exception is received from the components - probably from one level below
            // Method trace the error.        
            stackTrace (exc, this, "gatherNetstatData");
                    
            Object[] parmsArr = exc.getMessageParameters();
            // A localized exception may carry no parameters. An empty array is substituted so the
            // rethrown CollectorException always has a parameter array.
            if (parmsArr == null) {
                parmsArr = new Object[0];
            }
            
            // Rethrow the same message in a Collector-exception interface- as CollectorException to ease up the handling
            throw new CollectorException (
                    exc.getMessageKey(),
                    exc.getMessageCatalog(),
                    exc.getDefaultMessage(),
                    parmsArr
                    );
        } finally {
            // Clean up the system process
            if (netstatProc != null) {
                // The process is destroyed on success and failure alike. Errors from destroy are
                // swallowed so they cannot replace the exception already in flight.
                try {
                    netstatProc.destroy();
                } catch (Exception exc) {
                }
            }
            // Exit method trace.
            exit (this, "gatherNetstatData");        
        }
        // yep, really a void method. All the data is already in the "table" - teh method's parameter
    }
    
    /**
     * Parses the resolve-addresses parameter values passed. Appends to the passed parameterer vector the appropriate
     * command-line parameter if address resolving is requested.
     * @param netstatParams A vector to which a respective command-line parameterer allowing the executable
     * to resolve the IP to host names will be appended.
     * @param values A Vector of String values that are to be parsed as the IP-address resolve requested parameters.
     *        The following parameterer values are accepted: '1', 'yes', 'true' (case-insensitive) mean that address
     *        resolveing is requested; '0', 'no', 'false' (case-insensitive) or an empty vector mean that no address
     *        resolving is needed. Any other value is an error.
     *
     * @throws CollectorException When parametereization error occurs.
     * @return A boolean flag of whether the address-to-hostname resolving is requested by the user.
     */ 
    boolean parseResolveAddressParam (Vector netstatParams, Vector values) 
        throws CollectorException
    {
        boolean resolveAddressesFlag = false;
        // Validate the length of one parameter and continue only if legal.
        if (values.isEmpty()) // empty case - just leave the defaults
        {
            // no resolving. Set by default.
        } else {
            // Only a single value is accepted. Two values, even if they agree, are an error.
            if (values.size() > 1) {
                // More than one value for this parameter...
                String msgKey = "HCVHC0010E";
                throw new CollectorException (
                        msgKey,
                        COMMON_MESSAGE_CATALOG,
                        "Parameter {0} cannot have more than one value.",
                        new Object[] {PARAMETERS[0]}
                        );
            } else {
                // Exactly one parameter. Check if the parameterer indicates the resolving should take place
                // get the first value
                String valueStr = (String)values.elementAt(0);
                // "1" must match exactly, while "yes" and "true" are case-insensitive. Only a true
                // value adds the -r flag. The flag carries no value of its own.
                if ("1".equals(valueStr) || "yes".equalsIgnoreCase(valueStr) || "true".equalsIgnoreCase(valueStr)) {
                    // A resolving requested indicator (1/yes/true)
                    resolveAddressesFlag = true;
                    netstatParams.add (RESOLVE_ADDRESS);
                } else if ("0".equals(valueStr) || "no".equalsIgnoreCase(valueStr) || "false".equalsIgnoreCase(valueStr)) {
                    // an indicator that teh resolving is not taking place
                    resolveAddressesFlag = false;
                } else {
                    // Neither a yes nor a no indicator- an invalid value
                    // throw an exception
                    String msgKey = "HCVHC0030E";
                    throw new CollectorException (
                            msgKey,
                            COMMON_MESSAGE_CATALOG,
                            "An incorrect value {0} for parameter {1} was specified.",
                            new Object[] {valueStr, PARAMETERS[0]}
                            );
                }
            }
        }
        
        // Whether the resolving was requested
        return resolveAddressesFlag;
    }
    
    /**
     * Parses the protocol parameter values passed. Appends to the passed parameterer vector the appropriate command-line
     * parameters as specified by the parameters's value: "TCP" meaning that only
     * TCP protocol records are returned, and "UDP" meaning that only UPD protocol records are returned
     * @param netstatParams A vector to which a respective command-line parameterer allowing the executable
     * to filter result by protocol will be appended.
     * @param values A Vector of String values that are to be parsed as the protocols to be returned filter parameterer.
     *        The following parameterer values are accepted: 'TCP','UDP' (case-insensitive) 
     *        An empty vector means "do not filter".
     * @throws CollectorException when a parameter error occurs
     */
    void parseProtocolParams (Vector netstatParams, Vector values) 
        throws CollectorException
    {
        // Check if the parsing should commence.
        if (values.isEmpty()) {
            // No protocol filter, defaults
        } else {    
            // Go through all the provided values testing each one for correctness
            boolean protocolParamSet = false;
            String valueStr = null;
            String msgKey = null;
            
            for (int i = 0; i < values.size(); i++) {
                valueStr = (String)values.elementAt(i);
                if (TCP_CONSTANT.equalsIgnoreCase(valueStr) || UDP_CONSTANT.equalsIgnoreCase(valueStr)) {
                    if (!protocolParamSet) {
                        // The -p flag is added once, before the first valid protocol. The
                        // arguments therefore read "-p TCP UDP" and never repeat the flag.
                        netstatParams.add(PROTOCOL_PARAMETER);
                        protocolParamSet = true;
                    }
                    // Add a new protocol to the current list
                    netstatParams.add(valueStr); 
                } else {
                    // Some invalid protocol specified - skipping it but logging a waring message
                    // Remove teh faulty value from the protocols list.
                    values.remove(i);
                    // Stepping back after the removal keeps the element that slid into this index
                    // from being skipped.
                    i--;
                    
                    // Log teh warning message.
                    msgKey = "HCVHC0036W";
                    logMessage (
                            msgKey,
                            COMMON_MESSAGE_CATALOG,
                            "An incorrect value of {0} was specified for the {1} parameter.",
                            new Object[] {valueStr, PARAMETERS[1]}
                            );
                }
            } 
            // Check if teh vector of protocols is empty (becasue filtering it resulting in thsi state).
            if (values.isEmpty()) {
                // Non-empty param passed to the collector but the resulting parameerization is wrong- no payload- error out.
                msgKey = "HCVHC0061E";      // parameter with no payload
                throw new CollectorException(
                        msgKey,
                        COMMON_MESSAGE_CATALOG,
                        "The {0} parameter does not contain any valid values.",
                        new Object[] {PARAMETERS[1]}
                        );
            }
            // At least some of the values passed are usable for teh NS utility processing.
            logger.debug ("Protocols list to filter: " + values );
        }
    }
    
    /**
     * Parses the state parameter values passed. Appends to the passed parameterer vector the appropriate command-line
     * parameters as specified by the parametersvalues
     * @param netstatParams A vector to which a respective command-line parameterer allowing the executable
     * to filter result by connection state will be appended
     * @param values A Vector of String values that are to be parsed as the states to be returned in the output.
     *        The valid sate parameterer values are taken from the VALID_STATES_LIST table. An empty vector means 
     *        "do not filter".
     * @throws CollectorException when a parameter error occurs
     *
     */
    void parseStatesParams (Vector netstatParams, Vector values) 
        throws CollectorException
    {
        // Check if there are any values     
        if (values.isEmpty()) {
            // No states filter, defaults
        } else {
            boolean statesParamSet = false;
            boolean valueOK;
            String msgKey = null;
            
            // Process each state value passed while testing it for correctness
            String stateValue = null;
            
            // the following code assumes the params may come in with lowercase. The state 
            // parameterer values passed to the executable-usage must be uppercase.
            for (int i = 0; i < values.size(); i++) {
                // The state is trimmed and uppercased before both the check and the argument list.
                // " listen " therefore passes as LISTEN.
                stateValue = ((String)values.elementAt(i)).trim().toUpperCase();
                // Check if the given calue is a valid state parameterer
                valueOK = false;
                for (int ii=0; ii < VALID_STATES_LIST.length; ii++) {
                    if (stateValue.equals(VALID_STATES_LIST[ii])) {
                        valueOK = true;
                        break;
                    }
                }
                
                if (!valueOK) {
                    // Some invalid state value specified - skipping it but logging a waring message
                    // Remove the faulty value from the states list.
                    values.remove(i);
                    // The invalid state is removed from the caller's vector. Stepping back means
                    // the next element, now at this index, is still checked.
                    i--;
                    
                    // Log the warning message.
                    msgKey = "HCVHC0036W";
                    logMessage (
                            msgKey,
                            COMMON_MESSAGE_CATALOG,
                            "An incorrect value of {0} was specified for the {1} parameter.",
                            new Object[] {stateValue, PARAMETERS[2]}
                            );                       
                } else {
                    // Valid state parameterer specified
                    if (!statesParamSet) {
                        netstatParams.add(STATE_PARAMETER);
                        statesParamSet = true;
                    }
                    // Add a new state to the current list
                    netstatParams.add(stateValue); 
                }
            } 
            // Check if teh vector of states is empty (becasue filtering it resulting in thsi state).
            if (values.isEmpty()) {
                // Non-empty param passed to the collector but the resulting parameerization is wrong- no payload- error out.
                msgKey = "HCVHC0061E";      // parameter with no payload
                throw new CollectorException(
                        msgKey,
                        COMMON_MESSAGE_CATALOG,
                        "The {0} parameter does not contain any valid values.",
                        new Object[] {PARAMETERS[2]}
                        );
            }
            logger.debug ("Connection states to filter: " + values );
        }
    }
    
    /**
     * Extracts the information from the vector, and creates a set that should filter out the non-matching ports.
     * @param allowNonNumericPorts A boolean flag indicating whether teh numeric port numbers should be validated
     * or may possibly be free-form 
     * @param portsFilter A Set that must be enriched per the parameters passed to teh collector
     * @param values A Vector of String values passed to the collector that mean port numbers or port ranges
     *        to look for when collecting the connections data
     * @param paramName A name of the parameter to be used in teh exception's messages
     *
     * @throws CollectorException in case of an error in the ports- related parameterization
     */
    void parsePortsParams (boolean allowNonNumericPorts, HashSet portsFilter, Vector values, String paramName) 
        throws CollectorException
    {
        // Check if there are any port-related parameters
        if (values.isEmpty()) {
            // no filtering
        } else {
            // Filter results by ports selected
            String portValue = null;
            // The same message key is used for every invalid port value. Each use throws, so the
            // first bad value stops the parsing.
            String msgKey = "HCVHC0036W";
            for (int i = 0; i < values.size(); i++) {
                // Get the current port value
                portValue = (String)values.elementAt(i);
                // Check if a range is specified
                int dashPos = portValue.indexOf("-"); 
                // Initially treat each string given as containing no dash in it.
                if (dashPos > 0) {
                    // A range is specified- get the range bounds- the string on both sides of teh dash should be numeric
                    try {
                        // The dash must be past index 0 to mean a range. "-5" takes the
                        // single-value branch and parses as -5. For "1-2-3" the upper bound "2-3"
                        // fails to parse, and "80-" fails on the empty upper bound.
                        int fromval = Integer.parseInt(portValue.substring(0, dashPos));
                        int toval = Integer.parseInt(portValue.substring((dashPos+1)));
                            
                        // check for a legal range
                        if (toval < fromval) {
                            throw new CollectorException (
                                    msgKey,
                                    COMMON_MESSAGE_CATALOG,
                                    "An incorrect value of {0} was specified for the {1} parameter.",
                                    new Object[] {portValue, paramName}
                                );                                
                        }
                        // A range expands to one string per port, so "1000-1002" adds "1000",
                        // "1001" and "1002". A range like "0-65535" adds 65536 entries. The
                        // CollectorException thrown above is not a NumberFormatException, so it
                        // leaves this try block.
                        for (int ii = fromval; ii <= toval; ii++) {
                            portsFilter.add (String.valueOf(ii));
                        }
                    } catch (NumberFormatException nfe) {
                        // Probably- non numeric range bounds
                        if (!allowNonNumericPorts) {
                            throw new CollectorException (
                                    msgKey,
                                    COMMON_MESSAGE_CATALOG,
                                    "An incorrect value of {0} was specified for the {1} parameter.",
                                    new Object[] {portValue, paramName}
                            );                                
                        } else {
                            // Proceed anyway
                            portsFilter.add (portValue);
                        }
                    }
                } else {
                    // no dash- easy
                    try {
                        // The parse only validates the value. The string is stored as given, so
                        // "080" stays "080", while the range "79-81" would add "80".
                        Integer.parseInt(portValue);
                        portsFilter.add (portValue);
                    } catch (NumberFormatException nfe) {
                        // Non-numeric value- check if these are tolerated
                        if (!allowNonNumericPorts) {
                            throw new CollectorException (
                                    msgKey,
                                    COMMON_MESSAGE_CATALOG,
                                    "An incorrect value of {0} was specified for the {1} parameter.",
                                    new Object[] {portValue, paramName}
                                    );                                
                        } else {
                            // Just add it to the list of filters...
                            portsFilter.add (portValue);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Check the values for validity of IP protocol version(s) collection and return the type of collection
     * based on this parameterers.
     * @param values A Vector of String values that contain IP protocol version(s) to collect
     * @throws CollectorException when a parametereization error occurs
     *
     */    
    String parseIpVersionParam (Vector values) 
        throws CollectorException
    {
        // Declaring the return value as teh constant
        String ipVersionRequested = DEFAULT_IP_VERSION_REQUESTED;
        
        // With no value the default "All" is used. A single value is returned exactly as given,
        // such as "aLL", because the callers compare "All" case-insensitively.
        if( values.size() > 1 ) {
            // More than one value for this parameter...
            String msgKey = "HCVHC0010E";
            throw new CollectorException (
                    msgKey,
                    COMMON_MESSAGE_CATALOG,
                    "Parameter {0} cannot have more than one value.",
                    new Object[] {PARAMETERS[5]}
                    );
        } else if (1 == values.size()) {
            // Safely extracting the first value
            String valueStr = values.firstElement().toString();
            if (isValidIpParam(valueStr)) {
                ipVersionRequested = valueStr;  // use the passed value as the payload indicator
            } else {
                // Unknown IP version value- raise an exception
                String msgKey = "HCVHC0036W";
                throw new CollectorException (
                        msgKey,
                        COMMON_MESSAGE_CATALOG,
                        "An incorrect value of {0} was specified for the {1} parameter.",
                        new Object[] {valueStr, PARAMETERS[5]}
                        );                                
            }
        }
        return ipVersionRequested;
    }

    /**
     * A quick validation program that looks for one of the valid parameter values.
     * 
     * @param possibleParam A candidate string to test against the valid list.
     * @return A boolean value indicating whether the parameter passed is one of...
     */
    private boolean isValidIpParam(String possibleParam)
    {
        // "All" is matched in any case, but "4" and "6" must match exactly. " 4" with a leading
        // space is rejected.
        return (IP_VERSION_ALL.equalsIgnoreCase(possibleParam)  // "All"
             || IP_VERSION_IPV4_VALUE.equals(possibleParam)     // "4"
             || IP_VERSION_IPV6_VALUE.equals(possibleParam));   // "6"
    }

    /**
     * Removes NULL and blank paramaters from the parameter Vector.
     * @param values Parameter values.
     */
    private void removeNullEmptyValues(Vector values)
    {
        // Entry method trace.
        entry(this, "removeNullEmptyValues(Vector)");
       
        /*
         * Remove any NULL or blank values.
         */
        for (int x = values.size() - 1; values != null && x >= 0; x--)
        {
            // NULL value check.
            if (values.elementAt(x) == null)
            {
                values.remove(x);
                continue;
            }

            // Blank value check.
            if ( ((String)values.elementAt(x)).trim().length() == 0 )
            {
                values.remove(x);
                continue;
            }
        }
        
        // Exit method trace.
        exit(this, "removeNullEmptyValues(Vector)");
    }
    
    /*
     * Checks and truncates all of the values in the collection passed to the limits specified.
     * @param records Resulting table records, a collection including other collections
     * @param protocolVersionNr The IP protocol version number
     *
     */
    void truncateAllToLimits (List records, int protocolVersionNr)
    {
        // Get the limits for each value to check for
        int[][] limits = {};
        if (protocolVersionNr == IPV4_PROTOCOL_NUMBER) {
            // These are row indexes into the IPv4 columns LOCAL_ADDRESS(1), LOCAL_PORT(2),
            // FOREIGN_ADDRESS(3) and FOREIGN_PORT(4). PROTOCOL(0) and STATE(5) are not truncated.
            // The indexes must follow any change to the column order in TABLE_DEFINITION.
            limits = new int[][] {{1, MAX_ADDRESS_LENGTH}, {2, MAX_PORT_LENGTH}, {3, MAX_ADDRESS_LENGTH}, {4, MAX_PORT_LENGTH}};
        } else {
            // The IPv6 rows have eight columns. The scope columns 2 and 5 are skipped, so the
            // ports sit at 3 and 6 and the foreign address at 4.
            limits = new int[][] {{1, MAX_ADDRESS_LENGTH}, {3, MAX_PORT_LENGTH}, {4, MAX_ADDRESS_LENGTH}, {6, MAX_PORT_LENGTH}}; // a total of 8 elements length 
        }
        
        if (null != records) {
            // Not empty set- process the limits 
            Iterator rowsIter = records.iterator();
            while (rowsIter.hasNext()) {
                // Every record must be an Object[] wide enough for the largest column index in
                // limits. A different type fails the cast.
                truncateToLimits ((Object[])rowsIter.next(), limits);
            }
        }
    }
    
    /** 
     * Will check each set of data values against the maximum lengths from the limits table. These values will be "truncated" 
     * if necessary.
     * @param rowValues An array of values representing one table-row
     * @param limits An array used for grouping multiple "limits" into a "table." Each of these tables has 2 items:
     *      - Column (int) # to check.
     *      - Maximum allowable length for the column (int).
     */
    void truncateToLimits (Object[] rowValues, int[][] limits)
    {
        // Go throught the table of limits to be checked against.
        for (int i=0; i < limits.length; i++) {
            int col = limits[i][0];
            int max = limits[i][1];

            // We only check Strings, anything else (Integer, etc), skip.
            if (rowValues[col] instanceof String) {
                // If we have too many characters ...
                if (max < rowValues[col].toString().length()) {
                    // Log this problem and truncate data to the maximum allowable limit.
                    logger.warn("Truncating '" + rowValues[col] + "' to characters limit of " + max);                               
                    // A value longer than its limit keeps only its first max characters. A
                    // 40-character port value becomes its first 32 characters, which matches the
                    // column widths declared in TABLE_DEFINITION.
                    rowValues[col] = rowValues[col].toString().substring(0, max);
                }
            }
        }
    }

}
