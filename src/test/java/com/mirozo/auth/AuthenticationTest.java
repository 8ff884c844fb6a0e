/*
 * Checks the login methods beyond md5 and plain password, using users the test server sets up for
 * each method. runsQuery proves a login works by opening a connection, asking for current_user and
 * matching it against the user property; it closes the connection even when an assertion fails.
 * refused proves a login fails: the connection attempt must throw an SQLException whose message
 * contains the given text.
 */
package com.mirozo.auth;

import com.mirozo.TestUtil;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/*
 * The authentication requests beyond md5 and password, which the stand-in's front makes itself
 * for the users that stubs/host sets in MIROZO_AUTH.
 */
public class AuthenticationTest
{
    private static Properties login(String user, String password)
    {
        Properties info = new Properties();
        info.setProperty("user", user);
        info.setProperty("password", password);
        return info;
    }

    private static void runsQuery(Properties info) throws SQLException
    {
        Connection con = DriverManager.getConnection(TestUtil.url(), info);
        try
        {
            ResultSet rs = con.createStatement().executeQuery("select current_user");
            assertTrue(rs.next());
            assertEquals(info.getProperty("user"), rs.getString(1));
        }
        finally
        {
            con.close();
        }
    }

    private static void refused(Properties info, String message)
    {
        try
        {
            DriverManager.getConnection(TestUtil.url(), info).close();
            // fail() throws AssertionError, which the SQLException catch below does not take, so a
            // login that is accepted fails the test.
            fail();
        }
        catch (SQLException e)
        {
            // The full message is passed as the assertion text, so a refusal that gives the wrong
            // reason shows that reason in the test report.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void cryptChecksThePassword() throws SQLException
    {
        runsQuery(login("cryptuser", "cryptpass"));
        // A wrong crypt password must be refused with the same text as any other password failure.
        refused(login("cryptuser", "wrong"), "password authentication failed");
    }

    @Test
    public void sha512ChecksThePassword() throws SQLException
    {
        runsQuery(login("shauser", "shapass"));
        refused(login("shauser", "wrong"), "password authentication failed");
    }

    @Test
    public void windowsTokenExchangeLogsIn() throws SQLException
    {
        // the stand-in libjdbcauth from stubs/, on java.library.path (pom.xml)
        runsQuery(login("winuser", ""));
    }

    @Test
    public void osAuthLogsInAsTheOsUser() throws SQLException
    {
        Properties info = new Properties();
        // No user or password is set here. With OSAuth the session is expected to run as the JVM's
        // user.name, so the server must know that account.
        info.setProperty("OSAuth", "true");
        Connection con = DriverManager.getConnection(TestUtil.url(), info);
        ResultSet rs = con.createStatement().executeQuery("select current_user");
        assertTrue(rs.next());
        assertEquals(System.getProperty("user.name"), rs.getString(1));
        con.close();
    }

    @Test
    public void kerberos5IsRefused()
    {
        // This login must fail with the driver's own message about Kerberos 5, not with a password
        // error.
        refused(login("krbuser", ""), "Kerberos 5 authentication is not supported");
    }
}
