package com.mirozo.core;

import com.mirozo.util.Oid;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * The result set as the query executor and the connection see it: it is filled, or filled anew,
 * from the rows the server sent.
 */
public interface BaseResultSet extends ResultSet
{
    public BaseStatement getKBStatement();

    /**
     * Replaces the columns, rows, status and counts in place with a new result from the server.
     */
    public void reInit(Field[] fields, Vector tuples, String status, int updateCount, long insertOID,
            boolean binaryCursor) throws SQLException;

    public void setFetchPosition(int fetchPosition);

    public int getColumnCount();

    public int getTupleCount();

    public Oid getOid(int columnIndex) throws SQLException;

    public void setTemporaryStatement(Statement stmt);
}
