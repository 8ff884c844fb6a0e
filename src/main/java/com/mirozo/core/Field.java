package com.mirozo.core;

import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * One column of a row description: its name, type oid, length and modifier, and where the server
 * reports it, the table and column it comes from. The type names are resolved through the
 * connection's type cache.
 */
public class Field
{
    private BaseConnection conn;
    private String name;
    private Oid oid;
    private int length;
    private int mod;
    /**
     * Defaults for a column with no reported origin: table oid 0, column 0, text format, not
     * flagged as from a link.
     */
    private Oid tableOid = new Oid(0);
    private int colNum = 0;
    private int format = 0;
    private int notNull = 0;
    private boolean isDBLink = false;
    private String tableName = "";
    private int autoIncrement = 0;

    public Field(BaseConnection conn, String name, Oid oid, int length, int mod)
    {
        this.conn = conn;
        this.name = name;
        this.oid = oid;
        this.length = length;
        this.mod = mod;
    }

    public Field(BaseConnection conn, String name, Oid oid, int length)
    {
        this(conn, name, oid, length, 0);
    }

    /**
     * The form that also carries the origin table and column, the format, the nullability and the
     * link flag.
     */
    public Field(Oid tableOid, int colNum, BaseConnection conn, String name, Oid oid, int length,
            int mod, int format, int notNull, boolean isDBLink)
    {
        this(conn, name, oid, length, mod);
        this.tableOid = tableOid;
        this.colNum = colNum;
        this.format = format;
        this.notNull = notNull;
        this.isDBLink = isDBLink;
    }

    /**
     * Tells whether values of the type travel in binary format: only bytea does, as its raw
     * bytes; every other type is sent as text.
     */
    public static boolean isBinary(Oid oid)
    {
        // Only the oid's integer value is compared, so any oid equal to KDB_BYTEA counts as
        // binary.
        return oid.getIntValue() == KBTypeInfo.KDB_BYTEA;
    }

    public BaseConnection getConn()
    {
        return conn;
    }

    public String getName()
    {
        return name;
    }

    public Oid getOID()
    {
        return oid;
    }

    public int getLength()
    {
        return length;
    }

    public int getMod()
    {
        return mod;
    }

    public Oid getTableOid()
    {
        return tableOid;
    }

    public int getColNum()
    {
        return colNum;
    }

    public int getFormat()
    {
        return format;
    }

    public int getIsNull()
    {
        return notNull;
    }

    public boolean getIsDBLink()
    {
        return isDBLink;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * Only the value 1 counts; any other non-zero value set through setAutoIncrement means no.
     */
    public boolean isAutoIncrement()
    {
        return autoIncrement == 1;
    }

    public void setAutoIncrement(int autoIncrement)
    {
        this.autoIncrement = autoIncrement;
    }

    /**
     * The type's name on the server, such as "int4" or "point".
     */
    public String getPGType() throws SQLException
    {
        // The connection is asked on every call; the field keeps no copy of the name.
        return conn.getPGType(oid);
    }

    /**
     * The java.sql.Types code of the type.
     */
    public int getSQLType() throws SQLException
    {
        return conn.getSQLType(oid);
    }
}
