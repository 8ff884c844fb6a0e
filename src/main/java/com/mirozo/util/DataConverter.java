package com.mirozo.util;

import com.mirozo.core.Encoding;
import com.mirozo.core.Field;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Turns a bound parameter value into the bytes of a Bind message. A type that Field.isBinary
 * names, and the large object types, go in binary form; every other type goes as its text, which
 * the server reads with the type's input function.
 */
public class DataConverter
{
    /**
     * Returns null for a null value, which the Bind message sends as length -1.
     */
    public static byte[] convertObjectToBytes(Object value, int type, Encoding encoding) throws SQLException
    {
        if (value == null)
            return null;
        // BLOB and CLOB columns hold the OID of a large object, sent as the binary OID.
        if (type == KBTypeInfo.KDB_BLOB || type == KBTypeInfo.KDB_CLOB)
        {
            // A value that is not an Oid is sent as a 4-byte OID.
            int bytes = value instanceof Oid ? ((Oid) value).getOidBytes() : 4;
            long oid;
            try
            {
                // Other values are read as decimal text after trimming; text that is not a number
                // is an illegal parameter.
                oid = value instanceof Oid ? ((Oid) value).getLongValue() : Long.parseLong(value.toString().trim());
            }
            catch (NumberFormatException e)
            {
                throw new KSQLException("kingbase.stat.illegalpara");
            }
            byte[] buf = new byte[bytes];
            // The lowest byte goes last: 16385 in 4 bytes is 00 00 40 01. Bits above the byte
            // count are dropped.
            for (int i = bytes - 1; i >= 0; i--, oid >>>= 8)
                buf[i] = (byte) oid;
            return buf;
        }
        if (value instanceof byte[])
        {
            byte[] b = (byte[]) value;
            // Binary types and XML take the array as it is. Anything else goes as bytea text.
            if (Field.isBinary(new Oid(type)) || type == KBTypeInfo.KDB_XML)
                return b;
            // bytea in its text form: \x and two hex digits a byte
            return encoding.encode("\\x" + KBbytea.toSYSStringV4(b, Types.BINARY, KBbytea.WITHOUT_PREFIX_SUFFIX));
        }
        // The plain form avoids an exponent: 1E+3 is sent as 1000.
        if (value instanceof BigDecimal)
            return encoding.encode(((BigDecimal) value).toPlainString());
        return encoding.encode(value.toString());
    }
}
