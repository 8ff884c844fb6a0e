package com.mirozo;

/**
 * An asynchronous notification that a connection received.
 */
public interface KBNotification
{
    /**
     * The name given to NOTIFY.
     */
    public String getName();

    /**
     * The process id of the backend that sent it.
     */
    public int getPID();
}
