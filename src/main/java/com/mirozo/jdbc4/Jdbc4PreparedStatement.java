/*
 * JDBC 4 prepared statement that remembers its SQL text, so the connection can match and reuse it.
 * It also builds JDBC 4 result sets. Parameter metadata comes either from pmd as it stands or,
 * after a single server fetch per statement, from server data.
 */
package com.mirozo.jdbc4;

import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.Field;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/** 
 * KingbaseES's implementation of the PreparedStatement interface for the Jdbc4.
 */
public class Jdbc4PreparedStatement extends AbstractJdbc4Statement  implements PreparedStatement
{
    public Jdbc4PreparedStatement(Jdbc4Connection connection, String sql) throws SQLException{
        super(connection, sql);
        // Null or empty SQL leaves preparedStatementSQL null, so IsSameSQLStatement never matches
        // this statement.
        if (sql != null && sql.length() > 0)
        preparedStatementSQL = sql;
    }    
    

    @Override
    public BaseResultSet createResultSet(Field[] fields, Vector tuples, String status, int updateCount, long insertOID, boolean binaryCursor)
            throws SQLException {
        return new Jdbc4ResultSet(this, fields, tuples, status, updateCount, insertOID, binaryCursor);
    }
    
    @Override
    public KBRefCursorResultSet createRefCursorResultSet(String cursorName) throws SQLException
    {
        return new Jdbc4RefCursorResultSet(this, cursorName);
    }
    
   
    /**
     * SQL text this statement was prepared with
     */
    private String preparedStatementSQL = null;
    
    /**
     * Matching uses exact, case-sensitive text plus equal type, concurrency and holdability, so
     * "select 1" and "SELECT 1" are separate cache entries.
     */
    @Override
    public boolean IsSameSQLStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        if (sql != null && sql.equals(preparedStatementSQL) && resultSetType == getResultSetType()
                && resultSetConcurrency == getResultSetConcurrency()
                && resultSetHoldability == getResultSetHoldability())
            return true;
        return false;
    }

    @Override
    public void setPreparedSQL(String preparedStatementSQL) {
        this.preparedStatementSQL = preparedStatementSQL;

    }
    
    @Override
    public String getPreparedSQL() {
        return preparedStatementSQL;
    }

    /**
     * Builds metadata from the count and parameters already in pmd, without a server round trip.
     */
    @Override
    public ParameterMetaData getParameterMetaDataPV2() throws SQLException {
        return new Jdbc4ParameterMetaData(pmd.parcount,pmd.parameters, this);
    }

    @Override
    public ParameterMetaData getParameterMetaDataPV31() throws SQLException {
        // Server metadata is fetched at most once; later calls reuse pmd and its placeholder map.
        if (isParameterMetaDataGot)
            return new Jdbc4ParameterMetaData(pmd.parcount, pmd.parameters, this, pmd.mapPlaceholderToParameter);
        // Without server prepare on the connection there is nothing to fetch, so the call fails
        // rather than returning empty metadata.
        if (!connection.getIsUseServerPrepare())
            throw new SQLException("No parameter metadata derived.");
        getParameterMetaDataFromServerPV31();
        // The flag is set only after a successful fetch, so a failed fetch is attempted again on
        // the next call.
        isParameterMetaDataGot = true;
        return new Jdbc4ParameterMetaData(pmd.parcount, pmd.parameters, this, pmd.mapPlaceholderToParameter);
    }
}
