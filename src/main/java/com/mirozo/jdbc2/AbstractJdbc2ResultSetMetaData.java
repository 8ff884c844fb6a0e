/*
 * Answers JDBC column-metadata questions for a result set from an array of Field descriptors,
 * where column n is fields[n-1] and the last numInternalKeys entries fall outside the reported
 * column count. Most answers come straight from each Field's SQL type code, database type name or
 * type modifier. Precision and scale are handed to KBTypeInfo together with the result set's
 * connection. Table name and auto-increment are filled in lazily: the first call that needs them
 * runs one catalog query covering every field and writes the results back into the Field objects,
 * after which a flag stops further queries. Index-taking methods mostly call checkIndex before
 * getField reads the array.
 */
package com.mirozo.jdbc2;

import com.mirozo.core.BaseConnection;
import com.mirozo.core.Field;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KSQLException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

/**
 * kingbase ResultSetMetaData：提供获取为ResultSet对象中的列提供装置.
 */
public abstract class AbstractJdbc2ResultSetMetaData {
    private static final int INTERVAL_DAY = 3;
    private static final int INTERVAL_HOUR = 10;
    private static final int INTERVAL_MINUTE = 11;
    private static final int INTERVAL_SECOND = 12;

    protected Vector rows;
    /**
     * Column descriptors in result order; the fetch step mutates these same objects, so later
     * reads through getField see the table name and auto-increment values it set.
     */
    protected Field fields[];
    /**
     * Set once the catalog lookup has succeeded, or when there was nothing to look up; it stays
     * false if the query throws, so a later call retries.
     */
    private boolean fieldInfoFetched;
    /**
     * Reassigned for each field during the fetch, so the lookup runs on the connection of the last
     * field.
     */
    private BaseConnection connection;  // taken from the fields when the metadata is fetched
    private int numInternalKeys; // number of invisible associated columns
    /**
     * Cast to AbstractJdbc2ResultSet in getPrecision and getScale, and asked for its statement's
     * connection in getColumnTypeName.
     */
    private ResultSet resultSet;

    /**
     * Keeps the given references as they are; no catalog work happens until metadata that needs it
     * is first requested.
     */
    public AbstractJdbc2ResultSetMetaData(Vector rows, Field[] fields, int numInternalKeys, ResultSet rs) {
        this.rows = rows;
        this.fields = fields;
        this.numInternalKeys = numInternalKeys;
        this.resultSet = rs;
        fieldInfoFetched = false;
    }

    /**
     * Maps the column's java.sql.Types code to a class name, such as NUMERIC to
     * java.math.BigDecimal; codes outside the switch fall through to the database type name test
     * below.
     */
    public String getColumnClassName(int column) throws SQLException {
        checkIndex(column);
        Field field = getField(column);
        int sql_type = field.getSQLType(); // 得到字段的sql类型
        // 数字时的处理
        switch (sql_type) {
            case Types.ARRAY:
                return "java.sql.Array";
            case Types.BIGINT:
                return "java.lang.Long";
            case Types.LONGVARBINARY:
            case Types.BINARY:
            case Types.VARBINARY:
                return "byte[]";
            case Types.BIT:
            case Types.BOOLEAN:
                return "java.lang.Boolean";
            case Types.BLOB:
                return "java.sql.Blob";
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                return "java.lang.String";
            case Types.CLOB:
                return "java.sql.Clob";
            case Types.DATE:
                return "java.sql.Date";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "java.math.BigDecimal";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "java.lang.Double";
            case Types.INTEGER:
                return "java.lang.Integer";
            case Types.REAL:
                return "java.lang.Float";
            case Types.REF:
                return "java.sql.Ref";
            case Types.SMALLINT:
                return "java.lang.Short";
            case Types.TIME:
                return "java.sql.Time";
            case Types.TIMESTAMP:
                return "java.sql.Timestamp";
            case Types.TINYINT:
                return "java.lang.Byte";
            case Types.STRUCT:
                return "java.sql.Struct";
            case Types.JAVA_OBJECT:
                return "java.lang.Object";
            case Types.DATALINK:
                return "java.net.URL";
        }

        // 其他类型按数据库类型名处理，unknown 类型视为字符串
        String type = field.getPGType();
        // Calling equalsIgnoreCase on the literal means a null type name gives false, so it
        // reaches java.lang.Object instead of throwing.
        if ("unknown".equalsIgnoreCase(type))
            return "java.lang.String";
        return "java.lang.Object";
    }

