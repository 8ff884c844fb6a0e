/*
 * Covers two features: cancelling a query on timeout, on one host and on multi-host URLs, and a
 * cache of prepared query results. The timeout tests expect SQLSTATE 57014, and the single-host
 * test runs a new query afterwards on the same statement. The cache tests change data through a
 * second connection without the cache, and use a second user to check that kept rows are not
 * shared between users. value is the helper that binds an id and returns the first column of the
 * first row.
 */
package com.mirozo.statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/*
 * A query running past setQueryTimeout ends with an SQLException.
 * With UseResultSetCache, a repeat of a prepared query within the time is answered from
 * the kept rows, so a change made in between by another connection is not seen; the rows
 * answer only a connection to the same URL as the same user.
 */
public class TimeoutAndCacheTest
{
    @Test
    public void queryTimeout() throws Exception
    {
        Connection con = TestUtil.connect();
        try
        {
            Statement st = con.createStatement();
            // One second against a 20-second sleep; the time check below allows under 10 seconds,
            // so a cancel that waits out the sleep fails the test.
            st.setQueryTimeout(1);
            long start = System.currentTimeMillis();
            try
            {
                st.executeQuery("select pg_sleep(20)");
                fail("the query ran to its end");
            }
            catch (SQLException e)
            {
                // 57014 is the SQLSTATE for a cancelled query.
                assertEquals("57014", e.getSQLState());
            }
            assertTrue(System.currentTimeMillis() - start < 10000);
            // The same statement must still run a query after the cancel.
            ResultSet rs = st.executeQuery("select 1");
            assertTrue(rs.next());
        }
        finally
        {
            con.close();
        }
    }

    @Test
    public void queryTimeoutOnTheSecondHost() throws Exception
    {
        // the cancel goes to the host reached: the second one when the first never resolves
        // (UseHA=2), the first when the retries are made on it (UseHA=1)
        String[] hosts = {"nohost.invalid|localhost:" + TestUtil.port() + "/test?UseHA=2",
                "localhost|nohost.invalid:" + TestUtil.port() + "/test?UseHA=1"};
        // Each URL gets its own connection, which is closed before the next URL is tried.
        for (int i = 0; i < hosts.length; i++)
        {
            // The URL is built from a host list and a UseHA value instead of through
            // TestUtil.connect, and TestUtil.props supplies the other properties.
            Connection con = DriverManager.getConnection("jdbc:mirozo://" + hosts[i], TestUtil.props());
            try
            {
                Statement st = con.createStatement();
                st.setQueryTimeout(1);
                try
                {
                    // A 3-second sleep outlasts the 1-second timeout.
                    st.executeQuery("select pg_sleep(3)");
                    fail("the query ran to its end");
                }
                catch (SQLException e)
                {
                    assertEquals("57014", e.getSQLState());
                }
            }
            finally
            {
                con.close();
            }
        }
    }

    /**
     * Binds id to parameter 1 and runs the query again on the same statement, failing the test if
     * no row comes back and returning column 1 of the first row.
     */
    private static String value(PreparedStatement ps, int id) throws SQLException
    {
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        return rs.getString(1);
    }

    @Test
    public void resultSetCache() throws Exception
    {
        Properties props = new Properties();
        // All the checks below run shortly after the first query, inside the cache time set here.
        props.setProperty("UseResultSetCache", "60");
        Connection con = TestUtil.connect(props);
        Connection other = TestUtil.connect();
        try
        {
            TestUtil.execute(other, "drop table if exists stmt_cache");
            TestUtil.execute(other, "create table stmt_cache (id int, v text)");
            TestUtil.execute(other, "insert into stmt_cache values (1, 'a'), (2, 'b')");
            // System.nanoTime in a comment makes the SQL text new on each run, so the first query
            // of this run reaches the server.
            PreparedStatement ps = con.prepareStatement("select v from stmt_cache where id = ? /* "
                    + System.nanoTime() + " */");
            assertEquals("a", value(ps, 1));
            TestUtil.execute(other, "update stmt_cache set v = v || '2'");
            // Id 1 was asked before the update, so its kept value 'a' returns; id 2 was not, so it
            // goes to the server and sees 'b2'.
            assertEquals("a", value(ps, 1));
            assertEquals("b2", value(ps, 2));
            TestUtil.execute(other, "drop table stmt_cache");
        }
        finally
        {
            other.close();
            con.close();
        }
    }

    @Test
    public void resultSetCacheKeptPerUser() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("UseResultSetCache", "60");
        Connection con = TestUtil.connect(props);
        // props is changed after the first connect, so con uses the default user and plain uses
        // plainuser, both with the cache set.
        props.setProperty("user", "plainuser");
        props.setProperty("password", "plainpass");
        Connection plain = TestUtil.connect(props);
        try
        {
            TestUtil.execute(con, "drop table if exists stmt_cache_user");
            TestUtil.execute(con, "create table stmt_cache_user (id int, v text)");
            TestUtil.execute(con, "insert into stmt_cache_user values (1, 'a')");
            String sql = "select v from stmt_cache_user where id = ?";
            assertEquals("a", value(con.prepareStatement(sql), 1));
            try
            {
                value(plain.prepareStatement(sql), 1);
                fail("another user was answered from the kept rows");
            }
            catch (SQLException e)
            {
                // 42501 is the SQLSTATE for insufficient privilege: plainuser reached the server
                // and was refused the table rather than being answered from the first user's rows.
                assertEquals("42501", e.getSQLState());
            }
            TestUtil.execute(con, "drop table stmt_cache_user");
        }
        finally
        {
            plain.close();
            con.close();
        }
    }
}
