/*
 * JDBC 4 pooled connection that hands the physical connection, its auto-commit setting and the XA
 * flag to the parent.
 */
package com.mirozo.jdbc4;

import java.sql.Connection;

/**
 * KingbaseES implementation of the PooledConnection interface for jdbc4.
 */
public class Jdbc4PooledConnection
    extends AbstractJdbc4PooledConnection {

    public Jdbc4PooledConnection( Connection con, boolean autoCommit, boolean isXA)
    {
        super(con, autoCommit, isXA);
    }

    /**
     * Non-XA form: passes false for isXA.
     */
    public Jdbc4PooledConnection( Connection con, boolean autoCommit)
    {
        super(con, autoCommit, false);
    }

}
