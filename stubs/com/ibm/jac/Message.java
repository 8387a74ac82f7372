/*
 * Stand-in for the collector host's result message, which can't be had here: a named table whose
 * data Vector holds the rows, or an error with its key and text.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message
{
    private final String name;
    private final String text;
    private final Vector dataVector = new Vector();

    /**
     * A table message; the rows are added to getDataVector().
     */
    public Message(String tableName)
    {
        this(tableName, null);
    }

    /**
     * An error message with its key and formatted text.
     */
    public Message(String key, String text)
    {
        this.name = key;
        this.text = text;
    }

    public boolean isError()
    {
        return text != null;
    }

    /**
     * The table's name, or the error's key.
     */
    public String getName()
    {
        return name;
    }

    public String getText()
    {
        return text;
    }

    public Vector getDataVector()
    {
        return dataVector;
    }
}
