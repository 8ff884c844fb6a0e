/*
 * Checks connecting through DriverManager: the protocol version the driver ends up with, md5 and
 * plain password logins, their refusals, URL and property settings that appear as server settings,
 * failover to a second host, and isValid after the server ends the session. value runs one query
 * on its own Statement, asserts there is a row and returns the first column as text. It closes the
 * Statement even when the query or the assertion fails.
 */
package com.mirozo.core;

import com.mirozo.TestUtil;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/*
 * Connecting through DriverManager, the login methods, the protocol step-down and the
 * connection settings that reach the server.
 */
public class ConnectTest
{
    private static String value(Connection con, String sql) throws SQLException
    {
        Statement st = con.createStatement();
        try
        {
            ResultSet rs = st.executeQuery(sql);
            assertTrue(rs.next());
            return rs.getString(1);
        }
        finally
        {
            st.close();
        }
    }

    @Test
    public void connectsByMd5AndByPlainPassword() throws SQLException
    {
        // md5 with the default protocol: the server refuses 3.3 with 08K99 and 3.1 is taken
        Connection con = TestUtil.connect();
        // The version is read back as a number: 30100 after the step-down described above, and
        // 30000 below when version 3.0 is asked for outright.
        assertEquals(30100, ((AbstractJdbc2Connection) con).getKBProtocolVersion());
        assertEquals("mirozo", value(con, "select current_user"));
        con.close();

        Properties info = new Properties();
        info.setProperty("user", "plainuser");
        info.setProperty("password", "plainpass");
        // Protocol 3.0 requests the older protocol directly, and plainuser logs in with a plain
        // password rather than md5.
        info.setProperty("Protocol", "3.0");
        con = DriverManager.getConnection(TestUtil.url(), info);
        assertEquals(30000, ((AbstractJdbc2Connection) con).getKBProtocolVersion());
        assertEquals("plainuser", value(con, "select current_user"));
        con.close();
    }

    @Test
    public void wrongPasswordAndMissingUserAreRefused()
    {
        // props() returns a fresh Properties, so replacing the password here leaves the shared
        // defaults untouched.
        Properties info = TestUtil.props();
        info.setProperty("password", "wrong");
        try
        {
            DriverManager.getConnection(TestUtil.url(), info);
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("password authentication failed"));
        }
        // a plain password sent with a character of two bytes
        Properties plain = new Properties();
        plain.setProperty("user", "plainuser");
        // The expected text is the server's password failure, so a password with a non-ASCII
        // character must reach the server and be refused there rather than fail inside the driver.
        plain.setProperty("password", "plainp\u00e4ss");
        try
        {
            DriverManager.getConnection(TestUtil.url(), plain);
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("password authentication failed"));
        }
        // The wrong password is still set, yet the expected message is about the missing user, so
        // that check has to be reached before any password is tried.
        info.remove("user");
        try
        {
            DriverManager.getConnection(TestUtil.url(), info);
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("user property is missing"));
        }
    }

    @Test
    public void settingsReachTheServer() throws SQLException
    {
        Properties info = TestUtil.props();
        // ClientEncoding comes as a property while DefaultSchema and AppName come in the URL
        // query; all three are then read back from the server.
        info.setProperty("ClientEncoding", "GBK");
        Connection con = DriverManager.getConnection(
                TestUtil.url() + "?DefaultSchema=corea_schema&AppName=corea_app", info);
        assertEquals("GBK", value(con, "show client_encoding"));
        // The whole search_path is compared, so it must be exactly the schema name with nothing
        // added.
        assertEquals("corea_schema", value(con, "show search_path"));
        assertEquals("corea_app", value(con, "select current_setting('application_name')"));
        con.close();
    }

    @Test
    public void useHATwoFallsOverToTheSecondHost() throws SQLException
    {
        // nothing listens on the first host, a name that never resolves
        Connection con = DriverManager.getConnection(
                "jdbc:mirozo://nohost.invalid|localhost:" + TestUtil.port() + "/test?UseHA=2",
                TestUtil.props());
        // The answer to the query shows the driver moved on to localhost after the first host,
        // whose name does not resolve, failed.
        assertEquals("1", value(con, "select 1"));
        con.close();
    }

    @Test
    public void isValidAnswersFalseOnceTheServerEndedTheSession() throws SQLException
    {
        Connection con = TestUtil.connect();
        Connection other = TestUtil.connect();
        assertTrue(con.isValid(5));
        PreparedStatement ps = other.prepareStatement("select pg_terminate_backend(?)");
        // con's own backend pid is read over con and passed as an int parameter to a query on the
        // other connection, which ends con's session.
        ps.setInt(1, Integer.parseInt(value(con, "select pg_backend_pid()")));
        ps.executeQuery();
        // con gets no notice when its session ends, so isValid with a 5 second timeout must find
        // this out by itself and return false rather than throw.
        assertFalse(con.isValid(5));
        other.close();
    }
}
