package com.mirozo.util;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The driver's SQLException. A message key's text comes from the messages bundle, formatted with
 * the given arguments; text that is no key is the message as it stands.
 */
public class KSQLException extends SQLException
{
    private static final ResourceBundle messages =
            ResourceBundle.getBundle("com.mirozo.util.messages");

    public KSQLException(String key)
    {
        // The cast picks the array constructor, so args stays null and does not become a
        // one-element array holding null.
        this(key, (Object[]) null);
    }

    public KSQLException(String key, Object arg)
    {
        this(key, new Object[]{arg});
    }

    public KSQLException(String key, Object[] args)
    {
        super(message(key, args));
    }

    public KSQLException(String key, Throwable cause)
    {
        // The cause fills placeholder {0} of the message.
        this(key, new Object[]{cause});
        initCause(cause);
    }

    public KSQLException(String key, Object arg, Throwable cause)
    {
        this(key, new Object[]{arg, cause});
        initCause(cause);
    }

    /*
     * A key given no arguments fills its placeholders with empty text.
     */
    private static String message(String key, Object[] args)
    {
        String text;
        try
        {
            text = messages.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A text that is not a key is returned unformatted, so braces and quotes in it stay.
            if (args == null)
                return key;
            // With arguments, the text itself becomes the pattern, and a single quote in it is
            // read as MessageFormat quoting.
            text = key;
        }
        // Only {0} gets the empty text, and trim drops the space that leaves behind.
        return MessageFormat.format(text, args == null ? new Object[]{""} : args).trim();
    }
}
