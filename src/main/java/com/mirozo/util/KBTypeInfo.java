package com.mirozo.util;

import com.mirozo.jdbc2.AbstractJdbc2Connection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

public class KBTypeInfo {

    private int TYPE_OID;
    private String TYPE_NAME;
    private int DATA_TYPE;
    private int COLUMN_SIZE;
    private String LITERAL_PREFIX;
    private String LITERAL_SUFFIX;
    private String CREATE_PARAMS;
    private int NULLABLE;
    private boolean CASE_SENSITIVE;
    private int SEARCHABLE;
    private boolean UNSIGNED_ATTRIBUTE;
    private boolean FIXED_PREC_SCALE;
    private boolean AUTO_INCREMENT;
    private String LOCAL_TYPE_NAME;
    private int MINIMUM_SCALE;
    private int MAXIMUM_SCALE;
    private int SQL_DATA_TYPE;
    private int SQL_DATATIME_SUB;
    private int NUM_PREC_RADIX;

    // For interval type, which type oid=1186
    private static final int intervalOID = 1186;
    /**
     * Filled once in the static initializer below and never reassigned afterwards.
     */
    private static KBTypeInfo[] allTypeInfo = null;

    // the type modifier of sub-type about interval type
    private static final int INTERVAL_DAY = 3;
    private static final int INTERVAL_HOUR = 10;
    private static final int INTERVAL_MINUTE = 11;
    private static final int INTERVAL_SECOND = 12;
    /**
     * Integer.MAX_VALUE, used as both the column size and the length for the BLOB, CLOB and XML
     * rows.
     */
    public static final int LOB_LENGTH = 2147483647;

    public static final int BOOLEAN = 16;
    public static final int DATALINK = 70;
    public static final int SQLXML = 2009;

    // ---for sys_type----
    public static final int TSVECTOR = 3614;
    public static final int TSQUERY = 3615;

    // ---for KDatabaseMetaData table----
    public static final int KDB_BOOLEAN = 16;
    public static final int KDB_BYTEA = 17;
    public static final int KDB_NAME = 19;
    public static final int KDB_BIGINT = 20;
    public static final int KDB_SMALLINT = 21;
    public static final int KDB_INTEGER = 23;
    public static final int KDB_TEXT = 25;
    public static final int KDB_BLOB = 90;
    public static final int KDB_CLOB = 91;
    public static final int KDB_XML = 142;
    public static final int KDB_REAL = 700;
    public static final int KDB_DOUBLE = 701;
    /**
     * This is the same OID as KDB_DOUBLE, so the two constants cannot be told apart in a switch.
     */
    public static final int KDB_FLOAT = 701;
    public static final int KDB_CHAR = 1042;
    public static final int KDB_VARCHAR = 1043;
    public static final int KDB_DATE = 1082;
    public static final int KDB_TIME = 1083;
    public static final int KDB_TIMESTAMP = 1114;
    public static final int KDB_DATETIME = 9096;
    public static final int KDB_BINARY = 31;
    public static final int KDB_TIMESTAMP_WITH_TIME_ZONE = 1184;
    public static final int KDB_INTERVAL = 1186;
    public static final int KDB_TIME_WITH_TIME_ZONE = 1266;
    public static final int KDB_BIT = 1560;
    public static final int KDB_BIT_VARYING = 1562;
    public static final int KDB_NUMERIC = 1700;
    /**
     * This is the same OID as KDB_NUMERIC. The NUMERIC and DECIMAL rows differ only by their
     * DATA_TYPE.
     */
    public static final int KDB_DECIMAL = 1700;
    public static final int KDB_TINYINT = 8098;
    public static final int KDB_TSVECTOR = 3614;
    public static final int KDB_TSQUERY = 3615;

    /**
     * Despite the name, this is also used as the default radix of 10 in getTypeMetaData.
     */
    private static final int DEFAULT_PRECISION_OF_NUMERIC = 10;
    public static final int KDB_OID = 26;
    public static final int KDB_XID = 28;
    public static final int KDB_VOID = 2278;

    public static final int CURSOR = -10;

    /**
     * Returns the shared static array itself, not a copy. Any change a caller makes to an element,
     * for example through setLiteralPrefix, is seen by every later lookup.
     */
    public static KBTypeInfo[] getAllTypeInfo() {
        return allTypeInfo;

    }

