/*
 * Gives the non-pooling data source a fixed JDBC 4 description, while its wrapper calls always
 * throw and it reports no parent logger.
 */
package com.mirozo.jdbc4;

import com.mirozo.ds.KBSimpleDataSource;
import com.mirozo.util.KSQLException;

import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * @see com.mirozo.ds.KBSimpleDataSource
 */
public abstract class AbstractJdbc4SimpleDataSource extends KBSimpleDataSource {

    public String getDescription() {
        return "JDBC4 Non-Pooling DataSource ";
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }
    
    public Logger getParentLogger()
    {
        // No logger is returned; callers must handle null.
        return null;
    }
}