    public int getColumnCount() throws SQLException {
        // With 5 fields and 2 internal keys this reports 3; it is also the upper bound that
        // checkIndex enforces.
        return fields.length - numInternalKeys;
    }

    /**
     * Indicates whether the column is automatically numbered.
     * 如果 ResultSet 对象由 RDBMS 表生成，且指定列对应表中的关键字列，则增量更改此属性为true；否则为false。
     */
    public boolean isAutoIncrement(int column) throws SQLException {
        checkIndex(column);
        // The auto-increment flag is only written by the catalog lookup, so it must run before the
        // Field is read.
        fetchFieldMetaData();
        return getField(column).isAutoIncrement();
    }

    /**
     * Indicates whether a column's case matters.
     * 列名可区分返回true，不可区分返回false。
     */
    public boolean isCaseSensitive(int column) throws SQLException {
        checkIndex(column);
        int sql_type = getField(column).getSQLType();

        // Only these numeric and date/time codes report case-insensitive; every other code,
        // including BIGINT, DECIMAL and NUMERIC, reports true.
        switch (sql_type) {
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.TIMESTAMP:
            case Types.TIME:
            case Types.DATE:
            case Types.TINYINT:
                return false;
        }

        return true;
    }

    /**
     * 指示指定列是否可以在 where 子句中使用。
     */
    public boolean isSearchable(int column) throws SQLException {
        checkIndex(column);
        int sql_type = getField(column).getSQLType();

        // Every possible type can be put in a WHERE clause, as binary
        // strings can always be hex encoded.
        switch (sql_type) {
            case Types.OTHER:
            default:
                return true;
        }
    }

    /**
     * 如果列存放货币值，则指示此列中是否具有系统相关值返回true。
     */
    public boolean isCurrency(int column) throws SQLException {
        checkIndex(column);
        String type_name = getField(column).getPGType();

        // Matched on the database type name rather than the SQL type code, ignoring case, so MONEY
        // and Cash both count.
        return type_name.equalsIgnoreCase("cash") || type_name.equalsIgnoreCase("money");
    }

    /**
     * 确定该列中的值可否置为nullable。
     * ResultSetMetaData.columnNoNulls:不允许使用nullable值
     * ResultSetMetaData.columnNullable:允许使用nullable值
     */
    public int isNullable(int column) throws SQLException {
        checkIndex(column);

        // Only an isNull value of exactly 1 maps to columnNoNulls; 0 or any other value reports
        // columnNullable, and columnNullableUnknown is never returned.
        return getField(column).getIsNull() == 1 ? ResultSetMetaData.columnNoNulls : ResultSetMetaData.columnNullable;

    }

    /**
     * Indicates whether values in the column are signed numbers.
     * 如果该列中的值为带符号数，则指示它们，否则为false。
     */
    public boolean isSigned(int column) throws SQLException {
        checkIndex(column);
        int sql_type = getField(column).getSQLType();

        // Integer, floating and decimal codes return true; the date/time case is written out, but
        // the final return also gives false for every other code.
        switch (sql_type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return true;
            case Types.TIMESTAMP:
            case Types.DATE:
            case Types.TIME:
                return false;
        }

        return false;
    }

