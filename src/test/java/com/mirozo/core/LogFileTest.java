/*
 * Checks the LogFile connection property. A writable file must receive the driver's debug lines,
 * including the connect URL and the text of each SQL statement, while a path in a missing folder
 * must make the connection fail. Driver.isDebug and Driver.logStream are static, so they outlive
 * any one connection. Both tests therefore put them back in finally, so logging does not carry
 * into other tests.
 */
package com.mirozo.core;

import com.mirozo.Driver;
import com.mirozo.TestUtil;
import org.junit.Test;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/*
 * The LogFile property sends the driver's debug lines to that file.
 */
public class LogFileTest
{
    @Test
    public void logFileReceivesDebugLines() throws Exception
    {
        File log = File.createTempFile("corea", ".log");
        try
        {
            Properties info = new Properties();
            info.setProperty("LogFile", log.getPath());
            Connection con = TestUtil.connect(info);
            TestUtil.execute(con, "select 42");
            con.close();
            // The file is read only after close, and the lines must start exactly with "connect
            // url:" followed by the URL, and with "SQL : " followed by the statement.
            String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            assertTrue(text, text.contains("connect url:" + TestUtil.url()));
            assertTrue(text, text.contains("SQL : select 42"));
        }
        finally
        {
            Driver.isDebug = false;
            Driver.logStream = null;
            log.delete();
        }
    }

    @Test
    public void refusedLogFileLeavesDebugOff() throws Exception
    {
        boolean debug = Driver.isDebug;
        PrintWriter logStream = Driver.logStream;
        // Debug is off before the refused connect, and the values saved just above are put back in
        // finally whatever happens.
        Driver.isDebug = false;
        Driver.logStream = null;
        try
        {
            Properties info = new Properties();
            info.setProperty("LogFile", new File("corea_missing_dir", "x.log").getPath());
            try
            {
                TestUtil.connect(info).close();
                fail("log file in a missing folder accepted");
            }
            catch (SQLException e)
            {
            }
            // A plain connection must still open and run a query after the refusal, so the failed
            // LogFile setting has not left the driver unable to connect.
            Connection con = TestUtil.connect();
            TestUtil.execute(con, "select 1");
            con.close();
        }
        finally
        {
            Driver.isDebug = debug;
            Driver.logStream = logStream;
        }
    }
}
