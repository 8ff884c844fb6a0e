/*
 * Checks that LISTEN/NOTIFY messages sent by one connection reach another connection's
 * notification list. It also checks that a notification arriving during a prepared query, a COPY
 * or a large-object call is collected without throwing the reply stream out of step. Each test
 * opens a listener and a sender, subscribes on the listener and notifies from the sender. It then
 * drives the listener with some command and drains getNotifications(). The later tests keep using
 * the listener after draining, so a stream that lost its place would show as a wrong result, an
 * error or a hang.
 */
package com.mirozo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.mirozo.KBConnection;
import com.mirozo.KBNotification;
import com.mirozo.TestUtil;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.tableBuffer.CopyInImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

public class NotifyTest
{
    /**
     * Asks the server for the process id serving this session; the query yields one row, so next()
     * is called once without a check.
     */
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
            // The trivial query gives the listener a reply to read, and the notification is
            // expected to have been picked up with it.
            TestUtil.execute(listener, "select 1");
            KBNotification[] n = ((KBConnection) listener).getNotifications();
            assertNotNull(n);
            assertEquals(1, n.length);
            assertEquals("core_evt", n[0].getName());
            // The notification carries the sending session's process id, so it must equal what
            // backendPid reports for the sender.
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
            // This second NOTIFY goes out after the statement is prepared and bound but before it
            // runs, so it arrives around the reply to executeQuery.
            TestUtil.execute(sender, "NOTIFY core_evt2");
            ResultSet rs = ps.executeQuery();
            rs.next();
            assertEquals(42, rs.getInt(1));
            KBNotification[] n = ((KBConnection) listener).getNotifications();
            assertNotNull(n);
            // Neither notification had been drained yet, so both are queued and index 1 holds the
            // later one.
            assertEquals(2, n.length);
            assertEquals("core_evt2", n[1].getName());
            // Running the same prepared statement again shows the stream is still in step after
            // the notifications were taken in.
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

    // A notification read by COPY or by a function call (no length word) is kept, and the
    // stream stays in step.
    @Test(timeout = 20000)
    public void notificationBeforeCopyAndFunctionCall() throws SQLException
    {
        Connection listener = TestUtil.connect();
        Connection sender = TestUtil.connect();
        try
        {
            TestUtil.execute(listener, "drop table if exists notify_copy");
            TestUtil.execute(listener, "create table notify_copy (id int)");
            TestUtil.execute(listener, "LISTEN core_evt3");
            CopyInImpl copy = new CopyInImpl(listener);
            copy.setSchemaPattern("public");
            copy.setTableName("notify_copy");
            copy.moveToInsertRow();
            copy.setObject("id", Integer.valueOf(1), Types.INTEGER);
            copy.insertRow();
            // Sent while the COPY is still open, so the listener has to take the notification in
            // while finishing the copy.
            TestUtil.execute(sender, "NOTIFY core_evt3");
            copy.copyComplete();
            assertEquals(1, ((KBConnection) listener).getNotifications().length);

            LargeObjectManager lom = ((AbstractJdbc2Connection) listener).getLargeObjectAPI();
            lom.create();
            // Sent between the two create calls, so the second large-object call meets it.
            TestUtil.execute(sender, "NOTIFY core_evt3");
            lom.create();
            // The earlier getNotifications call emptied the list, so only the notification read
            // during the second create counts: 1, not 2.
            assertEquals(1, ((KBConnection) listener).getNotifications().length);
        }
        finally
        {
            TestUtil.execute(sender, "drop table if exists notify_copy");
            listener.close();
            sender.close();
        }
    }
}
