/*
 * Connection helpers shared by the tests. The port comes from the MIROZO_PORT environment
 * variable, or 54321 when it is unset, and the URL names database test on localhost. Each props
 * call returns fresh login properties that a test may change or extend. execute runs one statement
 * and closes its Statement even when the statement throws.
 */
package com.mirozo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/*
 * The tests' way to the stand-in server that stubs/host starts:
 * MIROZO_PORT (default 54321) on localhost, database TEST, user mirozo.
 */
public class TestUtil
{
    public static final String USER = "mirozo";
    public static final String PASSWORD = "mirozo";

    public static int port()
    {
        String p = System.getenv("MIROZO_PORT");
        // A value of MIROZO_PORT that is not a number makes parseInt throw NumberFormatException
        // in whichever test asked for the port.
        return p == null ? 54321 : Integer.parseInt(p);
    }

    public static String url()
    {
        return "jdbc:mirozo://localhost:" + port() + "/test";
    }

    public static Properties props()
    {
        Properties info = new Properties();
        info.setProperty("user", USER);
        info.setProperty("password", PASSWORD);
        return info;
    }

    public static Connection connect() throws SQLException
    {
        return DriverManager.getConnection(url(), props());
    }

    public static Connection connect(Properties extra) throws SQLException
    {
        Properties info = props();
        // putAll runs after the defaults, so a test's extra properties can replace user or
        // password as well as add new keys.
        info.putAll(extra);
        return DriverManager.getConnection(url(), info);
    }

    public static void execute(Connection con, String sql) throws SQLException
    {
        Statement st = con.createStatement();
        try
        {
            st.execute(sql);
        }
        finally
        {
            st.close();
        }
    }
}
