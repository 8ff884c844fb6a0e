/*
 * Registers an instance with DriverManager when the class loads, then turns each accepted URL into
 * a Properties set and hands host, port, database, the URL and itself to a new Jdbc4Connection.
 * URL parsing is shared by connect, acceptsURL and getPropertyInfo. Debug and info output go to
 * static PrintWriters that stay silent while null. One reference-counted SharedTimer serves every
 * connection's statement time-outs, and makeSSL wraps an already open TCP stream in SSL.
 */
package com.mirozo;

import com.mirozo.core.KB_Stream_Tcpip;
import com.mirozo.jdbc4.Jdbc4Connection;
import com.mirozo.util.KSQLException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

/**
 * The driver: takes URLs of the form jdbc:mirozo://host[:port]/database[?name=value&...], where
 * host may be host1|host2 (UseHA). The URL's values and the given Properties reach the
 * connection under lower-case names.
 */
public class Driver implements java.sql.Driver
{
    /**
     * The match is case-sensitive; parseURL gives null for any URL that does not start with
     * exactly this text.
     */
    private static final String URL_PREFIX = "jdbc:mirozo://";
    private static final int DEFAULT_PORT = 54321;

    // debug output, switched on by the LogFile property
    public static boolean isDebug = false;
    /**
     * debug() checks only whether this stream is null; it does not read isDebug.
     */
    public static PrintWriter logStream = null;

    // info output
    public static boolean isInfo = false;
    public static PrintWriter infoStream = null;

    /**
     * One instance per loaded Driver class, so all connections draw on the same timer.
     */
    private static final SharedTimer sharedTimer = new SharedTimer();

    /**
     * A registration failure becomes a RuntimeException, which makes class initialization fail.
     */
    static
    {
        try
        {
            DriverManager.registerDriver(new Driver());
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        // A null result tells DriverManager that the URL belongs to another driver, so it can try
        // the next one.
        Properties props = parseURL(url, info);
        if (props == null)
            return null;
        Jdbc4Connection con = new Jdbc4Connection();
        try
        {
            // The port string is either the default or one that parseURL already parsed as an int,
            // so parseInt cannot fail here.
            con.openConnection(props.getProperty("host"),
                    Integer.parseInt(props.getProperty("port")),
                    props, props.getProperty("database"), url, this);
        }
        catch (SQLException e)
        {
            // SQLExceptions pass through unchanged; any other failure is wrapped below with the
            // cause kept.
            throw e;
        }
        catch (Exception e)
        {
            throw new KSQLException("kingbase.con.failed", e);
        }
        return con;
    }

    /*
     * Parses the URL into properties with lower-case names: the given Properties first, the URL's
     * values over them, plus host, port and database. Gives null for a URL that is not ours.
     */
    private static Properties parseURL(String url, Properties info)
    {
        if (url == null || !url.startsWith(URL_PREFIX))
            return null;
        Properties props = new Properties();
        if (info != null)
        {
            for (Iterator it = info.stringPropertyNames().iterator(); it.hasNext();)
            {
                String name = (String) it.next();
                // Only names are lower-cased; values are kept as given, and stringPropertyNames
                // also includes the defaults of info.
                props.setProperty(name.toLowerCase(), info.getProperty(name));
            }
        }
        String rest = url.substring(URL_PREFIX.length());
        int slash = rest.indexOf('/');
        if (slash < 0)
            return null;
        String hostPort = rest.substring(0, slash);
        // Everything after the first slash is the database, together with any query string.
        String database = rest.substring(slash + 1);
        int question = database.indexOf('?');
        if (question >= 0)
        {
            // Pairs are split at the first '='. Pairs with no name or no '=' are skipped, and
            // values are not URL-decoded.
            StringTokenizer st = new StringTokenizer(database.substring(question + 1), "&");
            while (st.hasMoreTokens())
            {
                String pair = st.nextToken();
                int eq = pair.indexOf('=');
                if (eq > 0)
                    props.setProperty(pair.substring(0, eq).toLowerCase(), pair.substring(eq + 1));
            }
            database = database.substring(0, question);
        }
        // Only text after the last colon is taken as the port. A non-numeric or empty port rejects
        // the whole URL, so acceptsURL gives false.
        int colon = hostPort.lastIndexOf(':');
        String port = String.valueOf(DEFAULT_PORT);
        if (colon >= 0)
        {
            port = hostPort.substring(colon + 1);
            hostPort = hostPort.substring(0, colon);
            try
            {
                Integer.parseInt(port);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        // These three are set last, so they override any same-named entries from info or the query
        // string.
        props.setProperty("host", hostPort);
        props.setProperty("port", port);
        props.setProperty("database", database);
        return props;
    }

    public boolean acceptsURL(String url) throws SQLException
    {
        return parseURL(url, null) != null;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        // An unparseable URL still yields user and password entries, with null values.
        Properties props = parseURL(url, info);
        if (props == null)
            props = new Properties();
        DriverPropertyInfo user = new DriverPropertyInfo("user", props.getProperty("user"));
        user.required = true;
        DriverPropertyInfo password = new DriverPropertyInfo("password", props.getProperty("password"));
        return new DriverPropertyInfo[]{user, password};
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    /*
     * Writes one debug line.
     */
    public static void debug(String msg)
    {
        debug(msg, true);
    }

    /*
     * Writes debug text, ending the line only when newLine is true.
     */
    public static void debug(String msg, boolean newLine)
    {
        if (logStream == null)
            return;
        if (newLine)
            logStream.println(msg);
        else
            logStream.print(msg);
    }

    public static void info(String msg)
    {
        if (infoStream != null)
            infoStream.println(msg);
    }

    /*
     * The exception for a feature that is not implemented; the caller throws it.
     */
    public static SQLException notImplemented()
    {
        return new KSQLException("kingbase.unimplemented");
    }

    public static boolean sslEnabled()
    {
        return true;
    }

    /*
     * Layers SSL over the stream's connected socket.
     */
    public static void makeSSL(KB_Stream_Tcpip stream) throws IOException
    {
        // setSocket replaces the stream's buffers, so this must run while no unread server bytes
        // sit in the old buffer. The JVM's default SSL factory is used, and autoClose true makes
        // closing the SSL socket close the plain one.
        Socket socket = stream.getSocket();
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        stream.setSocket(factory.createSocket(socket,
                socket.getInetAddress().getHostName(), socket.getPort(), true));
    }

    public static SharedTimer getSharedTimer()
    {
        return sharedTimer;
    }

    /**
     * The timer that statement time-outs share: made for the first user, cancelled when the last
     * one releases it.
     */
    public static class SharedTimer
    {
        private int refCount = 0;
        private Timer timer = null;

        public synchronized Timer getTimer()
        {
            // The timer is created lazily as a daemon thread, so it does not keep the JVM alive.
            // Every getTimer call must be matched by one releaseTimer.
            if (timer == null)
                timer = new Timer("mirozo-cancel-timer", true);
            refCount++;
            return timer;
        }

        public synchronized void releaseTimer()
        {
            // Example: two getTimer calls give a count of 2. The first release leaves 1, and the
            // second cancels and drops the timer. A cancelled Timer cannot schedule, so a later
            // getTimer builds a new one.
            if (--refCount <= 0 && timer != null)
            {
                timer.cancel();
                timer = null;
                refCount = 0;
            }
        }
    }
}
