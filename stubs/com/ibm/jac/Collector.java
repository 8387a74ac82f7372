/*
 * Stand-in for the collector host's base class, which can't be had here. It holds only what the
 * collectors and the stand-in host call: parameter values, table definitions, tracing and messages.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

public abstract class Collector
{
    // Parameter values set by the host, by parameter name.
    private final Map parameterValues = new HashMap();

    public abstract String getDescription();

    public abstract int getReleaseNumber();

    public abstract String[] getCompatibleOS();

    public abstract Vector getParameters();

    public abstract CollectorTable[] getTables();

    /**
     * Adds one value of a parameter; the host calls it once for each value given.
     */
    public void addParameterValue(String name, String value)
    {
        Vector values = (Vector)parameterValues.get(name);
        if (values == null)
        {
            values = new Vector();
            parameterValues.put(name, values);
        }
        values.add(value);
    }

    /**
     * Returns a fresh Vector of the values set for the parameter, empty when none.
     */
    public Vector getParameterValues(String name)
    {
        Vector values = (Vector)parameterValues.get(name);
        return values == null ? new Vector() : new Vector(values);
    }

    // Tracing, at level FINER of the source's java.util.logging logger.
    public void entry(Object source, String method)
    {
        trace(source, "entry " + method);
    }

    public void exit(Object source, String method)
    {
        trace(source, "exit " + method);
    }

    public void stackTrace(Throwable t, Object source, String method)
    {
        trace(source, "exception in " + method + ": " + t);
    }

    private void trace(Object source, String text)
    {
        Logger.getLogger(source.getClass().getName()).finer(text);
    }

    /**
     * Reports a warning to the person running the host.
     */
    public void logMessage(String key, String catalog, String defaultText, Object[] params)
    {
        System.err.println("WARNING " + key + ": " + MessageFormat.format(defaultText, params));
    }

    /**
     * Returns an error message with the given key and its formatted text.
     */
    public Message errorMessage(String key, String catalog, String defaultText, Object[] params)
    {
        return new Message(key, MessageFormat.format(defaultText, params));
    }

    /**
     * A table definition: a name and its columns.
     */
    public static class CollectorTable
    {
        private final String name;
        private final Vector columns = new Vector();

        public CollectorTable(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public void addColumn(Column column)
        {
            columns.add(column);
        }

        public Vector getColumns()
        {
            return columns;
        }

        /**
         * A column: its name, its java.sql.Types code and its size.
         */
        public static class Column
        {
            private final String name;
            private final int type;
            private final int size;

            public Column(String name, int type, int size)
            {
                this.name = name;
                this.type = type;
                this.size = size;
            }

            public String getName()
            {
                return name;
            }

            public int getType()
            {
                return type;
            }

            public int getSize()
            {
                return size;
            }
        }
    }
}
