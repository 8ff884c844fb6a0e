/*
 * Keeps a pool of pooled connections made by the data source that createConnectionPool gives, to
 * which initialize copies this object's server, port, database, user and password once.
 * getConnection takes a free connection from available, or opens a new one while under
 * maxConnections, records it in used and returns a handle. The listener moves the connection back
 * to available when that handle closes, and drops it on a fatal error. Both collections and the
 * closed and initialized flags are guarded by lock, and callers waiting for a connection are woken
 * through it.
 */
package com.mirozo.ds;

import com.mirozo.ds.common.KBBaseDataSource;
import com.mirozo.util.KSQLException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Stack;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * Data source that keeps a pool of pooled connections from a KBConnectionPoolDataSource. It
 * opens initialConnections at the start, never more than maxConnections (0: no limit), and
 * when all are taken waits for one to come back, at most loginTimeout seconds when that is
 * set. Closing a handle gives its connection back to the pool.
 */
public abstract class KBPoolingDataSource extends KBBaseDataSource implements DataSource
{
    private String dataSourceName;
    private int initialConnections = 0;
    private int maxConnections = 0;
    private KBConnectionPoolDataSource source;
    /**
     * Free connections; the one given back last is the first reused.
     */
    private final Stack available = new Stack();
    /**
     * Connections handed out and not yet given back; its size is what maxConnections limits.
     */
    private final Vector used = new Vector();
    private boolean initialized = false;
    private boolean closed = false;
    private final Object lock = new Object();

    private final ConnectionEventListener listener = new ConnectionEventListener()
    {
        public void connectionClosed(ConnectionEvent event)
        {
            PooledConnection pc = (PooledConnection) event.getSource();
            synchronized (lock)
            {
                // An event for a connection not in used is ignored: one already given back,
                // dropped on error or cleared by close. So a second close event cannot push the
                // same connection twice.
                if (!used.remove(pc))
                    return;
                if (!closed)
                {
                    available.push(pc);
                    // Wakes callers waiting in getPooledConnection for a free connection.
                    lock.notifyAll();
                    return;
                }
            }
            // Reached only when the pool is closed: the returned connection is closed, outside the
            // lock, instead of pooled.
            closeQuietly(pc);
        }

        public void connectionErrorOccurred(ConnectionEvent event)
        {
            PooledConnection pc = (PooledConnection) event.getSource();
            synchronized (lock)
            {
                // A failed connection leaves the pool entirely. notifyAll lets a waiter open a
                // replacement now that used has shrunk.
                used.remove(pc);
                available.remove(pc);
                lock.notifyAll();
            }
            closeQuietly(pc);
        }
    };

    /**
     * Gives the data source that makes the pool's physical connections.
     */
    protected abstract KBConnectionPoolDataSource createConnectionPool();

    /**
     * Opens the first initialConnections connections; getConnection calls it when needed.
     */
    public void initialize() throws SQLException
    {
        synchronized (lock)
        {
            // Later calls return at once, so settings changed after the first call do not reach
            // source.
            if (initialized)
                return;
            source = createConnectionPool();
            source.setServerName(getServerName());
            source.setPortNumber(getPortNumber());
            source.setDatabaseName(getDatabaseName());
            source.setUser(getUser());
            source.setPassword(getPassword());
            // With initialConnections 3, three connections are opened before initialized is set.
            // If one fails, the exception leaves initialized false, and those already opened stay
            // in available.
            while (available.size() < initialConnections)
                available.push(newPooledConnection());
            initialized = true;
        }
    }

    private PooledConnection newPooledConnection() throws SQLException
    {
        PooledConnection pc = source.getPooledConnection();
        // Registering the pool's listener is what brings the connection back when its handle
        // closes.
        pc.addConnectionEventListener(listener);
        return pc;
    }

    /**
     * Gives a handle to a free pooled connection.
     */
    public Connection getConnection() throws SQLException
    {
        return getPooledConnection().getConnection();
    }

    /**
     * The pool serves its own user; another user gets a connection of its own.
     */
    public Connection getConnection(String user, String password) throws SQLException
    {
        // Only the pool's own user with the same password uses the pool, and two null passwords
        // count as equal. Any other pair gets an unpooled physical connection from super.
        if (user != null && user.equals(getUser())
                && (password == null ? getPassword() == null : password.equals(getPassword())))
            return getConnection();
        return super.getConnection(user, password);
    }

    private PooledConnection getPooledConnection() throws SQLException
    {
        initialize();
        synchronized (lock)
        {
            // end is an absolute deadline in milliseconds: loginTimeout 5 gives now + 5000, and 0
            // means no deadline.
            long end = getLoginTimeout() > 0 ? System.currentTimeMillis() + getLoginTimeout() * 1000L : 0;
            while (true)
            {
                if (closed)
                    throw new KSQLException("The pool of data source " + dataSourceName + " has been closed.");
                PooledConnection pc = null;
                // A free connection is preferred. A new one is opened only when none is free and
                // maxConnections is 0 or used is below it; with max 2 and 2 in use, the caller
                // waits.
                if (!available.isEmpty())
                    pc = (PooledConnection) available.pop();
                else if (maxConnections == 0 || used.size() < maxConnections)
                    pc = newPooledConnection();
                if (pc != null)
                {
                    used.add(pc);
                    return pc;
                }
                // Without a deadline wait stays 0, which Object.wait treats as waiting until
                // notified. With a deadline, a remainder of zero or less ends with an error.
                long wait = end == 0 ? 0 : end - System.currentTimeMillis();
                if (end != 0 && wait <= 0)
                    throw new KSQLException("All " + maxConnections + " connections of data source " + dataSourceName + " are in use.");
                try
                {
                    // wait releases lock so returned connections can be pushed meanwhile. The loop
                    // then rechecks closed and available after every wake.
                    lock.wait(wait);
                }
                catch (InterruptedException e)
                {
                    throw new KSQLException("kingbase.unexpected");
                }
            }
        }
    }

    /**
     * Closes the pool and every physical connection in it, in use or not.
     */
    public void close()
    {
        // Everything is collected under the lock and closed outside it. notifyAll makes waiters
        // wake, see closed and throw.
        Vector all = new Vector();
        synchronized (lock)
        {
            closed = true;
            all.addAll(available);
            all.addAll(used);
            available.clear();
            used.clear();
            lock.notifyAll();
        }
        for (int i = 0; i < all.size(); i++)
            closeQuietly((PooledConnection) all.get(i));
    }

    private static void closeQuietly(PooledConnection pc)
    {
        try
        {
            pc.close();
        }
        catch (SQLException e)
        {
            // the connection is given up either way
        }
    }

    public Reference getReference() throws NamingException
    {
        Reference ref = super.getReference();
        // Adds the pool settings to the base reference under the names KBObjectFactory reads back.
        ref.add(new StringRefAddr("dataSourceName", dataSourceName));
        ref.add(new StringRefAddr("initialConnections", Integer.toString(initialConnections)));
        ref.add(new StringRefAddr("maxConnections", Integer.toString(maxConnections)));
        return ref;
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName)
    {
        this.dataSourceName = dataSourceName;
    }

    public void setInitialConnections(int initialConnections)
    {
        this.initialConnections = initialConnections;
    }

    public int getMaxConnections()
    {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections)
    {
        this.maxConnections = maxConnections;
    }
}