    /**
     * 返回当前列中的值的正常最大宽度（以字符为单位）
     */
    public int getColumnDisplaySize(int column) throws SQLException {
        checkIndex(column);

        Field f = getField(column);
        String type_name = f.getPGType();
        int kdbType = f.getSQLType();
        int typmod = f.getMod();

        // Fixed-width types are matched by database type name, in both the internal and SQL
        // spellings, and get constant widths; the chain is tested in order, so the first matching
        // name wins.
        if (type_name.equalsIgnoreCase("int2") || type_name.equalsIgnoreCase("SMALLINT"))
            return 6;   // len([+-]32767) == 6
        else if (type_name.equalsIgnoreCase("int4") || type_name.equalsIgnoreCase("oid") || type_name.equalsIgnoreCase("INTEGER") || type_name.equalsIgnoreCase("INT") || type_name.equalsIgnoreCase("XMIN"))
            return 11;  // -2147483648 to +2147483647 (actually len([+-]2147483647) = 11 )
        else if (type_name.equalsIgnoreCase("int8") || type_name.equalsIgnoreCase("BIGINT"))
            return 20;  // len([+-]9223372036854775808) = 20
        else if (type_name.equalsIgnoreCase("money"))
            return 12;
        else if (type_name.equalsIgnoreCase("float4") || type_name.equalsIgnoreCase("REAL"))
            return 11; // varies greatly; this should be "big enough" (scientific notation is variable length)
        else if (type_name.equalsIgnoreCase("float8") || type_name.equalsIgnoreCase("DOUBLE"))
            return 20;  // varies greatly; this should be "big enough"
        else if (type_name.equalsIgnoreCase("bool") || type_name.equalsIgnoreCase("BOOLEAN"))
            return 1;   // "t" or "f"
        else if (type_name.equalsIgnoreCase("date"))
            return 14;
        else if (type_name.equalsIgnoreCase("time"))
            return 8;
        else if (type_name.equalsIgnoreCase("timestamp"))
            return 22;
        else {
            // The modifier is reduced by 4 before either branch below reads it; a char modifier of
            // 24 yields 20. For numeric, a modifier of (6 << 16 | 2) + 4 becomes 393218, giving 6
            // digits + 1 sign + 2 scale = 9. Other names return the Field's length.
            typmod -= 4;

            if (type_name.equalsIgnoreCase("bpchar") || type_name.equalsIgnoreCase("varchar") || type_name.equalsIgnoreCase("CHAR") || type_name.equalsIgnoreCase("CTID"))
                // for char/varchar, precision is the desired number of chars.
                return typmod;
            else if (type_name.equalsIgnoreCase("numeric"))
                return ((typmod >> 16) & 0xFFFF)    // total # of digits (e.g. the (6) in numeric (6,2))
                       + 1                          // extra 1 for sign
                       + (typmod & 0xFFFF);         // scale
            else
                // we don't know how to calculate the display size for it,
                // or its unknown.  Let the caller know this.
                return f.getLength();

        }
    }

    /**
     * 获取在打印输出和显示中将使用的列的建议标题。
     */
    public String getColumnLabel(int column) throws SQLException {
        // The label is always the same as the column name.
        return getColumnName(column);
    }

    /**
     * Get the name of a column.
     * 获取指定列的名称
     */
    public String getColumnName(int column) throws SQLException {
        // The range check comes first, so an out-of-range index throws instead of reaching the
        // FIELD fallback; that fallback only applies when the array slot holds null.
        checkIndex(column);

        Field f = getField(column);
        if (f != null)
            return f.getName();

        return "FIELD" + column;
    }

    /**
     * Get the schema of a column. Always returns an empty String.
     * 获取指定列的表架构，直接返回空字符串
     */
    public String getSchemaName(int column) throws SQLException {
        // No range check runs, so even an invalid index returns the empty string.
        return "";
    }

    /**
     * Get the precision of a column.
     * 获取指定列的精度。
     */
    public int getPrecision(int column) throws SQLException {

        checkIndex(column);
        int sql_type = getField(column).getSQLType();
        int typeModifier = getField(column).getMod();
        // resultSet must be an AbstractJdbc2ResultSet or this cast throws ClassCastException; the
        // helper receives the type code, the modifier and the connection's varhdrsz value.
        HashMap map = KBTypeInfo.getTypeMetaData(sql_type, typeModifier, ((AbstractJdbc2ResultSet) resultSet).connection.getVarhdrsz());
        // The boxed map entry is unboxed, so an absent "precision" key would throw
        // NullPointerException.
        return (Integer) map.get("precision");
    }

