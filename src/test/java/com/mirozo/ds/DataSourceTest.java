/*
 * Tests the driver's data sources: a single pooled connection and the events it raises, a pooling
 * data source with a connection limit, and data sources rebuilt from JNDI References through the
 * object factory. Server process ids, read through pid, show whether two handles share one
 * physical connection. setUp gives each data source the same server, port, database and
 * credentials.
 */
package com.mirozo.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;
import com.mirozo.ds.common.KBBaseDataSource;
import com.mirozo.jdbc4.Jdbc4ConnectionPool;
import com.mirozo.jdbc4.Jdbc4ObjectFactory;
import com.mirozo.jdbc4.Jdbc4PoolingDataSource;
import com.mirozo.jdbc4.Jdbc4SimpleDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.Test;

public class DataSourceTest
{
    /**
     * Generic in T, so the caller gets its own concrete type back and can call type-specific
     * setters without a cast.
     */
    private static <T extends KBBaseDataSource> T setUp(T ds)
    {
        ds.setServerName("localhost");
        ds.setPortNumber(TestUtil.port());
        ds.setDatabaseName("test");
        ds.setUser(TestUtil.USER);
        ds.setPassword(TestUtil.PASSWORD);
        return ds;
    }

    /** The server process behind the connection. */
    private static int pid(Connection con) throws SQLException
    {
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT pg_backend_pid()");
        assertTrue(rs.next());
        int pid = rs.getInt(1);
        rs.close();
        st.close();
        return pid;
    }

    @Test
    public void handleCloseReturnsPhysicalConnection() throws Exception
    {
        PooledConnection pc = setUp(new Jdbc4ConnectionPool()).getPooledConnection();
        // Slot 0 counts close events and slot 1 counts error events; an array lets the anonymous
        // listener change the counts.
        final int[] events = new int[2];
        pc.addConnectionEventListener(new ConnectionEventListener()
        {
            public void connectionClosed(ConnectionEvent event)
            {
                events[0]++;
            }

            public void connectionErrorOccurred(ConnectionEvent event)
            {
                events[1]++;
            }
        });
        Connection h1 = pc.getConnection();
        int pid = pid(h1);
        // Closing the handle should raise one close event and leave the physical connection open
        // for reuse.
        h1.close();
        assertEquals(1, events[0]);
        assertTrue(h1.isClosed());
        try
        {
            h1.createStatement();
            fail("a closed handle must refuse calls");
        }
        catch (SQLException e)
        {
        }
        Connection h2 = pc.getConnection();
        // The new handle reports the same process id, so it runs on the same physical connection.
        assertEquals(pid, pid(h2));

        // a fatal error tells the listeners too
        try
        {
            // Terminating its own server process breaks the physical connection; the SQLException
            // is expected and ignored, and one error event must follow.
            h2.createStatement().execute("SELECT pg_terminate_backend(pg_backend_pid())");
        }
        catch (SQLException e)
        {
        }
        assertEquals(1, events[1]);
        pc.close();
    }

    @Test
    public void poolHandsOutReturnedConnection() throws Exception
    {
        Jdbc4PoolingDataSource ds = setUp(new Jdbc4PoolingDataSource());
        ds.setDataSourceName("ds_pool");
        // Two connections are allowed with a one-second login timeout, so a third request while
        // both are in use must fail once the wait runs out.
        ds.setMaxConnections(2);
        ds.setLoginTimeout(1);
        Connection a = ds.getConnection();
        Connection b = ds.getConnection();
        int pidA = pid(a);
        // Two handles out at once must run on two different server processes.
        assertTrue(pidA != pid(b));
        try
        {
            ds.getConnection();
            fail("a third connection must be refused once the wait is over");
        }
        catch (SQLException e)
        {
        }
        a.close();
        // Once a is returned, the pool hands out a new handle object on the same physical
        // connection, shown by the equal process id.
        Connection c = ds.getConnection();
        assertNotSame(a, c);
        assertEquals(pidA, pid(c));
        ds.close();
        // Closing the pooling data source also closes a handle still in use.
        assertTrue(c.isClosed());
    }

    @Test
    public void referenceRoundTrip() throws Exception
    {
        Jdbc4SimpleDataSource ds = setUp(new Jdbc4SimpleDataSource());
        Jdbc4ObjectFactory factory = new Jdbc4ObjectFactory();
        // getReference records the settings and the factory rebuilds a data source from them; the
        // name, context and environment arguments are passed as null.
        Jdbc4SimpleDataSource back = (Jdbc4SimpleDataSource) factory.getObjectInstance(ds.getReference(), null, null, null);
        assertEquals(ds.getUrl(), back.getUrl());
        assertEquals(TestUtil.USER, back.getUser());
        Connection con = back.getConnection();
        // A positive process id shows that the rebuilt source can connect.
        assertTrue(pid(con) > 0);
        con.close();

        Jdbc4PoolingDataSource pool = setUp(new Jdbc4PoolingDataSource());
        pool.setDataSourceName("ds_ref");
        pool.setMaxConnections(3);
        Reference ref = pool.getReference();
        Jdbc4PoolingDataSource poolBack = (Jdbc4PoolingDataSource) factory.getObjectInstance(ref, null, null, null);
        assertEquals("ds_ref", poolBack.getDataSourceName());
        assertEquals(3, poolBack.getMaxConnections());
        assertEquals(pool.getUrl(), poolBack.getUrl());
        Reference cpRef = setUp(new Jdbc4ConnectionPool()).getReference();
        // A Reference from a connection pool must be rebuilt as a connection pool.
        assertTrue(factory.getObjectInstance(cpRef, null, null, null) instanceof Jdbc4ConnectionPool);
    }
}
