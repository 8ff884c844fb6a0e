/*
 * JDBC 4 result-set metadata. Column information comes from the parent, built over the rows, the
 * fields and the internal key count. The JDBC 4.0 wrapper methods are rejected.
 */
package com.mirozo.jdbc4;

import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2ResultSetMetaData;
import com.mirozo.util.KSQLException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

public class Jdbc4ResultSetMetaData extends AbstractJdbc2ResultSetMetaData implements ResultSetMetaData {
    /**
     * Jdbc4ResultSet.getMetaData passes its own rows, fields, internal key count and itself here.
     */
    public Jdbc4ResultSetMetaData(Vector rows, Field[] fields, int numInternalKeys, ResultSet rs) {
        super(rows, fields, numInternalKeys, rs);
    }


    //--------------------------JDBC 4.0-----------------------------

    /**
     * 不支持，总是抛出 SQLException。
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {

        throw new KSQLException("kingbase.unimplemented");
 
    }

    /**
     * 不支持，总是抛出 SQLException。
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {

        throw new KSQLException("kingbase.unimplemented");
 
    }
}