    /**
     * Computes precision locally: char/varchar subtract 4 from the modifier, TIME/TIMESTAMP use
     * the modifier with negatives clamped to 0, fixed types return constants, and unlisted codes
     * give 0.
     */
    private int getPrecisionSV4(int column) throws SQLException {

        checkIndex(column);
        int sql_type = getField(column).getSQLType();
        int typeModifier = getField(column).getMod();

        switch (sql_type) {
            case Types.TINYINT:
                return 3;

            // for char/varchar, precision is the desired number of chars.
            case Types.CHAR:
            case Types.VARCHAR:
                return typeModifier - 4;
            case Types.CLOB:
                return Integer.MAX_VALUE;
            // datetime precision is the scale

            case Types.TIME:
                if (typeModifier < 0) {
                    return 0;
                } else {
                    return typeModifier;
                }
            case Types.TIMESTAMP:
                if (typeModifier < 0) {
                    return 0;
                } else {
                    return typeModifier;
                }
            // numeric precision is stored into the typmod

            case Types.DECIMAL:
            case Types.NUMERIC:
                // The precision sits in the high 16 bits: for NUMERIC(10,3) stored as (10 << 16 |
                // 3) + 4 = 655367, masking and shifting yields 10.
                return ((typeModifier) & 0xFFFF0000) >> 16;
            // these types are fixed width, make up a number

            case Types.DOUBLE:
                return 15;

            case Types.INTEGER:
                return 10;

            case Types.REAL:
                return 7;

            case Types.SMALLINT:
                return 5;

            case Types.BIGINT:
                return 19;

            case Types.LONGVARCHAR:
            case Types.VARBINARY:
                return 64 * 1000;

            case Types.OTHER:
                // Returns bits 8 to 15 of the modifier; 0x0A05 gives 10.
                return (typeModifier & 0xFF00) >> 8;

            case Types.BLOB:
                return Integer.MAX_VALUE; // huge byte array
        }

        return 0;
    }

    /**
     * Covers fewer codes than getPrecisionSV4; VARCHAR and any unlisted code give 0.
     */
    private int getPrecisionSV3(int column) throws SQLException {

        checkIndex(column);
        int sql_type = getField(column).getSQLType();

        switch (sql_type) {
            case Types.VARCHAR:
                return 0;

            case Types.NUMERIC: {
                Field f = getField(column);
                // Without this test, a modifier of -1 would mask to 0xFFFF0000, and the signed
                // shift would return -1; an unmodified NUMERIC reports 38 instead.
                if (f != null && f.getMod() == -1) {
                    return 38;
                }
                if (f != null) {
                    return (((f).getMod()) & 0xFFFF0000) >> 16;
                } else return 0;
            }

            case Types.DOUBLE:
                return 16;

            case Types.FLOAT:
                return 16;

            case Types.INTEGER:
                return 10;

            case Types.REAL:
                return 8;

            case Types.SMALLINT:
                return 5;
        }

        return 0;
    }

    /**
     * 获取指定列的小数点右边的位数。
     */
    public int getScale(int column) throws SQLException {

        checkIndex(column);
        int sql_type = getField(column).getSQLType();
        int typeModifier = getField(column).getMod();
        // Same lookup as getPrecision, reading the "scale" entry of the returned map.
        HashMap map = KBTypeInfo.getTypeMetaData(sql_type, typeModifier, ((AbstractJdbc2ResultSet) resultSet).connection.getVarhdrsz());
        return (Integer) map.get("scale");
    }

    private int getScaleSV4(int column) throws SQLException {

        checkIndex(column);
        int sql_type = getField(column).getSQLType();
        int typeModifier = getField(column).getMod();

        switch (sql_type) {
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Subtracts 4 before masking the low 16 bits: a modifier of (6 << 16 | 2) + 4
                // gives 2.
                return ((typeModifier - 4) & 0x0000FFFF);

            case Types.OTHER:
                // For OTHER, the low byte is the scale only when the upper 16 bits equal one of
                // these two values; any other OTHER modifier falls through to 0.
                if (((typeModifier & 0xFFFF0000) >> 16) == 4096 || ((typeModifier & 0xFFFF0000) >> 16) == 7176) {
                    return typeModifier & 0xFF;
                }
                break;
        }
        return 0;
    }

