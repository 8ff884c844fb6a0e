package com.mirozo.ds;

import com.mirozo.ds.common.KBBaseDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Hands out pooled connections, each over a new physical connection, for a pool manager.
 */
public abstract class KBConnectionPoolDataSource extends KBBaseDataSource implements ConnectionPoolDataSource
{
    /**
     * Wraps the physical connection; the JDBC version's subclass names the class.
     */
    public abstract PooledConnection getPooledConnection(Connection con, boolean autoCommit);

    /**
     * Each call opens a new physical connection through the driver, with this data source's user
     * and password. Every handle it gives out asks for auto-commit.
     */
    public PooledConnection getPooledConnection() throws SQLException
    {
        return getPooledConnection(getConnection(), true);
    }

    /**
     * This works the same way but logs in as the given user.
     */
    public PooledConnection getPooledConnection(String user, String password) throws SQLException
    {
        return getPooledConnection(getConnection(user, password), true);
    }
}
