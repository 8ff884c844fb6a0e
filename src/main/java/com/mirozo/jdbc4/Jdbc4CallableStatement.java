package com.mirozo.jdbc4;

import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.Field;

import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Callable statement that builds JDBC 4 result sets and parameter metadata for the shared
 * statement logic.
 */
public class Jdbc4CallableStatement extends AbstractJdbc4Statement implements CallableStatement {
    /**
     * <p>
     * Constructor for driver extension.
     * </p>
     * 
     * @param connection
     *            the connection creating the statement.
     * @param sql
     *            the SQL to be executed.
     * @throws SQLException
     *             if a database access error occurs.
     */
    public Jdbc4CallableStatement(Jdbc4Connection connection, String sql) throws SQLException {
        super(connection, sql);
    }

    @Override
    public BaseResultSet createResultSet(Field[] fields, Vector tuples, String status, int updateCount, long insertOID, boolean binaryCursor) throws SQLException {
        return new Jdbc4ResultSet(this, fields, tuples, status, updateCount, insertOID, binaryCursor);
    }
    
    @Override
    public KBRefCursorResultSet createRefCursorResultSet(String cursorName)throws SQLException{
        return new Jdbc4RefCursorResultSet(this, cursorName);
    }
    
    /**
     * Builds metadata from the parameter count and descriptors already held, with no server round
     * trip.
     */
    @Override
    public ParameterMetaData getParameterMetaDataPV2() throws SQLException {
        return new Jdbc4ParameterMetaData(pmd.parcount, this.pmd.parameters, this, this.pmd.mapPlaceholderToParameter);
    }

    @Override
    public ParameterMetaData getParameterMetaDataPV31() throws SQLException {
        // Once metadata has been fetched it is reused instead of asking the server again.
        if (isParameterMetaDataGot) {
            return new Jdbc4ParameterMetaData(this.pmd.parcount, this.pmd.parameters, this, this.pmd.mapPlaceholderToParameter);
        }
        // parameter metadata can only be fetched from the server when server-side prepare is in use
        if (!connection.getIsUseServerPrepare()) {
            throw new SQLException("No parameter metadata derived.");
        }

        // The flag is set only after a successful fetch, so a failure lets the next call retry.
        getParameterMetaDataFromServerPV31();
        isParameterMetaDataGot = true;
        // The placeholder-to-parameter map lets metadata positions follow the SQL placeholders.
        return new Jdbc4ParameterMetaData(this.pmd.parcount, this.pmd.parameters, this, this.pmd.mapPlaceholderToParameter);
    }
}
