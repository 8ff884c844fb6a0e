/*
 * Answers JDBC 3 capability questions for a connection. Most answers are fixed constants. Database
 * version numbers are read from the connection. Holdability support is checked against the two
 * standard ResultSet constants. Type hierarchy and attribute lookups are not provided and throw
 * KSQLException.
 */
package com.mirozo.jdbc3;

import com.mirozo.jdbc2.AbstractJdbc2DatabaseMetaData;
import com.mirozo.util.KSQLException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC 3 part of DatabaseMetaData.
 */
public abstract class AbstractJdbc3DatabaseMetaData extends AbstractJdbc2DatabaseMetaData
{

    public AbstractJdbc3DatabaseMetaData(AbstractJdbc3Connection conn)
    {
        // The superclass keeps the connection that is later used for the database version queries.
        super(conn);
    }

    public boolean supportsSavepoints() throws SQLException
    {
        return true;
    }

    // Callable statements resolve parameter names to their positions.
    public boolean supportsNamedParameters() throws SQLException
    {
        return true;
    }

    public boolean supportsMultipleOpenResults() throws SQLException
    {
        // A new result from getMoreResults cannot be read while an earlier ResultSet stays open.
        return false;
    }

    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        return true;
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
            throws SQLException
    {
        // Callers get an exception, not an empty ResultSet, so they must catch it to fall back.
        throw new KSQLException("kingbase.unimplemented");
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
            String attributeNamePattern) throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException
    {
        // Only these two constants are supported; any other value returns false.
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT
                || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getResultSetHoldability() throws SQLException
    {
        // Cursors are reported as held over commit by default.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public int getDatabaseMajorVersion() throws SQLException
    {
        // Taken from the live connection, so the value matches the server rather than the driver.
        return connection.getDatabaseMajorVersion();
    }

    public int getDatabaseMinorVersion() throws SQLException
    {
        return connection.getDatabaseMinorVersion();
    }

    public int getJDBCMajorVersion() throws SQLException
    {
        // Reports JDBC 4.0 together with the minor version below.
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException
    {
        return 0;
    }

    public int getSQLStateType() throws SQLException
    {
        // SQLException states are reported as SQL-standard SQLSTATE codes rather than X/Open
        // codes.
        return DatabaseMetaData.sqlStateSQL;
    }

    // A Blob or Clob writes straight to its large object.
    public boolean locatorsUpdateCopy() throws SQLException
    {
        return false;
    }

    public boolean supportsStatementPooling() throws SQLException
    {
        // Each prepared statement is created fresh, because no pool is reported.
        return false;
    }
}
