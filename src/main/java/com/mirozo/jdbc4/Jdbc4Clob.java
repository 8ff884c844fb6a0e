package com.mirozo.jdbc4;

import com.mirozo.KBConnection;
import com.mirozo.util.Oid;

import java.sql.Clob;
import java.sql.SQLException;

/** <p>An implementation of the java.sql.Clob interface for the KingBase JDBC driver.</p> */
public class Jdbc4Clob extends AbstractJdbc4Clob implements Clob {

    /** <p>Create a new Clob based on a large object pointed to by the underlying KBConnection.</p> */
    public Jdbc4Clob(KBConnection conn, Oid oid) throws SQLException {
        super(conn, oid);
    }

    /**
     * The isDBLink flag is passed through unchanged to the base class.
     */
    public Jdbc4Clob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException {
        super(conn, oid, isDBLink);
    }

}
