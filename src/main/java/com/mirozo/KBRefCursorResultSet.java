package com.mirozo;

import java.sql.ResultSet;

/**
 * A result set read from a REF CURSOR: its rows come from the named cursor on the server.
 */
public interface KBRefCursorResultSet extends ResultSet
{
    /**
     * @return the name of the cursor on the server that the rows are fetched from
     */
    public String getRefCursor();
}
