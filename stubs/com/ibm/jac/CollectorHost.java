/*
 * Stand-in for the collector host's start, which can't be had here. It does the host's part only:
 * loads the collector class named on the command line, gives it the parameter values, prints what
 * the host reads before a run, runs executeV2() and prints every returned message.
 *
 * Usage: CollectorHost [--os=NAME] CLASS [NAME=VALUE ...]
 * A NAME may repeat for several values; NAME= gives a blank value. --os=NAME presents NAME as the
 * operating system the host runs on, such as "Windows Server 2008".
 */
package com.ibm.jac;

import java.util.Arrays;
import java.util.Vector;

public class CollectorHost
{
    public static void main(String[] args) throws Exception
    {
        int first = 0;
        if (args.length > 0 && args[0].startsWith("--os="))
        {
            presentOS(args[first++].substring("--os=".length()));
        }
        if (args.length <= first)
        {
            System.err.println("Usage: CollectorHost [--os=NAME] CLASS [NAME=VALUE ...]");
            System.exit(2);
        }
        CollectorV2 collector = (CollectorV2)Class.forName(args[first]).getDeclaredConstructor().newInstance();
        for (int i = first + 1; i < args.length; i++)
        {
            int eq = args[i].indexOf('=');
            if (eq < 1)
            {
                System.err.println("Not a NAME=VALUE argument: " + args[i]);
                System.exit(2);
            }
            collector.addParameterValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }

        System.out.println("Description:\n" + collector.getDescription());
        System.out.println("Release: " + collector.getReleaseNumber());
        System.out.println("Compatible OS: " + Arrays.asList(collector.getCompatibleOS()));
        System.out.println("Parameters: " + collector.getParameters());
        Collector.CollectorTable[] tables = collector.getTables();
        for (int i = 0; i < tables.length; i++)
        {
            System.out.print("Table " + tables[i].getName() + ":");
            Vector columns = tables[i].getColumns();
            for (int j = 0; j < columns.size(); j++)
            {
                Collector.CollectorTable.Column column = (Collector.CollectorTable.Column)columns.elementAt(j);
                System.out.print(" " + column.getName() + "(" + column.getType() + "," + column.getSize() + ")");
            }
            System.out.println();
        }

        Message[] messages = collector.executeV2();
        for (int i = 0; i < messages.length; i++)
        {
            if (messages[i].isError())
            {
                System.out.println("Error " + messages[i].getName() + ": " + messages[i].getText());
                continue;
            }
            System.out.println("Message " + messages[i].getName() + ":");
            Vector rows = messages[i].getDataVector();
            for (int j = 0; j < rows.size(); j++)
            {
                Object[] row = (Object[])rows.elementAt(j);
                String line = "";
                for (int k = 0; k < row.length; k++)
                {
                    line += (k > 0 ? "\t" : "") + row[k];
                }
                System.out.println(line);
            }
        }
    }

    /**
     * Presents NAME as the host's operating system in os.name. The JDK's process support is loaded
     * first, since it reads os.name once and supports only the real platform.
     */
    public static void presentOS(String name) throws ClassNotFoundException
    {
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", name);
    }
}
