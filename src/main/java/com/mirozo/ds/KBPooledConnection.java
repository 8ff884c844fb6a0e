package com.mirozo.ds;

import com.mirozo.util.KSQLException;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * A physical connection kept by a pool. getConnection hands out a handle to it; closing the
 * handle gives the connection back and tells the listeners, and so does a fatal error.
 */
public abstract class KBPooledConnection implements PooledConnection
{
    /**
     * This is null once close has run. After that, getConnection and every open handle fail with
     * the closed error.
     */
    private Connection con;
    private final boolean autoCommit;
    private final boolean isXA;
    private final Vector listeners = new Vector();
    /**
     * This is the newest handle. Older handles are marked closed when a new one is made, so their
     * close returns at once and fires no event.
     */
    private Handle last;

    public KBPooledConnection(Connection con, boolean autoCommit, boolean isXA)
    {
        this.con = con;
        this.autoCommit = autoCommit;
        this.isXA = isXA;
    }

    /**
     * Gives a new handle to the physical connection; an earlier handle still open is closed
     * without an event.
     */
    public synchronized Connection getConnection() throws SQLException
    {
        if (con == null)
            throw new KSQLException("kingbase.con.closed");
        // Only one handle is live at a time. The older one is shut silently, so the pool never
        // gets a second connectionClosed for the same connection.
        if (last != null)
            last.closed = true;
        try
        {
            // A distributed transaction's manager decides the commit mode itself.
            if (!isXA)
                con.setAutoCommit(autoCommit);
        }
        catch (SQLException e)
        {
            // Any failure here is told to listeners as an error, fatal or not, before it reaches
            // the caller.
            fireConnectionError(e);
            throw e;
        }
        last = new Handle();
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Connection.class}, last);
    }

    public synchronized void close() throws SQLException
    {
        if (last != null)
            last.closed = true;
        // The field is cleared before closing, so a close that throws still leaves this object
        // closed.
        if (con != null)
        {
            Connection c = con;
            con = null;
            c.close();
        }
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.remove(listener);
    }

    private void fireConnectionClosed()
    {
        ConnectionEvent evt = new ConnectionEvent(this);
        // Listeners are called over a copy, so one that removes itself during the event does not
        // disturb the loop.
        Object[] copy = listeners.toArray();
        for (int i = 0; i < copy.length; i++)
            ((ConnectionEventListener) copy[i]).connectionClosed(evt);
    }

    private void fireConnectionError(SQLException e)
    {
        ConnectionEvent evt = new ConnectionEvent(this, e);
        Object[] copy = listeners.toArray();
        for (int i = 0; i < copy.length; i++)
            ((ConnectionEventListener) copy[i]).connectionErrorOccurred(evt);
    }

    /**
     * An error is fatal when the stream to the server failed or the server reports a connection
     * exception (SQL state class 08).
     */
    private static boolean isFatal(SQLException e)
    {
        // For example, a state of 08006 is fatal and 23505 is not. A null state counts only when
        // the cause is an IOException.
        return e.getCause() instanceof IOException
                || (e.getSQLState() != null && e.getSQLState().startsWith("08"));
    }

    /**
     * The handle that the user sees: every call but close and isClosed goes to the physical
     * connection while the handle is open.
     */
    private class Handle implements InvocationHandler
    {
        private boolean closed = false;

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            // equals and hashCode use the proxy's identity and answer even after close. Two
            // handles over one connection are never equal.
            if (name.equals("equals"))
                return Boolean.valueOf(proxy == args[0]);
            if (name.equals("hashCode"))
                return Integer.valueOf(System.identityHashCode(proxy));
            if (name.equals("toString"))
                return "Pooled connection handle over " + con;
            // This reports the handle's own state, not the physical connection's.
            if (name.equals("isClosed"))
                return Boolean.valueOf(closed);
            if (name.equals("close"))
            {
                // The check and set happen under the pooled connection's lock, so a handle closed
                // twice fires at most one event.
                synchronized (KBPooledConnection.this)
                {
                    if (closed)
                        return null;
                    closed = true;
                    if (last == this)
                        last = null;
                }
                // The event is fired after the lock is released, so the pool's listener takes only
                // its own lock.
                fireConnectionClosed();
                return null;
            }
            // con is null after the pooled connection itself was closed, and the handle then fails
            // like a closed one.
            if (closed || con == null)
                throw new KSQLException("kingbase.con.closed");
            // A wrapped statement implements only the method's declared return type. For example,
            // prepareStatement gives a PreparedStatement proxy.
            Object result = forward(con, method, args);
            // Statements are handed out wrapped, so their fatal errors are told too.
            if (result instanceof Statement)
                return Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[]{method.getReturnType()}, new StatementHandle(result, proxy));
            return result;
        }
    }

    /**
     * A statement of a handle: it gives the handle as its connection.
     */
    private class StatementHandle implements InvocationHandler
    {
        private final Object statement;
        private final Object handle;

        StatementHandle(Object statement, Object handle)
        {
            this.statement = statement;
            this.handle = handle;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            // The statement answers with the handle proxy, so user code cannot reach the physical
            // connection through it.
            if (method.getName().equals("getConnection"))
                return handle;
            return forward(statement, method, args);
        }
    }

    /**
     * Calls the method on the physical object; a fatal error is told to the listeners.
     */
    private Object forward(Object target, Method method, Object[] args) throws Throwable
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            // The reflection wrapper is stripped, so callers see the original exception.
            Throwable t = e.getTargetException();
            // Only fatal errors are told. An ordinary SQL error leaves the connection in the pool.
            if (t instanceof SQLException && isFatal((SQLException) t))
                fireConnectionError((SQLException) t);
            throw t;
        }
    }
}
