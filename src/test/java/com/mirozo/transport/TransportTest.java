/*
 * Connects through each transport other than plain TCP and checks it by reading current_database,
 * which must be TEST. Where a transport needs a path property, it also checks that a connection
 * without that property is refused with a message naming it. The TLS test swaps the JVM's default
 * SSLContext and the trust store system properties, and resets them in finally since both are
 * process-wide. The helpers build Properties from name-value pairs and locate the data folder from
 * environment variables.
 */
package com.mirozo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/*
 * The ways to the server other than plain TCP: TLS, a Unix socket (Junix), shared memory and
 * wire compression, through the stand-in's front (its keystore, trust store and front.sock are
 * in its data folder).
 */
public class TransportTest
{
    private static String dataDir()
    {
        // MIROZO_DATA names the folder directly; otherwise the path is built from MIROZO_PG_PORT,
        // with a fixed default when that is unset too.
        String dir = System.getenv("MIROZO_DATA");
        String port = System.getenv("MIROZO_PG_PORT");
        return dir != null ? dir : "/tmp/mirozo-standin-" + (port == null ? "54320" : port);
    }

    /**
     * Takes names and values in alternating order; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static Properties props(String... pairs)
    {
        Properties info = new Properties();
        for (int i = 0; i < pairs.length; i += 2)
            info.setProperty(pairs[i], pairs[i + 1]);
        return info;
    }

    /**
     * Opens a connection with the extra properties, returns the name of the current database and
     * always closes the connection.
     */
    private static String database(Properties extra) throws SQLException
    {
        Connection con = TestUtil.connect(extra);
        try
        {
            ResultSet rs = con.createStatement().executeQuery("select current_database()");
            assertTrue(rs.next());
            return rs.getString(1);
        }
        finally
        {
            con.close();
        }
    }

    /**
     * Fails the test if the connection opens; on an SQLException it checks that the message
     * contains message, unless message is null.
     */
    private static void assertRefused(Properties extra, String message)
    {
        try
        {
            TestUtil.connect(extra).close();
            fail("connected");
        }
        catch (SQLException e)
        {
            if (message != null)
                assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /*
     * The JVM's default SSL context decides whom the driver trusts: one made without the
     * stand-in's trust store refuses its certificate, one made with it connects.
     */
    @Test
    public void sslTrustsTheJvmTrustStore() throws Exception
    {
        SSLContext before = SSLContext.getDefault();
        try
        {
            SSLContext plain = SSLContext.getInstance("TLS");
            // init with null arguments uses the default key and trust managers, and this test has
            // not yet set the trust store properties, so the server's certificate is refused.
            plain.init(null, null, null);
            SSLContext.setDefault(plain);
            assertRefused(props("ssl", "true"), "SSLHandshakeException");

            // The properties are set before the next init, which reads them to build a context
            // that trusts the certificate.
            System.setProperty("javax.net.ssl.trustStore", dataDir() + "/trust.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "mirozo");
            SSLContext trusting = SSLContext.getInstance("TLS");
            trusting.init(null, null, null);
            SSLContext.setDefault(trusting);
            assertEquals("TEST", database(props("ssl", "true")));
        }
        finally
        {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            // Clears the properties and puts back the earlier context, so later tests in the same
            // JVM do not inherit this test's TLS setup.
            SSLContext.setDefault(before);
        }
    }

    @Test
    public void junixRunsQueryOverUnixSocket() throws Exception
    {
        assertEquals("TEST", database(props("ConnMode", "Junix",
                "socketFactoryArg", dataDir() + "/front.sock")));
        // Without socketFactoryArg the connection must fail with a message naming that property.
        assertRefused(props("ConnMode", "Junix"), "socketFactoryArg");
    }

    /*
     * A query time-out cancels through a second connection to the same Unix socket.
     */
    @Test
    public void junixCancelReachesSameSocket() throws Exception
    {
        Connection con = TestUtil.connect(props("ConnMode", "Junix",
                "socketFactoryArg", dataDir() + "/front.sock"));
        try
        {
            Statement st = con.createStatement();
            st.setQueryTimeout(1);
            long start = System.currentTimeMillis();
            try
            {
                // Uses execute rather than executeQuery, with the same 1-second timeout against a
                // 20-second sleep.
                st.execute("select pg_sleep(20)");
                fail("not cancelled");
            }
            catch (SQLException e)
            {
                assertTrue(System.currentTimeMillis() - start < 10000);
            }
        }
        finally
        {
            con.close();
        }
    }

    @Test
    public void sharedMemoryRunsQueryThroughNativeLibrary() throws Exception
    {
        // The data folder goes in as DataDir; without it the connection is refused with a message
        // naming DataDir.
        assertEquals("TEST", database(props("ConnMode", "shared_memory", "DataDir", dataDir())));
        assertRefused(props("ConnMode", "shared_memory"), "DataDir");
    }

    @Test
    public void compressedConnectionReturnsAllRows() throws Exception
    {
        Connection con = TestUtil.connect(props("UseCompress", "true", "ZipLevel", "9"));
        try
        {
            // 20000 rows give a large result, and each row checks its order and its text length,
            // which cycles with g % 200: row 400 has 0 characters and row 401 has 1.
            ResultSet rs = con.createStatement().executeQuery(
                    "select g, repeat('x', g % 200) from generate_series(1, 20000) g");
            int n = 0;
            while (rs.next())
            {
                n++;
                assertEquals(n, rs.getInt(1));
                assertEquals(n % 200, rs.getString(2).length());
            }
            assertEquals(20000, n);
        }
        finally
        {
            con.close();
        }
    }
}
