package any.common;

import com.ibm.jac.Collector;
import com.ibm.jac.Message;

import java.util.Vector;
import java.util.logging.Level;

/**
 * Logs a collector's run through java.util.logging, copied to stdout when appendToStdout is set.
 */
public class Logger
{
    private final Collector collector;
    private final java.util.logging.Logger log;
    private boolean appendToStdout = false;

    public Logger(Collector collector)
    {
        this.collector = collector;
        this.log = java.util.logging.Logger.getLogger(collector.getClass().getName());
    }

    public void setAppendToStdout(boolean appendToStdout)
    {
        this.appendToStdout = appendToStdout;
        // The stdout copy takes the place of the console output that the root logger would print.
        log.setUseParentHandlers(!appendToStdout);
    }

    /**
     * Logs the collector's name, release and parameter values as a run starts.
     */
    public void logCollectorEntryInformation()
    {
        String text = "Collector " + collector.getClass().getName() + " release "
            + collector.getReleaseNumber() + " started.";
        Vector names = collector.getParameters();
        for (int i = 0; i < names.size(); i++)
        {
            text += " " + names.elementAt(i) + "=" + collector.getParameterValues((String)names.elementAt(i));
        }
        log(Level.INFO, text);
    }

    /**
     * Logs each result message: a table's name and row count, or an error's key and text.
     */
    public void logResultMessages(Message[] messages)
    {
        for (int i = 0; i < messages.length; i++)
        {
            log(Level.INFO, messages[i].isError()
                ? "Error " + messages[i].getName() + ": " + messages[i].getText()
                : "Table " + messages[i].getName() + ": " + messages[i].getDataVector().size() + " rows");
        }
    }

    public void debug(String text)
    {
        log(Level.FINE, text);
    }

    public void warn(String text)
    {
        log(Level.WARNING, text);
    }

    private void log(Level level, String text)
    {
        log.log(level, text);
        if (appendToStdout && log.isLoggable(level))
        {
            System.out.println(level + ": " + text);
        }
    }
}