    static {
        // Fixed table of type rows. The indexes are referenced by literal number in
        // getTypeMetaData and getTypeInfoIndex, so a row must not be moved or inserted without
        // updating both methods. The array length must match the highest index plus one.
        allTypeInfo = new KBTypeInfo[41];
        // The type "0 BOOLEAN"
        allTypeInfo[0] = new KBTypeInfo(KDB_BOOLEAN, // TYPE_OID
                "BOOLEAN", // TYPE_NAME
                Types.BOOLEAN, // DATA_TYPE(java.sql.Types)
                1, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "BOOLEAN", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX

        // The type "1 BYTEA"
        allTypeInfo[1] = new KBTypeInfo(KDB_BYTEA, // TYPE_OID
                "BYTEA", // TYPE_NAME
                Types.VARBINARY, // DATA_TYPE(java.sql.Types)
                65536, // COLUMN_SIZE
                "X'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "BYTEA", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2);// NUM_PREC_RADIX

        // The type "2 BIGINT"
        allTypeInfo[2] = new KBTypeInfo(KDB_BIGINT, // TYPE_OID
                "BIGINT", // TYPE_NAME
                Types.BIGINT, // DATA_TYPE(java.sql.Types)
                19, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                true, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "BIGINT", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX

        // The type "3 SMALLINT"
        allTypeInfo[3] = new KBTypeInfo(KDB_SMALLINT, // TYPE_OID
                "SMALLINT", // TYPE_NAME
                Types.SMALLINT, // DATA_TYPE(java.sql.Types)
                5, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                true, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "SMALLINT", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX

        // The type "4 INTEGER"
        allTypeInfo[4] = new KBTypeInfo(KDB_INTEGER, // TYPE_OID
                "INTEGER", // TYPE_NAME
                Types.INTEGER, // DATA_TYPE(java.sql.Types)
                10, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                true, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "INTEGER", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX

        // The type "5 TEXT"
        allTypeInfo[5] = new KBTypeInfo(KDB_TEXT, // TYPE_OID
                "TEXT", // TYPE_NAME
                Types.VARCHAR, // DATA_TYPE(java.sql.Types)
                65536, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                3, // SEARCHABLE(DatabaseMetaData.typeSearchable)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "TEXT", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2);// NUM_PREC_RADIX

        // The type "6 hex blob"
        allTypeInfo[6] = new KBTypeInfo(KDB_BLOB, // TYPE_OID
                "BLOB", // TYPE_NAME
                Types.BLOB, // DATA_TYPE(java.sql.Types)
                LOB_LENGTH, // COLUMN_SIZE
                "X'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                0, // SEARCHABLE(DatabaseMetaData.typePredNone)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "BLOB", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2);// NUM_PREC_RADIX

        // The type "7 hex clob"
        allTypeInfo[7] = new KBTypeInfo(KDB_CLOB, // TYPE_OID
                "CLOB", // TYPE_NAME
                Types.CLOB, // DATA_TYPE(java.sql.Types)
                LOB_LENGTH, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                0, // SEARCHABLE(DatabaseMetaData.typePredNone)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "CLOB", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2);// NUM_PREC_RADIX

        // The type "8 REAL"
        allTypeInfo[8] = new KBTypeInfo(KDB_REAL, // TYPE_OID
                "REAL", // TYPE_NAME
                Types.REAL, // DATA_TYPE(java.sql.Types)
                24, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                true, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "REAL", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2);// NUM_PREC_RADIX

        // The type "9 DOUBLE"
        allTypeInfo[9] = new KBTypeInfo(KDB_DOUBLE, // TYPE_OID
                "DOUBLE", // TYPE_NAME
                Types.DOUBLE, // DATA_TYPE(java.sql.Types)
                53, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                true, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "DOUBLE", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2);// NUM_PREC_RADIX

        // The type "10 CHAR"
        allTypeInfo[10] = new KBTypeInfo(KDB_CHAR, // TYPE_OID
                "CHAR", // TYPE_NAME
                Types.CHAR, // DATA_TYPE(java.sql.Types)
                8000, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "length", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                true, // CASE_SENSITIVE
                3, // SEARCHABLE(DatabaseMetaData.typeSearchable)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "CHAR", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2);// NUM_PREC_RADIX

        // The type "11 VARCHAR"
        allTypeInfo[11] = new KBTypeInfo(KDB_VARCHAR, // TYPE_OID
                "VARCHAR", // TYPE_NAME
                Types.VARCHAR, // DATA_TYPE(java.sql.Types)
                8000, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "max length", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                true, // CASE_SENSITIVE
                3, // SEARCHABLE(DatabaseMetaData.typeSearchable)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "VARCHAR", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2);// NUM_PREC_RADIX

        // The type "12 DATE"
        allTypeInfo[12] = new KBTypeInfo(KDB_DATE, // TYPE_OID
                "DATE", // TYPE_NAME
                Types.DATE, // DATA_TYPE(java.sql.Types)
                10, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "DATE", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX

        // The type "13 TIME"
        allTypeInfo[13] = new KBTypeInfo(KDB_TIME, // TYPE_OID
                "TIME", // TYPE_NAME
                Types.TIME, // DATA_TYPE(java.sql.Types)
                15, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "TIME", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                6, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX

        // The type "14 TIMESTAMP"
        allTypeInfo[14] = new KBTypeInfo(KDB_TIMESTAMP, // TYPE_OID
                "TIMESTAMP", // TYPE_NAME
                Types.TIMESTAMP, // DATA_TYPE(java.sql.Types)
                26, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "TIMESTAMP", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                6, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX

        // The type "15 TIMESTAMP WITH TIME ZONE"
        allTypeInfo[15] = new KBTypeInfo(KDB_TIMESTAMP_WITH_TIME_ZONE, // TYPE_OID
                "TIMESTAMP WITH TIME ZONE", // TYPE_NAME
                Types.TIMESTAMP, // DATA_TYPE(java.sql.Types)
                26, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "TIMESTAMP WITH TIME ZONE", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                6, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX
        // The type "16 INTERVAL YEAR"
        allTypeInfo[16] = new KBTypeInfo(KDB_INTERVAL, // TYPE_OID
                "INTERVAL YEAR", // TYPE_NAME
                Types.OTHER, // DATA_TYPE
                9, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "INTERVAL YEAR", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX
        // The type "17 INTERVAL MONTH"
        allTypeInfo[17] = new KBTypeInfo(KDB_INTERVAL, // TYPE_OID
                "INTERVAL MONTH", // TYPE_NAME
                Types.OTHER, // DATA_TYPE
                9, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "INTERVAL MONTH", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX
        // The type "18 INTERVAL DAY"
        allTypeInfo[18] = new KBTypeInfo(KDB_INTERVAL, // TYPE_OID
                "INTERVAL DAY", // TYPE_NAME
                Types.OTHER, // DATA_TYPE
                9, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "INTERVAL DAY", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX
        // The type "19 INTERVAL HOUR"
        allTypeInfo[19] = new KBTypeInfo(KDB_INTERVAL, // TYPE_OID
                "INTERVAL HOUR", // TYPE_NAME
                Types.OTHER, // DATA_TYPE
                9, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "INTERVAL HOUR", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX
        // The type "20 INTERVAL MINUTE"
        allTypeInfo[20] = new KBTypeInfo(KDB_INTERVAL, // TYPE_OID
                "INTERVAL MINUTE", // TYPE_NAME
                Types.OTHER, // DATA_TYPE
                9, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "INTERVAL MINUTE", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX
        // The type "21 INTERVAL SECOND"
        allTypeInfo[21] = new KBTypeInfo(KDB_INTERVAL, // TYPE_OID
                "INTERVAL SECOND", // TYPE_NAME
                Types.OTHER, // DATA_TYPE
                9, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision,scale", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "INTERVAL SECOND", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                6, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX
        // The type "22 INTERVAL YEAR TO MONTH"
        allTypeInfo[22] = new KBTypeInfo(KDB_INTERVAL, // TYPE_OID
                "INTERVAL YEAR TO MONTH", // TYPE_NAME
                Types.OTHER, // DATA_TYPE
                9, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "INTERVAL YEAR TO MONTH", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX
        // The type "23 INTERVAL DAY TO SECOND"
        allTypeInfo[23] = new KBTypeInfo(KDB_INTERVAL, // TYPE_OID
                "INTERVAL DAY TO SECOND", // TYPE_NAME
                Types.OTHER, // DATA_TYPE
                9, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision,scale", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "INTERVAL DAY TO SECOND", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                6, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX

        // The type "24 TIME WITH TIME ZONE"
        allTypeInfo[24] = new KBTypeInfo(KDB_TIME_WITH_TIME_ZONE, // TYPE_OID
                "TIME WITH TIME ZONE", // TYPE_NAME
                Types.TIME, // DATA_TYPE(java.sql.Types)
                15, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "TIME WITH TIME ZONE", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                6, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX

        // The type "25 BIT"
        allTypeInfo[25] = new KBTypeInfo(KDB_BIT, // TYPE_OID
                "BIT", // TYPE_NAME
                Types.BIT, // DATA_TYPE
                64000, // COLUMN_SIZE
                "B'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "length", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "BIT", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2); // NUM_PREC_RADIX

        // The type "26 BIT VARYING"
        allTypeInfo[26] = new KBTypeInfo(KDB_BIT_VARYING, // TYPE_OID
                "BIT VARYING", // TYPE_NAME
                Types.BIT, // DATA_TYPE
                64000, // COLUMN_SIZE
                "B'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "max length", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "BIT VARYING", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2); // NUM_PREC_RADIX

        // The type "27 NUMERIC"
        allTypeInfo[27] = new KBTypeInfo(KDB_NUMERIC, // TYPE_OID
                "NUMERIC", // TYPE_NAME
                Types.NUMERIC, // DATA_TYPE
                38, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                "precision,scale", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "NUMERIC", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                38, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10); // NUM_PREC_RADIX

        // The type "28 TINYINT"
        allTypeInfo[28] = new KBTypeInfo(KDB_TINYINT, // TYPE_OID
                "TINYINT", // TYPE_NAME
                Types.TINYINT, // DATA_TYPE
                3, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "TINYINT", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10); // NUM_PREC_RADIX

        // The type "29 FLOAT"
        allTypeInfo[29] = new KBTypeInfo(KDB_FLOAT, // TYPE_OID
                "FLOAT", // TYPE_NAME
                Types.FLOAT, // DATA_TYPE
                53, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                true, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "FLOAT", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                53, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2); // NUM_PREC_RADIX

        // The type "30 DECIMAL"

        allTypeInfo[30] = new KBTypeInfo(KDB_DECIMAL, // TYPE_OID
                "DECIMAL", // TYPE_NAME
                Types.DECIMAL, // DATA_TYPE
                38, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                "precision,scale", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "DECIMAL", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                38, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10); // NUM_PREC_RADIX

        // The type "31 TINYINT IDENTITY"

        allTypeInfo[31] = new KBTypeInfo(KDB_TINYINT, // TYPE_OID
                "TINYINT IDENTITY", // TYPE_NAME
                Types.TINYINT, // DATA_TYPE
                3, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                true, // AUTO_INCREMENT
                "TINYINT IDENTITY", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10); // NUM_PREC_RADIX

        // The type "32 SMALLINT IDENTITY"

        allTypeInfo[32] = new KBTypeInfo(KDB_SMALLINT, // TYPE_OID
                "SMALLINT IDENTITY", // TYPE_NAME
                Types.SMALLINT, // DATA_TYPE
                5, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                true, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                true, // AUTO_INCREMENT
                "SMALLINT IDENTITY", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10); // NUM_PREC_RADIX

        // The type "33 INTEGER IDENTITY"

        allTypeInfo[33] = new KBTypeInfo(KDB_INTEGER, // TYPE_OID
                "INTEGER IDENTITY", // TYPE_NAME
                Types.INTEGER, // DATA_TYPE
                10, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                true, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                true, // AUTO_INCREMENT
                "INTEGER IDENTITY", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10); // NUM_PREC_RADIX

        // The type "34 BIGINT IDENTITY"

        allTypeInfo[34] = new KBTypeInfo(KDB_BIGINT, // TYPE_OID
                "BIGINT IDENTITY", // TYPE_NAME
                Types.BIGINT, // DATA_TYPE
                19, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                true, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                true, // AUTO_INCREMENT
                "BIGINT IDENTITY", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10); // NUM_PREC_RADIX

        // The type "35 XML"
        allTypeInfo[35] = new KBTypeInfo(KBTypeInfo.KDB_XML, // TYPE_OID
                "XML", // TYPE_NAME
                KBTypeInfo.SQLXML, // DATA_TYPE(java.sql.Types)
                KBTypeInfo.LOB_LENGTH, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                0, // SEARCHABLE(DatabaseMetaData.typePredNone)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "XML", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2);// NUM_PREC_RADIX

        // ---for KDatabaseMetaData searchString----
        // The type "36 TSVECTOR"
        allTypeInfo[36] = new KBTypeInfo(TSVECTOR, // TYPE_OID
                "TSVECTOR", // TYPE_NAME
                TSVECTOR, // DATA_TYPE
                1048576, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                1, // SEARCHABLE(DatabaseMetaData.typePredChar)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "TSVECTOR", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2); // NUM_PREC_RADIX

        // The type "37 TSQUERY"
        allTypeInfo[37] = new KBTypeInfo(TSQUERY, // TYPE_OID
                "TSQUERY", // TYPE_NAME
                TSQUERY, // DATA_TYPE
                1048576, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                1, // SEARCHABLE(DatabaseMetaData.typePredChar)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "TSQUERY", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2); // NUM_PREC_RADIX

        // The type "38 "NUMERIC""

        allTypeInfo[38] = new KBTypeInfo(1700, // TYPE_OID
                "\"NUMERIC\"", // TYPE_NAME
                Types.NUMERIC, // DATA_TYPE
                38, // COLUMN_SIZE
                null, // LITERAL_PREFIX
                null, // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "NUMERIC", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                38, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10); // NUM_PREC_RADIX

        // The type "39 DATETIME"
        allTypeInfo[39] = new KBTypeInfo(KDB_DATETIME, // TYPE_OID
                "DATETIME", // TYPE_NAME
                Types.TIMESTAMP, // DATA_TYPE
                26, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                null, // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "TIMESTAMP", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                6, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                10);// NUM_PREC_RADIX

        // The type "40 BINARY"
        allTypeInfo[40] = new KBTypeInfo(KDB_BINARY, // TYPE_OID
                "BINARY", // TYPE_NAME
                Types.BINARY, // DATA_TYPE(java.sql.Types)
                65536, // COLUMN_SIZE
                "'", // LITERAL_PREFIX
                "'", // LITERAL_SUFFIX
                "precision", // CREATE_PARAMS
                1, // NULLABLE(DatabaseMetaData.typeNullable)
                false, // CASE_SENSITIVE
                2, // SEARCHABLE(DatabaseMetaData.typePredBasic)
                false, // UNSIGNED_ATTRIBUTE
                false, // FIXED_PREC_SCALE
                false, // AUTO_INCREMENT
                "BINARY", // LOCAL_TYPE_NAME
                0, // MINIMUM_SCALE
                0, // MAXIMUM_SCALE
                -1, // SQL_DATA_TYPE
                -1, // SQL_DATATIME_SUB
                2);// NUM_PREC_RADIX

    }

    /**
     * Maps a type OID and modifier to the name reported for a column, using the static table for
     * most types and the server for interval ranges. con must be an AbstractJdbc2Connection
     * whenever the OID is the interval OID, because of the cast below.
     */
    public static String getDatabaseTypeName(Oid oid, int mod, Connection con, String originalType)
            throws SQLException {
        String typeName = null;

        // compareTo on Oid is used as a boolean equality test here. Non-interval OIDs are looked
        // up in the table, and the first row with a matching OID supplies the name.
        if(!oid.compareTo(intervalOID)) {
            // Because the search stops at the first match, shared OIDs resolve to the earliest
            // row. For example, 701 gives "DOUBLE" rather than "FLOAT", and 1700 gives "NUMERIC"
            // rather than "DECIMAL".
            for(int i = 0; i < allTypeInfo.length; i++) {
                if(oid.compareTo(allTypeInfo[i].TYPE_OID)) {
                    typeName = allTypeInfo[i].TYPE_NAME;
                    break;
                }
            }
        } else if(((AbstractJdbc2Connection) con).getDatabaseVersion() >= 40100) {
            // A modifier of zero or less means no range qualifier, so the plain name is used and
            // no query is sent.
            if(mod <= 0) {
                typeName = "INTERVAL";
            } else {
                // For a positive modifier, a query asks the server for the range text, which is
                // then appended to "INTERVAL ". This opens a statement on the caller's connection,
                // closed whether or not the query succeeds.
                Statement st = con.createStatement();
                try {
                    // The modifier is an int, so concatenating it into the SQL can only produce
                    // digits and an optional minus sign.
                    ResultSet rs = st.executeQuery("select sys_interval_type("
                            + mod + ")");
                    if(rs.next()) {
                        typeName = "INTERVAL " + rs.getString(1);
                    }
                    if(rs != null) {
                        rs.close();
                    }
                } finally {
                    st.close();
                }
            }
        }
        // If the table has no match, or the query returns no row, the name the caller passed in is
        // used.
        if(typeName == null) {
            typeName = originalType;
        }
        return typeName;
    }

    /**
     ** Constructor
     */
    public KBTypeInfo(int TYPE_OID, String TYPE_NAME, int DATA_TYPE, int COLUMN_SIZE, String LITERAL_PREFIX, String LITERAL_SUFFIX, String CREATE_PARAMS, int NULLABLE, boolean CASE_SENSITIVE, int SEARCHABLE, boolean UNSIGNED_ATTRIBUTE, boolean FIXED_PREC_SCALE, boolean AUTO_INCREMENT, String LOCAL_TYPE_NAME, int MINIMUM_SCALE, int MAXIMUM_SCALE, int SQL_DATA_TYPE, int SQL_DATATIME_SUB, int NUM_PREC_RADIX) {
        this.TYPE_OID = TYPE_OID;
        this.TYPE_NAME = TYPE_NAME;
        this.DATA_TYPE = DATA_TYPE;
        this.COLUMN_SIZE = COLUMN_SIZE;
        this.LITERAL_PREFIX = LITERAL_PREFIX;
        this.LITERAL_SUFFIX = LITERAL_SUFFIX;
        this.CREATE_PARAMS = CREATE_PARAMS;
        this.NULLABLE = NULLABLE;
        this.CASE_SENSITIVE = CASE_SENSITIVE;
        this.SEARCHABLE = SEARCHABLE;
        this.UNSIGNED_ATTRIBUTE = UNSIGNED_ATTRIBUTE;
        this.FIXED_PREC_SCALE = FIXED_PREC_SCALE;
        this.AUTO_INCREMENT = AUTO_INCREMENT;
        this.LOCAL_TYPE_NAME = LOCAL_TYPE_NAME;
        this.MINIMUM_SCALE = MINIMUM_SCALE;
        this.MAXIMUM_SCALE = MAXIMUM_SCALE;
        this.SQL_DATA_TYPE = SQL_DATA_TYPE;
        this.SQL_DATATIME_SUB = SQL_DATATIME_SUB;
        this.NUM_PREC_RADIX = NUM_PREC_RADIX;
    }

    /**
     ** Get method of private members
     */
    public int getTypeOid() {
        return TYPE_OID;
    }

    public String getTypeName() {
        return TYPE_NAME;
    }

    public int getDataType() {
        return DATA_TYPE;
    }

    /**
     * Returns COLUMN_SIZE, which getTypeMetaData uses as precision and, for some types, as length.
     */
    public int getPrecision() {
        return COLUMN_SIZE;
    }

    public String getLiteralPrefix() {
        return LITERAL_PREFIX;
    }

    public String getLiteralSuffix() {
        return LITERAL_SUFFIX;
    }

    public String getCreateParams() {
        return CREATE_PARAMS;
    }

    public int getNullable() {
        return NULLABLE;
    }

    public boolean getCaseSensitive() {
        return CASE_SENSITIVE;
    }

    public int getSearchable() {
        return SEARCHABLE;
    }

    public boolean getUnsignedAttribute() {
        return UNSIGNED_ATTRIBUTE;
    }

    public boolean getFixedPrecScale() {
        return FIXED_PREC_SCALE;
    }

    public boolean getAutoIncrement() {
        return AUTO_INCREMENT;
    }

    public String getLocalTypeName() {
        return LOCAL_TYPE_NAME;
    }

    public int getMinimumScale() {
        return MINIMUM_SCALE;
    }

    public int getMaximumScale() {
        return MAXIMUM_SCALE;
    }

    public int getSqlDataType() {
        return SQL_DATA_TYPE;
    }

    public int getSqlDatatimeSub() {
        return SQL_DATATIME_SUB;
    }

    public int getNumPrecRadix() {
        return NUM_PREC_RADIX;
    }

    /**
     ** Set method of private members
     */
    public void setLiteralPrefix(String literalPrefix) {
        // This changes a row that every caller shares through getAllTypeInfo.
        this.LITERAL_PREFIX = literalPrefix;
    }

    /**
     * Builds the precision, scale, length and radix values for a column of a given java.sql.Types
     * code. The result is a raw HashMap keyed "precision", "scale", "length" and "radix", each
     * holding an Integer. typeModifier is the server's type modifier, and varhdrsz is the header
     * size that is subtracted from length-style modifiers. Most branches read fixed positions in
     * allTypeInfo, so reordering the table silently changes what is returned here. Types without a
     * case get 0 for precision, scale and length, and 10 for radix.
     */
    public static HashMap getTypeMetaData(int sqlType, int typeModifier, int varhdrsz) {
        HashMap map = new HashMap();
        int precision = 0;
        int scale = 0;
        int length = 0;
        // Radix starts at 10 so that any branch which never sets it, such as OTHER, still reports
        // a decimal radix.
        int radix = DEFAULT_PRECISION_OF_NUMERIC;

        switch(sqlType) {
        case Types.BIT:
            if(typeModifier > 0) {
                precision = typeModifier;
            } else {
                // A BIT length modifier of zero or less falls back to 64000, the table entry for
                // row 25.
                precision = getAllTypeInfo()[25].getPrecision();
            }
            scale = getAllTypeInfo()[25].getMaximumScale();
            radix = getAllTypeInfo()[25].getNumPrecRadix();
            length = 64000;
            break;
        case Types.BIGINT:
            precision = getAllTypeInfo()[2].getPrecision();
            scale = getAllTypeInfo()[2].getMaximumScale();
            radix = getAllTypeInfo()[2].getNumPrecRadix();
            length = 8;
            break;
        case Types.BLOB:
            precision = getAllTypeInfo()[6].getPrecision();
            scale = getAllTypeInfo()[6].getMaximumScale();
            radix = getAllTypeInfo()[6].getNumPrecRadix();
            length = LOB_LENGTH;
            break;
        case Types.CLOB:
            precision = getAllTypeInfo()[7].getPrecision();
            scale = getAllTypeInfo()[7].getMaximumScale();
            radix = getAllTypeInfo()[7].getNumPrecRadix();
            length = LOB_LENGTH;
            break;
        case Types.DATE:
            precision = getAllTypeInfo()[12].getPrecision();
            scale = getAllTypeInfo()[12].getMaximumScale();
            radix = getAllTypeInfo()[12].getNumPrecRadix();
            length = 4;
            break;
        case Types.DECIMAL:
            if(typeModifier > 0) {
                // The NUMERIC/DECIMAL modifier carries precision in the high 16 bits and scale,
                // offset by varhdrsz, in the low 16 bits. For example, with varhdrsz 4, a modifier
                // of 0x000A0006 gives precision 10 and scale (0x000A0006 - 4) & 0xFFFF = 2.
                precision = (typeModifier & 0xFFFF0000) >> 16;
                // The subtraction happens before masking, so a low half smaller than varhdrsz
                // borrows from the precision bits, and the mask then returns a large scale.
                scale = (typeModifier - varhdrsz) & 0x0000FFFF;
            } else {
                precision = DEFAULT_PRECISION_OF_NUMERIC;
                scale = 0;
            }
            // Only the radix comes from row 30. Precision and scale come from the modifier, not
            // from the table.
            radix = getAllTypeInfo()[30].getNumPrecRadix();
            length = 19;
            break;
        case Types.DOUBLE:
            precision = getAllTypeInfo()[9].getPrecision();
            scale = getAllTypeInfo()[9].getMaximumScale();
            radix = getAllTypeInfo()[9].getNumPrecRadix();
            length = 8;
            break;
        case Types.INTEGER:
            precision = getAllTypeInfo()[4].getPrecision();
            scale = getAllTypeInfo()[4].getMaximumScale();
            radix = getAllTypeInfo()[4].getNumPrecRadix();
            length = 4;
            break;
        case Types.NUMERIC:
            if(typeModifier > 0) {
                // This is the same decoding as DECIMAL. For example, with varhdrsz 4, modifier
                // 0x00120008 gives precision 18 and scale 4.
                precision = (typeModifier & 0xFFFF0000) >> 16;
                scale = (typeModifier - varhdrsz) & 0x0000FFFF;
            } else if(typeModifier == -1) {
                precision = -1;
                scale = 0;
            } else {
                // Zero and modifiers below -1 fall back to a precision of 10 and a scale of 0.
                precision = DEFAULT_PRECISION_OF_NUMERIC;
                scale = 0;
            }
            radix = getAllTypeInfo()[27].getNumPrecRadix();
            length = 19;
            break;
        case Types.REAL:
            precision = getAllTypeInfo()[8].getPrecision();
            scale = getAllTypeInfo()[8].getMaximumScale();
            radix = getAllTypeInfo()[8].getNumPrecRadix();
            length = 4;
            break;
        case Types.SMALLINT:
            precision = getAllTypeInfo()[3].getPrecision();
            scale = getAllTypeInfo()[3].getMaximumScale();
            radix = getAllTypeInfo()[3].getNumPrecRadix();
            length = 2;
            break;
        case Types.TINYINT:
            precision = getAllTypeInfo()[28].getPrecision();
            scale = getAllTypeInfo()[28].getMaximumScale();
            radix = getAllTypeInfo()[28].getNumPrecRadix();
            length = 1;
            break;
        case Types.VARBINARY:
            precision = getAllTypeInfo()[1].getPrecision();
            scale = getAllTypeInfo()[1].getMaximumScale();
            radix = getAllTypeInfo()[1].getNumPrecRadix();
            length = 65536;
            break;
        case Types.VARCHAR:
            if(typeModifier > 0) {
                // A positive CHAR/VARCHAR modifier already includes the header size. For example,
                // with varhdrsz 4, a modifier of 24 reports precision 20.
                precision = (typeModifier - varhdrsz);
            }
            // negative typeModifier from server expecting positive number,
            // so taking absolute value and subtracting the 'varhdrsz'.
            else if(typeModifier < -1) {
                // A modifier of exactly -1 skips this branch and falls through to the table
                // default of 8000. For example, with varhdrsz 4, -24 also gives 20.
                precision = (-typeModifier - varhdrsz);
            } else {
                precision = getAllTypeInfo()[11].getPrecision();
            }
            scale = getAllTypeInfo()[11].getMaximumScale();
            radix = getAllTypeInfo()[11].getNumPrecRadix();
            length = 8000;
            break;
        case Types.LONGVARCHAR:
            precision = getAllTypeInfo()[5].getPrecision();
            scale = getAllTypeInfo()[5].getMaximumScale();
            radix = getAllTypeInfo()[5].getNumPrecRadix();
            length = 65536;
            break;
        case Types.CHAR:
            if(typeModifier > 0) {
                // The decoding is the same as VARCHAR: a positive modifier minus varhdrsz, a
                // negated modifier below -1 minus varhdrsz, and otherwise the table default of
                // 8000.
                precision = (typeModifier - varhdrsz);
            } else if(typeModifier < -1) {
                precision = (-typeModifier - varhdrsz);
            } else {
                precision = getAllTypeInfo()[10].getPrecision();
            }
            scale = getAllTypeInfo()[10].getMaximumScale();
            radix = getAllTypeInfo()[10].getNumPrecRadix();
            length = 8000;
            break;
        case Types.TIME:
            if(typeModifier > 0) {
                scale = typeModifier;
                // The TIME modifier is the fractional-second digit count. Precision is the 8
                // characters of HH:MM:SS plus the dot and the digits, so 3 gives 12.
                precision = typeModifier + 9;
            } else if(typeModifier == 0) {
                scale = typeModifier;
                // A modifier of 0 means there is no fractional part, so the display width is just
                // the 8 characters of HH:MM:SS.
                precision = 8;
            } else {
                // Negative modifiers use row 13, which gives scale 6 and precision 15.
                scale = getAllTypeInfo()[13].getMaximumScale();
                precision = getAllTypeInfo()[13].getPrecision();
            }
            radix = getAllTypeInfo()[13].getNumPrecRadix();
            length = 4;
            break;

        case Types.TIMESTAMP:
            if(typeModifier > 0) {
                scale = typeModifier;
                // The TIMESTAMP modifier is the fractional-second digit count. A modifier of 6
                // gives 26, which matches the COLUMN_SIZE of row 14.
                precision = scale + 20;
            } else if(typeModifier == 0) {
                scale = typeModifier;
                // With no fractional part, the width is the 19 characters of the date and the
                // time.
                precision = 19;
            } else {
                scale = getAllTypeInfo()[14].getMaximumScale();
                precision = getAllTypeInfo()[14].getPrecision();
            }
            radix = getAllTypeInfo()[14].getNumPrecRadix();
            length = 8;
            break;
        case Types.BOOLEAN:
            precision = getAllTypeInfo()[0].getPrecision();
            scale = getAllTypeInfo()[0].getMaximumScale();
            radix = getAllTypeInfo()[0].getNumPrecRadix();
            length = 1;
            break;
        case Types.SQLXML:
            precision = getAllTypeInfo()[35].getPrecision();
            scale = getAllTypeInfo()[35].getMaximumScale();
            radix = getAllTypeInfo()[35].getNumPrecRadix();
            length = getAllTypeInfo()[35].getPrecision();
            break;
        case Types.OTHER:
            // Interval modifier: range in the high 16 bits, precision in bits 8-15,
            // fractional seconds scale in the low byte for the second-bearing ranges.
            if(typeModifier > 0) {
                // Bits 8-15 of the interval modifier are taken as the leading field precision. For
                // example, 0x10000603 gives precision 6.
                precision = (typeModifier & 0x0000FF00) >> 8;
                // Only the range codes 4096 and 7176 also take a fractional scale from the low
                // byte. Every other interval range keeps scale 0.
                if((typeModifier & 0xFFFF0000) >> 16 == 4096
                        || (typeModifier & 0xFFFF0000) >> 16 == 7176) {
                    scale = (typeModifier & 0x000000FF);
                }
            }
            // Interval entries never touch length, so it stays 0, and radix keeps its starting
            // value of 10.
            break;
        // TSVECTOR and TSQUERY are matched by their type OIDs, not by java.sql.Types values,
        // because rows 36 and 37 store the OID as DATA_TYPE.
        case TSVECTOR:
            precision = getAllTypeInfo()[36].getPrecision();
            scale = getAllTypeInfo()[36].getMaximumScale();
            radix = getAllTypeInfo()[36].getNumPrecRadix();
            length = getAllTypeInfo()[36].getPrecision();
            break;
        case TSQUERY:
            precision = getAllTypeInfo()[37].getPrecision();
            scale = getAllTypeInfo()[37].getMaximumScale();
            radix = getAllTypeInfo()[37].getNumPrecRadix();
            length = getAllTypeInfo()[37].getPrecision();
            break;
        default:
            precision = 0;
            scale = 0;
            length = 0;
            radix = DEFAULT_PRECISION_OF_NUMERIC;
        }
        map.put("precision", new Integer(precision));
        map.put("scale", new Integer(scale));
        map.put("length", new Integer(length));
        map.put("radix", new Integer(radix));
        return map;
    }

    /**
     ** Get the index in the type info table according to the type oid
     * of kingbase
     * 
     * @return the index in the type info table, or -1 if the type is not listed
     */
    public static int getTypeInfoIndex(int kbType) {
        // Maps a server type OID to the table row that describes it. OIDs that are not listed
        // return -1, so callers must check before indexing allTypeInfo.
        switch(kbType) {
        case KDB_BOOLEAN:
            return 0;
        case KDB_BYTEA:
            return 1;
        case KDB_BIGINT:
            return 2;
        case KDB_SMALLINT:
            return 3;
        case KDB_INTEGER:
            return 4;
        case KDB_TEXT:
            return 5;
        case KDB_BLOB:
            return 6;
        case KDB_CLOB:
            return 7;
        case KDB_XML:
            return 35;
        case KDB_REAL:
            return 8;
        // KDB_FLOAT equals KDB_DOUBLE (701), so it cannot have a case of its own and resolves to
        // the DOUBLE row.
        case KDB_DOUBLE:
            return 9;
        case KDB_CHAR:
            return 10;
        case KDB_VARCHAR:
            return 11;
        case KDB_DATE:
            return 12;
        case KDB_TIME:
            return 13;
        case KDB_TIMESTAMP:
            return 14;
        case KDB_TIMESTAMP_WITH_TIME_ZONE:
            return 15;
        case KDB_INTERVAL:
            // All interval OIDs map to row 16, the YEAR row. The range-specific rows from 17 to 23
            // are never returned here.
            return 16;
        case KDB_TIME_WITH_TIME_ZONE:
            return 24;
        case KDB_BIT:
            return 25;
        case KDB_BIT_VARYING:
            return 26;
        case KDB_NUMERIC:
            // NUMERIC and DECIMAL share OID 1700, so only one case can exist, and it points at the
            // DECIMAL row 30 rather than the NUMERIC row 27.
            return 30;
        case KDB_TSVECTOR:
            return 36;
        case KDB_TSQUERY:
            return 37;
        case KDB_TINYINT:
            return 28;
        default:
            return -1;
        }
    }

    /**
     * True for the server OIDs of character-like types, including CLOB and XML. Any other OID,
     * including ones that are not listed, gives false.
     */
    public static boolean isCharType(int kbType) {
        switch(kbType) {
        case KDB_TEXT:
        case KDB_CLOB:
        case KDB_XML:
        case KDB_CHAR:
        case KDB_VARCHAR:
            return true;
        default:
            return false;
        }
    }
}
