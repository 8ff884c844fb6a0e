package com.mirozo.ds.common;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * Settings that every data source of the driver shares: server, port, database, user and
 * password. Connections are made through the driver from the URL built of them, and the
 * settings travel through a JNDI Reference that KBObjectFactory reads back.
 */
public abstract class KBBaseDataSource implements Referenceable
{
    private String serverName = "localhost";
    /**
     * A value of 0 leaves the port out of the URL, so the driver's default applies.
     */
    private int portNumber = 0;
    private String databaseName;
    private String user;
    private String password;
    private int loginTimeout = 0;
    /**
     * transient means the writer is not carried when the object is serialized.
     */
    private transient PrintWriter logWriter;

    /**
     * Gives the Reference, naming the class and its factory, that getReference fills.
     */
    protected abstract Reference createReference();

    public Connection getConnection() throws SQLException
    {
        // The stored user and password may be null, and a null one is then left out of the
        // properties.
        return getConnection(user, password);
    }

    /**
     * Opens a new physical connection through the driver.
     */
    public Connection getConnection(String user, String password) throws SQLException
    {
        Properties info = new Properties();
        if (user != null)
            info.setProperty("user", user);
        if (password != null)
            info.setProperty("password", password);
        return DriverManager.getConnection(getUrl(), info);
    }

    /**
     * jdbc:mirozo://server[:port]/database; the driver's default port when none is set.
     */
    public String getUrl()
    {
        return "jdbc:mirozo://" + serverName + (portNumber == 0 ? "" : ":" + portNumber) + "/"
                + (databaseName == null ? "" : databaseName);
    }

    public Reference getReference() throws NamingException
    {
        Reference ref = createReference();
        ref.add(new StringRefAddr("serverName", serverName));
        // portNumber, user and password are left out when unset, so the factory keeps its
        // defaults. databaseName is always added, even when null.
        if (portNumber != 0)
            ref.add(new StringRefAddr("portNumber", Integer.toString(portNumber)));
        ref.add(new StringRefAddr("databaseName", databaseName));
        if (user != null)
            ref.add(new StringRefAddr("user", user));
        if (password != null)
            ref.add(new StringRefAddr("password", password));
        return ref;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        // Both null and the empty string fall back to localhost, so the URL always has a host.
        this.serverName = (serverName == null || serverName.equals("")) ? "localhost" : serverName;
    }

    public int getPortNumber()
    {
        return portNumber;
    }

    public void setPortNumber(int portNumber)
    {
        this.portNumber = portNumber;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public void setDatabaseName(String databaseName)
    {
        this.databaseName = databaseName;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public int getLoginTimeout() throws SQLException
    {
        return loginTimeout;
    }

    public void setLoginTimeout(int seconds) throws SQLException
    {
        // The value is in seconds, and 0 means no limit. KBPoolingDataSource also uses it as the
        // longest wait for a free connection.
        loginTimeout = seconds;
    }

    public PrintWriter getLogWriter() throws SQLException
    {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out) throws SQLException
    {
        logWriter = out;
    }
}
