package com.mirozo.jdbc4;

import com.mirozo.KBConnection;
import com.mirozo.util.Oid;

import java.sql.Blob;
import java.sql.SQLException;

/** <p>An implementation of the java.sql.Blob interface for the KingBase JDBC driver.</p> */
public class Jdbc4Blob extends AbstractJdbc4Blob implements Blob {
    /** <p>Create a new Blob based on a large object pointed to by the underlying KBConnection.</p> */
    public Jdbc4Blob(KBConnection conn, Oid oid) throws SQLException {
        super(conn, oid);
    }

    /**
     * The isDBLink flag is passed through unchanged to the base class.
     */
    public Jdbc4Blob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException {
        super(conn, oid, isDBLink);
    }
}
