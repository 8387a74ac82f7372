/*
 * Stand-in for the collector host's exception with a message key, which can't be had here.
 */
package com.ibm.jac;

import java.text.MessageFormat;

public class LocalizedException extends Exception
{
    private final String messageKey;
    private final String messageCatalog;
    private final String defaultMessage;
    private final Object[] messageParameters;

    public LocalizedException(String key, String catalog, String defaultText, Object[] params)
    {
        super(key + ": " + MessageFormat.format(defaultText, params));
        this.messageKey = key;
        this.messageCatalog = catalog;
        this.defaultMessage = defaultText;
        this.messageParameters = params;
    }

    public String getMessageKey()
    {
        return messageKey;
    }

    public String getMessageCatalog()
    {
        return messageCatalog;
    }

    public String getDefaultMessage()
    {
        return defaultMessage;
    }

    public Object[] getMessageParameters()
    {
        return messageParameters;
    }
}
