package com.mirozo.jdbc4;

import com.mirozo.KBConnection;
import com.mirozo.util.Oid;

import java.sql.Blob;
import java.sql.SQLException;

/** <p>An implementation of the java.sql.Blob interface for the KingBase JDBC driver.</p> */
public class Jdbc4Blob extends AbstractJdbc4Blob implements Blob {
    /** <p>Create a new Blob based on a large object pointed to by the underlying KBConnection.</p> */
    public Jdbc4Blob(KBConnection a_connection, Oid a_oid) throws SQLException {
        super(a_connection, a_oid);
    }

    /**
     * The isDBLink flag is passed through unchanged to the base class.
     */
    public Jdbc4Blob(KBConnection a_connection, Oid a_oid, boolean isDBLink) throws SQLException {
        super(a_connection, a_oid, isDBLink);
    }
}
