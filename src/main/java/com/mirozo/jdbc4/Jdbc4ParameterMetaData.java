/*
 * Parameter metadata for the JDBC 4 interface. The constructors pass the count, the parameter
 * array and an optional placeholder map to the parent. This class adds the Java class name for
 * each parameter's SQL type and rejects the wrapper methods.
 */
package com.mirozo.jdbc4;

import com.mirozo.jdbc2.AbstractJdbc2Statement;
import com.mirozo.jdbc2.Parameter;
import com.mirozo.jdbc2.ParameterMetaData;
import com.mirozo.util.KSQLException;

import java.sql.SQLException;
import java.sql.Types;

public class Jdbc4ParameterMetaData extends ParameterMetaData implements java.sql.ParameterMetaData {
    /**
     * Translates param through getParIndex, then maps that parameter's java.sql.Types code to a
     * class name. A Types.NUMERIC parameter yields java.math.BigDecimal, any binary type yields
     * byte[], and unlisted codes such as Types.OTHER fall back to java.lang.Object. Only indexes
     * above the parameter count are rejected here.
     */
    public String getParameterClassName(int param) throws SQLException {
        if (param > getParameterCount()) {
            throw new KSQLException("kingbase.par.colIndex");
        }
        switch (parameters[getParIndex(param)].parSQLType) {
        case Types.BOOLEAN:
        case Types.BIT:
            return "java.lang.Boolean";
        case Types.INTEGER:
            return "java.lang.Integer";
        case Types.SMALLINT:
            return "java.lang.Short";
        case Types.REAL:
            return "java.lang.Float";
        case Types.DOUBLE:
            return "java.lang.Double";
        case Types.VARCHAR:
        case Types.CHAR:
        case Types.LONGVARCHAR:
            return "java.lang.String";
        case Types.NUMERIC:
            return "java.math.BigDecimal";
        case Types.DATE:
            return "java.sql.Date";
        case Types.TIME:
            return "java.sql.Time";
        case Types.TIMESTAMP:
            return "java.sql.Timestamp";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return "byte[]";
        case Types.TINYINT:
            return "java.lang.Byte";
        case Types.BIGINT:
            return "java.lang.Long";
       
        case Types.JAVA_OBJECT:
            return "java.lang.Object";
        case Types.STRUCT:
            return "java.sql.Struct";
        case Types.ARRAY:
            return "java.sql.Array";
        case Types.BLOB:
            return "java.sql.Blob";
        case Types.CLOB:
            return "java.sql.Clob";
        case Types.REF:
            return "java.sql.Ref";
        case Types.DATALINK:
            return "java.net.URL";
        
        default:
            return "java.lang.Object";
        }
    }

    /**
     * Always throws, so this object cannot be probed for wrapped interfaces; unwrap below behaves
     * the same.
     */
    public boolean isWrapperFor(Class iface) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public Object unwrap(Class iface) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
        
    }

    public Jdbc4ParameterMetaData(int paracount, AbstractJdbc2Statement stmt) throws SQLException {
        super(paracount, stmt);
    }

    public Jdbc4ParameterMetaData(int parcount, Parameter[] parameters, AbstractJdbc2Statement stmt) throws SQLException {
        super(parcount, parameters, stmt);
    }
    /**
     * Carries the placeholder map that Jdbc4PreparedStatement passes when metadata comes from the
     * server.
     */
    public Jdbc4ParameterMetaData(int parcount, Parameter[] parameters, AbstractJdbc4Statement statement, int[] map) {
        super(parcount, parameters, statement, map);
    }
}
