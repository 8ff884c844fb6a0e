package com.mirozo.tableBuffer;

import java.sql.SQLException;

/**
 * The error of a COPY in through CopyInImpl.
 */
public class KBCopyException extends SQLException
{
    public KBCopyException(String message)
    {
        // No SQLSTATE is set; it is thrown before any COPY is sent.
        super(message);
    }
}
