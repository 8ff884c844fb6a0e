package com.mirozo;

import java.sql.Connection;

/**
 * The driver's own connection members that a user reaches through a cast of the Connection.
 */
public interface KBConnection extends Connection
{
    /**
     * The notifications received since the last call, or null when there are none.
     */
    public KBNotification[] getNotifications();

    /**
     * Registers the class that getObject makes for values of the named type.
     */
    public void addDataType(String type, String name);
}
