/*
 * Pooling data source whose createConnectionPool returns a new Jdbc4ConnectionPool for each call.
 * isWrapperFor and unwrap throw a KSQLException, and getParentLogger returns null.
 */
package com.mirozo.jdbc4;

import com.mirozo.ds.KBConnectionPoolDataSource;
import com.mirozo.ds.KBPoolingDataSource;
import com.mirozo.util.KSQLException;

import java.sql.SQLException;
import java.util.logging.Logger;

public abstract class AbstractJdbc4PoolingDataSource extends KBPoolingDataSource
{
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }

    public KBConnectionPoolDataSource createConnectionPool() {
        return new Jdbc4ConnectionPool();
    }

    public Logger getParentLogger()
    {
        return null;
    }
}
