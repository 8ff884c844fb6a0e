package com.mirozo.jdbc4;

import com.mirozo.Driver;
import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.Field;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * The implementation of the Statement interface for the Jdbc4; the connection also runs
 * its own SQL through one of these.
 */
public class Jdbc4Statement extends AbstractJdbc4Statement implements Statement
{
    public Jdbc4Statement(Jdbc4Connection c)
    {
        super(c);
    }

    @Override
    public BaseResultSet createResultSet(Field[] fields, Vector tuples, String status, int updateCount,
            long insertOID, boolean binaryCursor) throws SQLException
    {
        // Every result set of this statement, including the empty one from getGeneratedKeys, is a
        // Jdbc4ResultSet bound to it.
        return new Jdbc4ResultSet(this, fields, tuples, status, updateCount, insertOID, binaryCursor);
    }

    @Override
    public KBRefCursorResultSet createRefCursorResultSet(String cursorName) throws SQLException
    {
        // The ref cursor is read through its cursor name.
        return new Jdbc4RefCursorResultSet(this, cursorName);
    }

    /**
     * A plain statement has no parameters to describe.
     */
    @Override
    public ParameterMetaData getParameterMetaDataPV2() throws SQLException
    {
        throw Driver.notImplemented();
    }

    @Override
    public ParameterMetaData getParameterMetaDataPV31() throws SQLException
    {
        // Both protocol paths throw, so getParameterMetaData on a plain statement always throws
        // after the closed check.
        throw Driver.notImplemented();
    }

    /**
     * Cache key used by the connection when MaxStatement is reached.
     */
    public boolean IsSameStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException
    {
        // A statement matches only when its type, concurrency and holdability all equal the
        // requested ones.
        return resultSetType == getResultSetType() && resultSetConcurrency == getResultSetConcurrency()
                && resultSetHoldability == getResultSetHoldability();
    }
}
