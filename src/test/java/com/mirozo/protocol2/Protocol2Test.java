/*
 * Runs the driver against a server port that only speaks protocol 2 and checks what a session
 * there can do: read rows with NULLs, log in, bind parameters, commit and roll back, recover from
 * an error and read through a server cursor. Each test gets its own connection from setUp, which
 * also creates the empty table protocol2_t. tearDown drops that table and closes the connection,
 * so a test must leave the table in place. One test opens a protocol-3 connection to show that
 * both sessions see the same database.
 */
package com.mirozo.protocol2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirozo.TestUtil;

/*
 * Protocol 2: the default URL on the front's protocol-2 port (MIROZO_V2_PORT, default 54322),
 * where the v3 startup packet gets a bare error string and the driver falls back to 2.0.
 */
public class Protocol2Test
{
    /**
     * Opened in setUp and closed in tearDown; each test method gets a new one.
     */
    private Connection con;

    /**
     * The query text, such as "?Protocol=2.0", is appended straight after the database name, so it
     * must be empty or start with "?".
     */
    private static Connection connect(String query) throws SQLException
    {
        String port = System.getenv("MIROZO_V2_PORT");
        // TestUtil.props() supplies the login properties, so only the port and the query string
        // vary between connections.
        return DriverManager.getConnection("jdbc:mirozo://localhost:"
                + (port == null ? "54322" : port) + "/test" + query, TestUtil.props());
    }

    @Before
    public void setUp() throws SQLException
    {
        con = connect("");
        TestUtil.execute(con, "create table protocol2_t (id int, name text)");
    }

    @After
    public void tearDown() throws SQLException
    {
        // Some tests turn autocommit off. Turning it back on first lets the drop commit on its own
        // instead of staying inside an open transaction.
        con.setAutoCommit(true);
        TestUtil.execute(con, "drop table protocol2_t");
        con.close();
    }

    @Test
    public void query() throws SQLException
    {
        // read from version() after the login
        assertEquals("7.1.2", con.getMetaData().getDatabaseProductVersion());
        // the table made in setUp is seen by a protocol-3 session
        Connection v3 = TestUtil.connect();
        // No rows but no error: the table exists for the protocol-3 session too, so both ports
        // reach the same database.
        assertFalse(v3.createStatement().executeQuery("select * from protocol2_t").next());
        v3.close();
        // nulls on both sides of the null bitmap's first byte
        ResultSet rs = con.createStatement().executeQuery(
                "select 1, null::text, 3, 4, 5, 6, 7, 8, 'nine', null::int, 11");
        // Protocol 2 marks NULLs with one bit per column. Eleven columns need two bitmap bytes,
        // and column 2 falls in the first byte while column 10 falls in the second.
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertNull(rs.getString(2));
        assertEquals("nine", rs.getString(9));
        // getObject is used here instead of getInt, so a NULL int comes back as null rather than
        // 0.
        assertNull(rs.getObject(10));
        assertEquals(11, rs.getInt(11));
        assertFalse(rs.next());
    }

    @Test
    public void protocolTwoAskedFor() throws SQLException
    {
        // Requests protocol 2 explicitly rather than relying on the fallback that the plain URL
        // takes.
        Connection con2 = connect("?Protocol=2.0");
        try
        {
            ResultSet rs = con2.createStatement().executeQuery("select count(*) from protocol2_t");
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
        finally
        {
            con2.close();
        }
        // a plain password sent with a character of two bytes
        Properties plain = new Properties();
        plain.setProperty("user", "plainuser");
        plain.setProperty("password", "plainp\u00e4ss");
        try
        {
            // Reuses the protocol-2 URL of the shared connection, so this login also goes through
            // the protocol-2 path.
            DriverManager.getConnection(con.getMetaData().getURL(), plain);
            fail("wrong password accepted");
        }
        catch (SQLException e)
        {
            // Passing the message as the assertion text shows the actual error if the wording
            // differs.
            assertTrue(e.getMessage(), e.getMessage().contains("password authentication failed"));
        }
    }

    /* Without client cursors the rows come from a server cursor, counted across its batches. */
    @Test
    public void readsThroughServerCursor() throws SQLException
    {
        Connection con2 = connect("?ClientCursor=false");
        try
        {
            Statement st = con2.createStatement();
            st.setFetchSize(2);
            // Seven rows, fetched two at a time and capped at three, come in two batches: rows 1
            // to 2, then row 3. The row numbers must carry on across that batch boundary.
            st.setMaxRows(3);
            ResultSet rs = st.executeQuery("SELECT g * 10 FROM generate_series(1,7) g");
            int n = 0;
            while (rs.next())
                assertEquals(++n, rs.getRow());
            assertEquals(3, n);
        }
        finally
        {
            con2.close();
        }
    }

    @Test
    public void preparedStatement() throws SQLException
    {
        PreparedStatement ps = con.prepareStatement("select ? || '!', ? + 1");
        // The apostrophe in the string must reach the server intact, so the quote cannot break the
        // statement text.
        ps.setString(1, "it's");
        ps.setInt(2, 41);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("it's!", rs.getString(1));
        assertEquals(42, rs.getInt(2));
    }

    @Test
    public void transaction() throws SQLException
    {
        con.setAutoCommit(false);
        // a parameter, as the transaction's first statement
        PreparedStatement ps = con.prepareStatement("insert into protocol2_t values (?, 'a')");
        ps.setInt(1, 1);
        // The transaction is committed with one row. The second insert is then rolled back, so
        // only id 1 is left.
        assertEquals(1, ps.executeUpdate());
        con.commit();
        ps.setInt(1, 2);
        ps.executeUpdate();
        con.rollback();
        con.setAutoCommit(true);
        ResultSet rs = con.createStatement().executeQuery("select id from protocol2_t");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertFalse(rs.next());
    }

    @Test
    public void errorRollsBackAndLeavesConnectionUsable() throws SQLException
    {
        con.setAutoCommit(false);
        Statement st = con.createStatement();
        st.executeUpdate("insert into protocol2_t values (1, 'a')");
        try
        {
            st.executeQuery("select * from protocol2_missing");
            fail("no error");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("protocol2_missing"));
        }
        // Count 0 means the failed select rolled back the earlier insert, and the same statement
        // can still run queries afterwards.
        ResultSet rs = st.executeQuery("select count(*) from protocol2_t");
        assertTrue(rs.next());
        assertEquals(0, rs.getInt(1));
    }
}
