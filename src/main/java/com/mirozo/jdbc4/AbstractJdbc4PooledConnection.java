/*
 * Pooled-connection base whose constructor passes the connection, auto-commit and XA flags to
 * KBPooledConnection. Both statement-listener methods have empty bodies, so this class records no
 * listener.
 */
package com.mirozo.jdbc4;

import com.mirozo.ds.KBPooledConnection;

import java.sql.Connection;

import javax.sql.StatementEventListener;

public abstract class AbstractJdbc4PooledConnection extends KBPooledConnection
{
    public AbstractJdbc4PooledConnection(Connection con, boolean autoCommit, boolean isXA) {
        super(con, autoCommit, isXA);
    }
    public void removeStatementEventListener(StatementEventListener listener) {
    }
    public void addStatementEventListener(StatementEventListener listener) {
    }
}
