package com.mirozo.core;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * The statement as the query executor sees it: it names the server-side statement and portals,
 * builds the result set from what the server sent, and collects the notices.
 */
public interface BaseStatement extends Statement
{
    public BaseConnection getKBConnection();

    /**
     * Builds the result set that the query executor fills from the server's rows.
     */
    public BaseResultSet createResultSet(Field[] fields, Vector tuples, String status, int updateCount,
            long insertOID, boolean binaryCursor) throws SQLException;

    /**
     * Adds a server notice to the statement's warnings.
     */
    public void addWarning(String msg, String sqlState);

    public String getStatementName();

    /**
     * Gives the statement a name for its server-side prepared form.
     */
    public void makeStatementName() throws SQLException;

    public int incPortalID();

    public void setResultSetMetaData(ResultSetMetaData rsmd);
}
