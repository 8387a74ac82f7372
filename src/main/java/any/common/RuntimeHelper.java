package any.common;

import com.ibm.jac.Collector;

import java.io.IOException;

/**
 * Starts the helper executables of the collectors.
 */
public class RuntimeHelper
{
    /**
     * Starts the executable, found on the PATH, with the arguments in order.
     *
     * @exception IOException When the executable can't be started.
     */
    public static Process exec(String executable, String[] args, Collector collector) throws IOException
    {
        String[] command = new String[args.length + 1];
        command[0] = executable;
        System.arraycopy(args, 0, command, 1, args.length);
        collector.entry(collector, "RuntimeHelper.exec " + String.join(" ", command));
        return Runtime.getRuntime().exec(command);
    }
}
