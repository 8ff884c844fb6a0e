package com.mirozo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.mirozo.KBConnection;
import com.mirozo.KBNotification;
import com.mirozo.TestUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class NotifyTest
{
    private static int backendPid(Connection con) throws SQLException
    {
        ResultSet rs = con.createStatement().executeQuery("select pg_backend_pid()");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void notificationFromOtherConnection() throws SQLException
    {
        Connection listener = TestUtil.connect();
        Connection sender = TestUtil.connect();
        try
        {
            TestUtil.execute(listener, "LISTEN core_evt");
            TestUtil.execute(sender, "NOTIFY core_evt");
            TestUtil.execute(listener, "select 1");
            KBNotification[] n = ((KBConnection) listener).getNotifications();
            assertNotNull(n);
            assertEquals(1, n.length);
            assertEquals("core_evt", n[0].getName());
            assertEquals(backendPid(sender), n[0].getPID());
        }
        finally
        {
            listener.close();
            sender.close();
        }
    }

    // A notification that comes in while a statement is prepared or run on the extended protocol
    // leaves the stream in step for the rest of the reply.
    @Test
    public void notificationDuringPreparedQuery() throws SQLException
    {
        Connection listener = TestUtil.connect();
        Connection sender = TestUtil.connect();
        try
        {
            TestUtil.execute(listener, "LISTEN core_evt2");
            TestUtil.execute(sender, "NOTIFY core_evt2");
            PreparedStatement ps = listener.prepareStatement("select ? + 1");
            ps.setInt(1, 41);
            TestUtil.execute(sender, "NOTIFY core_evt2");
            ResultSet rs = ps.executeQuery();
            rs.next();
            assertEquals(42, rs.getInt(1));
            KBNotification[] n = ((KBConnection) listener).getNotifications();
            assertNotNull(n);
            assertEquals(2, n.length);
            assertEquals("core_evt2", n[1].getName());
            rs = ps.executeQuery();
            rs.next();
            assertEquals(42, rs.getInt(1));
        }
        finally
        {
            listener.close();
            sender.close();
        }
    }
}
