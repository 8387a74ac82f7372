package win.utils.netstat;

import com.ibm.jac.Collector;
import com.ibm.jac.LocalizedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Reads the output of NetstatData.exe or NetstatDataV6.exe: one connection a line, its fields
 * separated by tabs in the column order of the table that the collector fills for that IP version.
 */
public class NetstatDataParser
{
    // Common message catalog name.
    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    // Column indexes of the ports, and of the scopes that only IPv6 rows have.
    private static final int[] IPV4_PORT_COLUMNS = {2, 4};
    private static final int[] IPV6_PORT_COLUMNS = {3, 6};
    private static final int[] IPV6_SCOPE_COLUMNS = {2, 5};

    private final Collector collector;

    // An empty filter keeps every port.
    private Set localPortsFilter = new HashSet();
    private Set foreignPortsFilter = new HashSet();

    public NetstatDataParser(Collector collector)
    {
        this.collector = collector;
    }

    public void setLocalPortsFilter(Set localPortsFilter)
    {
        this.localPortsFilter = localPortsFilter;
    }

    public void setForeignPortsFilter(Set foreignPortsFilter)
    {
        this.foreignPortsFilter = foreignPortsFilter;
    }

    /**
     * Reads the process's output into one Object[] a connection, keeping the rows whose ports pass
     * the filters, then waits for the process.
     *
     * @param process The started NetstatData process.
     * @param protocolVersionNr The IP protocol version number (4 or 6).
     * @return The rows.
     * @exception IOException When the output can't be read or isn't in the expected format.
     * @exception LocalizedException HCVHC0017E when the process ends with a non-zero exit code.
     */
    public List parseNetstatOutput(Process process, int protocolVersionNr) throws IOException, LocalizedException
    {
        collector.entry(this, "parseNetstatOutput");
        boolean ipv4 = (protocolVersionNr == 4);
        int[] ports = ipv4 ? IPV4_PORT_COLUMNS : IPV6_PORT_COLUMNS;
        int width = ipv4 ? 6 : 8;
        Vector rows = new Vector();

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null)
        {
            String[] fields = line.split("\t", -1);
            if (fields.length != width)
            {
                throw new IOException("Expected " + width + " fields in the line: " + line);
            }
            if (!passes(localPortsFilter, fields[ports[0]]) || !passes(foreignPortsFilter, fields[ports[1]]))
            {
                continue;
            }
            Object[] row = new Object[width];
            System.arraycopy(fields, 0, row, 0, width);
            for (int i = 0; !ipv4 && i < IPV6_SCOPE_COLUMNS.length; i++)
            {
                try
                {
                    row[IPV6_SCOPE_COLUMNS[i]] = Integer.valueOf(fields[IPV6_SCOPE_COLUMNS[i]]);
                }
                catch (NumberFormatException nfe)
                {
                    throw new IOException("A scope is not a number in the line: " + line);
                }
            }
            rows.add(row);
        }

        // The error output is read once the standard output is done; the helper writes little there.
        String errorText = new String(process.getErrorStream().readAllBytes()).trim();
        int exitCode;
        try
        {
            exitCode = process.waitFor();
        }
        catch (InterruptedException ie)
        {
            throw new InterruptedIOException("Interrupted while waiting for the NetstatData process.");
        }
        collector.exit(this, "parseNetstatOutput");
        if (exitCode != 0)
        {
            throw new LocalizedException(
                "HCVHC0017E",
                COMMON_MESSAGE_CATALOG,
                "The NetstatData program for IP version {0} ended with exit code {1}: {2}",
                new Object[] {String.valueOf(protocolVersionNr), String.valueOf(exitCode), errorText});
        }
        return rows;
    }

    private static boolean passes(Set filter, String port)
    {
        return filter.isEmpty() || filter.contains(port);
    }
}