    /**
     * NUMERIC without a modifier reports 8; DOUBLE and FLOAT report 16, REAL 8, and every other
     * code 0.
     */
    private int getScaleSV3(int column) throws SQLException {

        checkIndex(column);
        int sql_type = getField(column).getSQLType();

        switch (sql_type) {
            case Types.VARCHAR:
                return 0;

            case Types.NUMERIC: {
                Field f = getField(column);
                if (f != null && f.getMod() == -1) {
                    return 8;
                }
                if (f != null) {
                    // Masks before subtracting 4, the reverse of getScaleSV4; for (6 << 16 | 2) +
                    // 4 both orders give 2.
                    return ((f).getMod() & 0x0000FFFF) - 4;
                } else return 0;
            }

            case Types.DOUBLE:
                return 16;

            case Types.FLOAT:
                return 16;

            case Types.INTEGER:
                return 0;

            case Types.REAL:
                return 8;

            case Types.SMALLINT:
                return 0;
        }

        return 0;
    }

    /**
     * 获取包含列的表名称。
     */
    public String getTableName(int column) throws SQLException {
        // Same value as getBaseTableName, so it also triggers the lazy catalog lookup.
        return getBaseTableName(column);
    }

    /**
     * 获取所选列导入表中名称
     */
    public String getBaseTableName(int column) throws SQLException {
        // Only the array bounds limit the index here, so internal-key columns are reachable; if
        // the lookup found no row for a field, the table name it already held is returned.
        fetchFieldMetaData();
        Field field = getField(column);
        return field.getTableName();
    }

