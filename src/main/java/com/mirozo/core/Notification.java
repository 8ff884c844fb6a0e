package com.mirozo.core;

import com.mirozo.KBNotification;

/**
 * An asynchronous notification from the server: the name given to NOTIFY and the process id of
 * the backend that sent it.
 */
public class Notification implements KBNotification
{
    private String name;
    private int pid;

    /**
     * Neither field has a setter, so a notification does not change once made.
     */
    public Notification(String name, int pid)
    {
        this.name = name;
        this.pid = pid;
    }

    public String getName()
    {
        return name;
    }

    public int getPID()
    {
        return pid;
    }
}
