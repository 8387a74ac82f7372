package any.common;

import com.ibm.jac.Collector;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

/**
 * A collector failure with a message key, turned into the error messages that the collector returns.
 */
public class CollectorException extends LocalizedException
{
    // Common message catalog name.
    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    public CollectorException(String key, String catalog, String defaultText, Object[] params)
    {
        super(key, catalog, defaultText, params);
    }

    /**
     * Returns the message key of this error.
     */
    public String getErrorMsgKey()
    {
        return getMessageKey();
    }

    /**
     * Returns the error messages that the collector returns for this exception.
     */
    public Message[] getErrorMessages(Collector collector)
    {
        return createErrorMessagesFromException(collector, this);
    }

    /**
     * Returns the error messages for any exception: a LocalizedException keeps its key and text, any
     * other gives the generic HCVHC0000E message naming the collector and the exception class.
     */
    public static Message[] createErrorMessagesFromException(Collector collector, Exception exception)
    {
        if (exception instanceof LocalizedException)
        {
            LocalizedException le = (LocalizedException)exception;
            return new Message[] {collector.errorMessage(le.getMessageKey(), le.getMessageCatalog(),
                le.getDefaultMessage(), le.getMessageParameters())};
        }
        return new Message[] {collector.errorMessage(
            "HCVHC0000E",
            COMMON_MESSAGE_CATALOG,
            "The {0} collector encountered an exception in the {1} method.  The following exception was not handled: {2}",
            new Object[] {collector.getClass().getName(), "executeV2()", exception.getClass().getName()})};
    }
}