    /**
     * This can be called lazily
     */
    private void fetchFieldMetaData() throws SQLException {
        // Keeps the catalog query to at most one successful run per metadata object.
        if (fieldInfoFetched)
            return;

        // 在此我们假设同一ResultSet中的所有字段都出现在结果集的第一行中的同一连接上。
        // 这意味着ResultSet中的所有字段的关联元数据相同。 这是一个有一定局限性的假设，应该以更健壮的实现来实现。
        // 构造查询以按字段从fieldSource中获取信息。
        StringBuilder sql = new StringBuilder(
                "SELECT c.oid, a.attnum, a.attname, a.attseqoid, c.relname, n.nspname, " +
                        "a.attnotnull OR (t.typtype = 'd' AND t.typnotnull), " +
                        "sys_catalog.sys_get_expr(d.adbin, d.adrelid) LIKE '%nextval(%' " +
                        "FROM sys_catalog.sys_class c " +
                        "JOIN sys_catalog.sys_namespace n ON (c.relnamespace = n.oid) " +
                        "JOIN sys_catalog.sys_attribute a ON (c.oid = a.attrelid) " +
                        "JOIN sys_catalog.sys_type t ON (a.atttypid = t.oid) " +
                        "LEFT JOIN sys_catalog.sys_attrdef d ON (d.adrelid = a.attrelid AND d.adnum = a.attnum) " +
                        "JOIN (");

        // 用 UNION ALL 拼接的 SELECT 构建虚拟表，每个字段一行（表oid，列号）。
        boolean hasSourceInfo = false;
        // Builds one derived-table row per field: the first SELECT names its columns oid and
        // attnum, and later ones are joined by UNION ALL and take those names from the first.
        for (Field field : fields) {
            connection = field.getConn();
            if (hasSourceInfo)
                sql.append(" UNION ALL ");
            sql.append("SELECT ").append(field.getTableOid());
            if (!hasSourceInfo)
                sql.append(" AS oid ");
            sql.append(", ").append(field.getColNum());
            if (!hasSourceInfo)
                sql.append(" AS attnum");
            if (!hasSourceInfo)
                hasSourceInfo = true;
        }
        // Joining on both oid and attribute number returns only catalog columns that match a
        // field's source table and column.
        sql.append(") vals ON (c.oid = vals.oid AND a.attnum = vals.attnum) ");

        // No fields to look up: there is nothing to fetch.
        if (!hasSourceInfo) {
            // Marking the lookup done lets later calls skip even building the SQL when the fields
            // array is empty.
            fieldInfoFetched = true;
            return;
        }

        // Fields from other connections are still matched against results from this one
        // connection.
        Statement stmt = connection.createStatement();
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(sql.toString());
            // Each row is written back to every field with its table oid and column number; a
            // field with no table has no row.
            while (rs.next()) {
                String tableName = rs.getString(5);

                // Auto-increment is taken from column 4, a.attseqoid, being greater than 0.
                int isAutoIncrement = (rs.getLong(4) > 0) ? 1 : 0;
                // Every field is compared with each row, so duplicate (oid, column) pairs, such as
                // one column selected twice, all receive the values; the cost is rows times
                // fields.
                for (int num = 0; num < fields.length; num++) {
                    if (fields[num].getTableOid().getLongValue() == rs.getLong(1)
                            && fields[num].getColNum() == rs.getInt(2)) {
                        fields[num].setTableName(tableName);
                        fields[num].setAutoIncrement(isAutoIncrement);
                    }
                }
            }
            // Set only after all rows are applied; if the query throws, the flag stays false, and
            // the next call rebuilds and reruns the query.
            fieldInfoFetched = true;
        } finally {
            // closing the statement ends a cursor its query was read through
            stmt.close();
        }
    }

    /**
     * Get the designated column's table's catalog. Returns an empty String.
     * 
     * 获取表的目录名称
     */
    public String getCatalogName(int column) throws SQLException {
        // No range check runs, so any index returns the empty string.
        return "";
    }

    /**
     * Get the designated column's SQL Type.
     * 返回指定列的类型
     */
    public int getColumnType(int column) throws SQLException {
        checkIndex(column);
        return getField(column).getSQLType();
    }

    /**
     * Get the designated column's kingbase ResultSet Type.
     * 返回指定列在kingbase中的类型名称。
     */
    public String getColumnTypeName(int column) throws SQLException {
        checkIndex(column);
        // The name is built from the type OID, the modifier, the statement's connection and the
        // Field's type name; this relies on the result set having a statement.
        return KBTypeInfo.getDatabaseTypeName(
                getField(column).getOID(),
                getField(column).getMod(),
                resultSet.getStatement().getConnection(),
                getField(column).getPGType());
    }

    /**
     * 指示指定列是否为一个明确的只读值
     */
    public boolean isReadOnly(int column) throws SQLException {
        checkIndex(column);
        // Every valid column reports not read-only, so isWritable is true for it while
        // isDefinitelyWritable stays false.
        return false;
    }

    /**
     * 指示是否可以对指定列进行写入
     */
    public boolean isWritable(int column) throws SQLException {
        return !isReadOnly(column);
    }

    /**
     * 指示在指定列中进行写入是否绝对成功
     */
    public boolean isDefinitelyWritable(int column) throws SQLException {
        checkIndex(column);
        return false;
    }

    /**
     * Callers that need the range error must call checkIndex first; without it, index 0 or one
     * past the array throws ArrayIndexOutOfBoundsException.
     */
    protected Field getField(int columnIndex) throws SQLException {
        // 从1开始， 数组从0开始
        return fields[columnIndex - 1];
    }

    // 用于检查此ResultSetMetaData上方法的列索引的辅助函数，这些方法需要特定的列索引;
    protected void checkIndex(int col) throws SQLException {
        // The bound is getColumnCount, so the trailing internal-key fields are rejected even
        // though they exist: with 4 fields and 1 key, index 4 throws.
        if (col < 1 || col > getColumnCount()) {
            throw new KSQLException("kingbase.res.colrange");
        }
    }

    /**
     * Like getColumnName, but with no range check and a lowercase "field" prefix in the fallback.
     */
    private String getFieldName(int column) throws SQLException {
        Field f = getField(column);
        if (f != null)
            return f.getName();
        return "field" + column;
    }


}
