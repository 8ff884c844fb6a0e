/*
 * Answers the JDBC DatabaseMetaData questions for a connection. Fixed capabilities are constants.
 * Catalog answers come from queries on sys_catalog or information_schema, which get their filter
 * clauses from addFilter and addSchemaFilter, each clause adding one string parameter in the same
 * order as its "?". executeMetaQuery binds these parameters and returns the server's result set
 * directly. Where rows need the driver's type mapping, readRows first copies the query into string
 * arrays and closes it, then describeType or KBTypeInfo fills in the types.
 * createMetaDataResultSet turns those Object rows into a driver-built result set. The name length
 * is read from the server once and cached.
 */
package com.mirozo.jdbc2;

import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

/**
 * JDBC 1 and 2 part of DatabaseMetaData. Catalog answers come from the server's sys_catalog
 * views; the caller's names and patterns are sent as statement parameters. Result sets whose
 * rows need the driver's type mapping are built here from the queried rows.
 */
public abstract class AbstractJdbc2DatabaseMetaData
{
    /**
     * Used for every query, for encoding values and for mapping server type OIDs to JDBC types.
     */
    protected AbstractJdbc2Connection connection;

    // Type OIDs of the columns of the result sets built in the driver.
    protected Oid iVarcharOid;
    protected Oid iInt2Oid;
    protected Oid iInt4Oid;
    protected Oid iBoolOid;

    // NAMEDATALEN - 1, read from the server once.
    private int maxNameLength = 0;

    // The server's own words beyond SQL:2003.
    private static final String keywords = "analyse,analyze,cluster,copy,do,explain,ilike,isnull,"
            + "limit,listen,notify,notnull,offset,returning,vacuum,verbose";

    // Table types in the order getTableTypes reports them; the names that getTables gives.
    private static final String[] tableTypes = {"FOREIGN TABLE", "INDEX", "MATERIALIZED VIEW",
            "SEQUENCE", "SYSTEM INDEX", "SYSTEM TABLE", "SYSTEM VIEW", "TABLE", "VIEW"};

    public AbstractJdbc2DatabaseMetaData(AbstractJdbc2Connection conn)
    {
        this.connection = conn;
        int oidBytes = conn.getOidBytes();
        // createMetaDataResultSet picks column widths by comparing with these four instances by
        // reference, so the column type arrays must reuse these fields and not new Oid objects of
        // the same type.
        iVarcharOid = new Oid(KBTypeInfo.KDB_VARCHAR, oidBytes);
        iInt2Oid = new Oid(KBTypeInfo.KDB_SMALLINT, oidBytes);
        iInt4Oid = new Oid(KBTypeInfo.KDB_INTEGER, oidBytes);
        iBoolOid = new Oid(KBTypeInfo.KDB_BOOLEAN, oidBytes);
    }

    public boolean allProceduresAreCallable() throws SQLException
    {
        return true;
    }

    public boolean allTablesAreSelectable() throws SQLException
    {
        return true;
    }

    public String getURL() throws SQLException
    {
        return connection.getURL();
    }

    public String getUserName() throws SQLException
    {
        return connection.getUserName();
    }

    public boolean isReadOnly() throws SQLException
    {
        return connection.isReadOnly();
    }

    // NULL sorts above every other value.
    public boolean nullsAreSortedHigh() throws SQLException
    {
        return true;
    }

    public boolean nullsAreSortedLow() throws SQLException
    {
        return false;
    }

    public boolean nullsAreSortedAtStart() throws SQLException
    {
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        return false;
    }

    /**
     * The first word of the server's version() text.
     */
    public String getDatabaseProductName() throws SQLException
    {
        // The statement is closed in finally, and the string is taken out of the result set before
        // that happens.
        Statement stmt = connection.createStatement();
        try
        {
            ResultSet rs = stmt.executeQuery("SELECT version()");
            rs.next();
            // Leading and trailing blanks are trimmed and the text is split on runs of whitespace.
            // A version text "Server 1.2 on host" gives "Server".
            return rs.getString(1).trim().split("\\s+")[0];
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * The version number that the server reported when the connection was opened.
     */
    public String getDatabaseProductVersion() throws SQLException
    {
        return connection.getDBVersionNumber();
    }

    public String getDriverName() throws SQLException
    {
        return connection.getDriver().getClass().getName();
    }

    public String getDriverVersion() throws SQLException
    {
        // A major version of 8 and a minor version of 6 give "8.6".
        return getDriverMajorVersion() + "." + getDriverMinorVersion();
    }

    public int getDriverMajorVersion()
    {
        return connection.getDriver().getMajorVersion();
    }

    public int getDriverMinorVersion()
    {
        return connection.getDriver().getMinorVersion();
    }

    public boolean usesLocalFiles() throws SQLException
    {
        return false;
    }

    public boolean usesLocalFilePerTable() throws SQLException
    {
        return false;
    }

    // Unquoted names are folded to upper case; quoted names keep their case.
    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        return true;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        return true;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    public String getIdentifierQuoteString() throws SQLException
    {
        return "\"";
    }

    public String getSQLKeywords() throws SQLException
    {
        return keywords;
    }

    public String getNumericFunctions() throws SQLException
    {
        return "abs,acos,asin,atan,atan2,ceiling,cos,cot,degrees,exp,floor,mod,pi,power,"
                + "radians,round,sign,sin,sqrt,tan";
    }

    public String getStringFunctions() throws SQLException
    {
        return "ascii,left,length,lower,ltrim,repeat,replace,right,rtrim,substring,upper";
    }

    public String getSystemFunctions() throws SQLException
    {
        return "";
    }

    public String getTimeDateFunctions() throws SQLException
    {
        return "now";
    }

    public String getSearchStringEscape() throws SQLException
    {
        return "\\";
    }

    public String getExtraNameCharacters() throws SQLException
    {
        return "";
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        return true;
    }

    public boolean supportsColumnAliasing() throws SQLException
    {
        return true;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        return true;
    }

    public boolean supportsConvert() throws SQLException
    {
        return false;
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException
    {
        return false;
    }

    public boolean supportsTableCorrelationNames() throws SQLException
    {
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        return true;
    }

    public boolean supportsOrderByUnrelated() throws SQLException
    {
        return true;
    }

    public boolean supportsGroupBy() throws SQLException
    {
        return true;
    }

    public boolean supportsGroupByUnrelated() throws SQLException
    {
        return true;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        return true;
    }

    public boolean supportsLikeEscapeClause() throws SQLException
    {
        return true;
    }

    // Only the last result of a multi-statement query is kept by the query executor.
    public boolean supportsMultipleResultSets() throws SQLException
    {
        return false;
    }

    public boolean supportsMultipleTransactions() throws SQLException
    {
        return true;
    }

    public boolean supportsNonNullableColumns() throws SQLException
    {
        return true;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        return true;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        return true;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        return true;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException
    {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        return true;
    }

    public boolean supportsOuterJoins() throws SQLException
    {
        return true;
    }

    public boolean supportsFullOuterJoins() throws SQLException
    {
        return true;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        return true;
    }

    public String getSchemaTerm() throws SQLException
    {
        return "schema";
    }

    public String getProcedureTerm() throws SQLException
    {
        return "procedure";
    }

    public String getCatalogTerm() throws SQLException
    {
        return "database";
    }

    public boolean isCatalogAtStart() throws SQLException
    {
        return true;
    }

    public String getCatalogSeparator() throws SQLException
    {
        return ".";
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        return true;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        return true;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        return true;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        return true;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        return true;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsPositionedDelete() throws SQLException
    {
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException
    {
        return false;
    }

    public boolean supportsSelectForUpdate() throws SQLException
    {
        return true;
    }

    public boolean supportsStoredProcedures() throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInExists() throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInIns() throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        return true;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        return true;
    }

    public boolean supportsUnion() throws SQLException
    {
        return true;
    }

    public boolean supportsUnionAll() throws SQLException
    {
        return true;
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        return false;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        return true;
    }

    // 0 means no limit, or a limit that is not known.
    public int getMaxBinaryLiteralLength() throws SQLException
    {
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException
    {
        return getMaxNameLength();
    }

    public int getMaxColumnsInGroupBy() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException
    {
        // SHOW returns the setting as text, and getInt reads it as a number.
        return getSetting("max_index_keys");
    }

    public int getMaxColumnsInOrderBy() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException
    {
        return 1600;
    }

    public int getMaxConnections() throws SQLException
    {
        return getSetting("max_connections");
    }

    public int getMaxCursorNameLength() throws SQLException
    {
        return getMaxNameLength();
    }

    public int getMaxIndexLength() throws SQLException
    {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException
    {
        return getMaxNameLength();
    }

    public int getMaxProcedureNameLength() throws SQLException
    {
        return getMaxNameLength();
    }

    public int getMaxCatalogNameLength() throws SQLException
    {
        return getMaxNameLength();
    }

    public int getMaxRowSize() throws SQLException
    {
        return 1073741824;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        return false;
    }

    public int getMaxStatementLength() throws SQLException
    {
        return 0;
    }

    public int getMaxStatements() throws SQLException
    {
        return 0;
    }

    public int getMaxTableNameLength() throws SQLException
    {
        return getMaxNameLength();
    }

    public int getMaxTablesInSelect() throws SQLException
    {
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException
    {
        return getMaxNameLength();
    }

    public int getDefaultTransactionIsolation() throws SQLException
    {
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public boolean supportsTransactions() throws SQLException
    {
        return true;
    }

    /**
     * The levels that the connection's setTransactionIsolation accepts at this server version.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException
    {
        switch (level)
        {
            case Connection.TRANSACTION_READ_COMMITTED:
            case Connection.TRANSACTION_SERIALIZABLE:
                return true;
            case Connection.TRANSACTION_READ_UNCOMMITTED:
            case Connection.TRANSACTION_REPEATABLE_READ:
                // The two other standard levels are reported only when the server's version number
                // is at least 40103.
                return connection.getDatabaseVersion() >= 40103;
            default:
                return false;
        }
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        return true;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        return false;
    }

    // With ddlAutocommit, DDL inside a manual transaction first commits the pending work.
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        return connection.ddlAutocommit;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        return false;
    }

    public ResultSet getProcedures(String catalog, String schemaPattern,
            String procedureNamePattern) throws SQLException
    {
        Vector params = new Vector();
        // protype 'p' rows are reported as returning no result and 'f' rows as returning one.
        // SPECIFIC_NAME joins the name and the OID, so overloads with the same name differ: a
        // function named ADD with OID 16384 gives "ADD_16384". The three NULL columns fill the
        // reserved positions of the JDBC layout.
        StringBuffer sql = new StringBuffer("SELECT NULL AS PROCEDURE_CAT, n.nspname AS PROCEDURE_SCHEM, "
                + "p.proname AS PROCEDURE_NAME, NULL, NULL, NULL, d.description AS REMARKS, "
                + "CASE p.protype WHEN 'p' THEN " + DatabaseMetaData.procedureNoResult
                + " ELSE " + DatabaseMetaData.procedureReturnsResult + " END AS PROCEDURE_TYPE, "
                + "p.proname || '_' || p.oid AS SPECIFIC_NAME "
                + "FROM sys_catalog.sys_namespace n, sys_catalog.sys_proc p "
                + "LEFT JOIN sys_catalog.sys_description d ON (p.oid = d.objoid AND d.objsubid = 0) "
                + "WHERE p.pronamespace = n.oid AND p.protype IN ('f', 'p')");
        // Filters are appended as "AND ..." after the fixed WHERE clause, and their parameters go
        // into params in the same order.
        addSchemaFilter(sql, params, "n.nspname", schemaPattern);
        addFilter(sql, params, "p.proname", procedureNamePattern, true);
        sql.append(" ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME");
        return executeMetaQuery(sql.toString(), params);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern) throws SQLException
    {
        // From server version 50100 the query also reads argument modes, so OUT parameters are
        // listed.
        if (connection.getDatabaseVersion() >= 50100)
            return getProcedureColumnsSV5(catalog, schemaPattern, procedureNamePattern, columnNamePattern, false);
        return getProcedureColumnsSV4(catalog, schemaPattern, procedureNamePattern, columnNamePattern, false);
    }

    /**
     * Parameters from sys_proc.proargtypes: every parameter is IN. isFunction gives the rows
     * getFunctionColumns' column layout and column kinds.
     */
    protected ResultSet getProcedureColumnsSV4(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern, boolean isFunction)
            throws SQLException
    {
        return procedureColumns(schemaPattern, procedureNamePattern, null, columnNamePattern, false, isFunction);
    }

    /**
     * Parameters from sys_proc.proallargtypes and proargmodes, OUT parameters included.
     */
    protected ResultSet getProcedureColumnsSV5(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern, boolean isFunction)
            throws SQLException
    {
        return procedureColumns(schemaPattern, procedureNamePattern, null, columnNamePattern, true, isFunction);
    }

    /**
     * Parameters of a procedure that belongs to a package; a package's procedures have the
     * package's OID as their namespace.
     */
    public ResultSet getPackageColumnsSV5(String catalog, String schemaPattern,
            String procedureNamePattern, String packageNamePattern, String columnNamePattern,
            boolean isFunction) throws SQLException
    {
        return procedureColumns(schemaPattern, procedureNamePattern, packageNamePattern, columnNamePattern, true, isFunction);
    }

    private ResultSet procedureColumns(String schemaPattern, String procedureNamePattern,
            String packageNamePattern, String columnNamePattern, boolean withModes,
            boolean isFunction) throws SQLException
    {
        // The column pattern is matched in the driver by likeMatches, not by SQL, so it is
        // upper-cased here the same way that addFilter upper-cases the names it sends.
        if (!connection.getCaseSensitive() && columnNamePattern != null)
            columnNamePattern = columnNamePattern.toUpperCase();
        Vector params = new Vector();
        // Selected columns by index: 0 schema, 1 name, 2 OID, 3 return type, 4 argument types, 5
        // all argument types, 6 modes, 7 argument names. The code below reads rows by these
        // positions.
        StringBuffer sql = new StringBuffer("SELECT n.nspname, p.proname, p.oid, p.prorettype, p.proargtypes, ");
        if (withModes)
            sql.append("array_to_string(p.proallargtypes, ' '), array_to_string(p.proargmodes, ' '), ");
        else
            sql.append("NULL, NULL, ");
        sql.append("array_to_string(p.proargnames, ',') FROM sys_catalog.sys_proc p ");
        // Outside a package a procedure's namespace is a schema. Inside a package it is the
        // package, whose own namespace is the schema, so two joins reach the schema. "WHERE true"
        // lets the package filter begin with AND.
        if (packageNamePattern == null)
        {
            sql.append("JOIN sys_catalog.sys_namespace n ON (p.pronamespace = n.oid) WHERE p.protype IN ('f', 'p')");
        }
        else
        {
            sql.append("JOIN sys_catalog.sys_package k ON (p.pronamespace = k.oid) "
                    + "JOIN sys_catalog.sys_namespace n ON (k.pkgnamespace = n.oid) WHERE true");
            addFilter(sql, params, "k.pkgname", packageNamePattern, true);
        }
        addSchemaFilter(sql, params, "n.nspname", schemaPattern);
        addFilter(sql, params, "p.proname", procedureNamePattern, true);
        sql.append(" ORDER BY n.nspname, p.proname, p.oid");
        // The procedures are read fully and their result set is closed before addProcedureColumn
        // calls the connection's type lookups for each parameter.
        Vector procs = readRows(executeMetaQuery(sql.toString(), params));

        Vector rows = new Vector();
        for (int r = 0; r < procs.size(); r++)
        {
            String[] proc = (String[]) procs.elementAt(r);
            // The all-argument list is used when present. On the path without modes the query
            // selects NULL for it, so the input argument types are used. Both are space-separated
            // OID text.
            String[] types = split(proc[5] != null ? proc[5] : proc[4], " ");
            String[] modes = split(proc[6], " ");
            // The names are split on commas with empty fields kept, so "a,,c" gives three entries,
            // and the empty second one is replaced by "$2" below.
            String[] names = split(proc[7], ",");
            String specificName = proc[1] + "_" + proc[2];
            boolean hasOut = false;
            // Any mode other than "i" or "v" counts as an output. Modes "i o" set hasOut, so no
            // separate return-value row is added.
            for (int i = 0; modes != null && i < modes.length; i++)
            {
                if (!modes[i].equals("i") && !modes[i].equals("v"))
                    hasOut = true;
            }
            // The return type is parsed as an int OID, and the void type adds no row.
            int returnType = Integer.parseInt(proc[3]);
            // Parameters in OUT form carry the results; otherwise a non-void return is the
            // first column, before the parameters.
            if (!hasOut && returnType != KBTypeInfo.KDB_VOID)
            {
                int kind = isFunction ? DatabaseMetaData.functionReturn : DatabaseMetaData.procedureColumnReturn;
                addProcedureColumn(rows, proc, "returnValue", kind, returnType, 0, specificName,
                        columnNamePattern, isFunction);
            }
            for (int i = 0; types != null && i < types.length; i++)
            {
                // Without a modes list, every parameter is treated as "i".
                String mode = modes == null ? "i" : modes[i];
                // Mode "o" maps to OUT, "b" to INOUT and "t" to a result column. "i", "v" and any
                // other mode fall through to IN.
                int kind = DatabaseMetaData.procedureColumnIn;
                if (mode.equals("o"))
                    kind = isFunction ? DatabaseMetaData.functionColumnOut : DatabaseMetaData.procedureColumnOut;
                else if (mode.equals("b"))
                    kind = DatabaseMetaData.procedureColumnInOut;
                else if (mode.equals("t"))
                    kind = isFunction ? DatabaseMetaData.functionColumnResult : DatabaseMetaData.procedureColumnResult;
                // A missing or empty name becomes "$" and the 1-based position, so the third
                // unnamed parameter is "$3".
                String name = (names != null && i < names.length && names[i].length() > 0) ? names[i] : "$" + (i + 1);
                // The return value gets position 0 and the parameters get 1, 2, and so on, in
                // argument order.
                addProcedureColumn(rows, proc, name, kind, Integer.parseInt(types[i]), i + 1, specificName,
                        columnNamePattern, isFunction);
            }
        }

        // columns and oids are parallel arrays of 21 entries and must keep the same order as the
        // row built in addProcedureColumn.
        String[] columns = {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME",
                "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX",
                "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
                "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME", "COLUMN_DBTYPE"};
        Oid[] oids = {iVarcharOid, iVarcharOid, iVarcharOid, iVarcharOid, iInt2Oid, iInt4Oid,
                iVarcharOid, iInt4Oid, iInt4Oid, iInt2Oid, iInt2Oid, iInt2Oid, iVarcharOid,
                iVarcharOid, iInt4Oid, iInt4Oid, iInt4Oid, iInt4Oid, iVarcharOid, iVarcharOid, iInt4Oid};
        if (isFunction)
        {
            // Function columns have no COLUMN_DEF, SQL_DATA_TYPE and SQL_DATETIME_SUB.
            columns = (String[]) dropColumns(columns, 13, 3);
            // Removing entries 13 to 15 from both arrays leaves 18 columns. addProcedureColumn
            // removes the same three from each row, so they stay aligned.
            oids = (Oid[]) dropColumns(oids, 13, 3);
        }
        return createMetaDataResultSet(columns, oids, rows);
    }

    private void addProcedureColumn(Vector rows, String[] proc, String name, int kind, int typeOid,
            int position, String specificName, String columnNamePattern, boolean isFunction)
            throws SQLException
    {
        // A name that does not match the pattern adds no row. A null pattern keeps every name.
        if (columnNamePattern != null && !likeMatches(columnNamePattern, name))
            return;
        Oid oid = new Oid(typeOid, connection.getOidBytes());
        int sqlType = connection.getSQLType(oid);
        // A typmod of -1 asks for the type's metadata with no modifier, because a parameter
        // carries none.
        HashMap map = KBTypeInfo.getTypeMetaData(sqlType, -1, connection.getVarhdrsz());
        // The 21 values follow the column list in procedureColumns. CHAR_OCTET_LENGTH is filled
        // only for character types. NULLABLE is always unknown, and the last value is the raw type
        // OID.
        Object[] row = {null, proc[0], proc[1], name, new Integer(kind), new Integer(sqlType),
                KBTypeInfo.getDatabaseTypeName(oid, -1, connection, connection.getPGType(oid)),
                map.get("precision"), map.get("length"), map.get("scale"), map.get("radix"),
                new Integer(DatabaseMetaData.procedureNullableUnknown), null, null, null, null,
                KBTypeInfo.isCharType(typeOid) ? map.get("length") : null, new Integer(position), "",
                specificName, new Integer(typeOid)};
        if (isFunction)
            row = dropColumns(row, 13, 3);
        rows.addElement(row);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
            String[] types) throws SQLException
    {
        Vector params = new Vector();
        // The inner query computes TABLE_TYPE from relkind. Relations in SYS_CATALOG or
        // INFORMATION_SCHEMA get a "SYSTEM " prefix for tables, views and indexes, and 'p'
        // relations are reported as TABLE. A relkind missing from the CASE gives NULL, which the
        // outer WHERE drops.
        StringBuffer sql = new StringBuffer("SELECT * FROM (SELECT NULL AS TABLE_CAT, n.nspname AS TABLE_SCHEM, "
                + "c.relname AS TABLE_NAME, CASE WHEN upper(n.nspname) IN ('SYS_CATALOG', "
                + "'INFORMATION_SCHEMA') AND c.relkind IN ('r', 'v', 'i') THEN 'SYSTEM ' ELSE '' END "
                + "|| CASE c.relkind WHEN 'r' THEN 'TABLE' WHEN 'p' THEN 'TABLE' WHEN 'v' THEN 'VIEW' "
                + "WHEN 'i' THEN 'INDEX' WHEN 'S' THEN 'SEQUENCE' WHEN 'm' THEN 'MATERIALIZED VIEW' "
                + "WHEN 'f' THEN 'FOREIGN TABLE' END AS TABLE_TYPE, d.description AS REMARKS, "
                + "NULL AS TYPE_CAT, NULL AS TYPE_SCHEM, NULL AS TYPE_NAME, "
                + "NULL AS SELF_REFERENCING_COL_NAME, NULL AS REF_GENERATION "
                + "FROM sys_catalog.sys_namespace n, sys_catalog.sys_class c "
                + "LEFT JOIN sys_catalog.sys_description d ON (c.oid = d.objoid AND d.objsubid = 0) "
                + "WHERE c.relnamespace = n.oid");
        addSchemaFilter(sql, params, "n.nspname", schemaPattern);
        addFilter(sql, params, "c.relname", tableNamePattern, true);
        sql.append(") t WHERE TABLE_TYPE IS NOT NULL");
        if (types != null)
        {
            // The leading '' keeps the IN list valid when types is an empty array. No computed
            // TABLE_TYPE equals '', so an empty array returns no rows.
            sql.append(" AND TABLE_TYPE IN (''");
            for (int i = 0; i < types.length; i++)
            {
                sql.append(", ?");
                // Type names are bound exactly as given, without the upper-casing that addFilter
                // applies, so they must match the names in tableTypes.
                params.addElement(types[i]);
            }
            sql.append(")");
        }
        sql.append(" ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME");
        return executeMetaQuery(sql.toString(), params);
    }

    public ResultSet getSchemas() throws SQLException
    {
        return executeMetaQuery("SELECT nspname AS TABLE_SCHEM, NULL AS TABLE_CATALOG "
                + "FROM sys_catalog.sys_namespace ORDER BY TABLE_SCHEM", new Vector());
    }

    public ResultSet getCatalogs() throws SQLException
    {
        return executeMetaQuery("SELECT datname AS TABLE_CAT FROM sys_catalog.sys_database "
                + "ORDER BY TABLE_CAT", new Vector());
    }

    public ResultSet getTableTypes() throws SQLException
    {
        // One row per entry of tableTypes, in the array's order.
        Vector rows = new Vector();
        for (int i = 0; i < tableTypes.length; i++)
            rows.addElement(new Object[]{tableTypes[i]});
        return createMetaDataResultSet(new String[]{"TABLE_TYPE"}, new Oid[]{iVarcharOid}, rows);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException
    {
        Vector params = new Vector();
        // A domain column is described by the domain's base type.
        StringBuffer sql = new StringBuffer("SELECT n.nspname, c.relname, a.attname, "
                + "CASE WHEN t.typtype = 'd' THEN t.typbasetype ELSE a.atttypid END, "
                + "CASE WHEN t.typtype = 'd' THEN t.typtypmod ELSE a.atttypmod END, "
                + "a.attnotnull OR (t.typtype = 'd' AND t.typnotnull), dsc.description, "
                + "sys_catalog.sys_get_expr(def.adbin, def.adrelid), a.attnum, a.attseqoid "
                + "FROM sys_catalog.sys_namespace n "
                + "JOIN sys_catalog.sys_class c ON (c.relnamespace = n.oid) "
                + "JOIN sys_catalog.sys_attribute a ON (a.attrelid = c.oid) "
                + "JOIN sys_catalog.sys_type t ON (a.atttypid = t.oid) "
                + "LEFT JOIN sys_catalog.sys_attrdef def ON (a.attrelid = def.adrelid AND a.attnum = def.adnum) "
                + "LEFT JOIN sys_catalog.sys_description dsc ON (c.oid = dsc.objoid AND a.attnum = dsc.objsubid) "
                + "WHERE a.attnum > 0 AND NOT a.attisdropped AND c.relkind IN ('r', 'p', 'v', 'm', 'f')");
        addSchemaFilter(sql, params, "n.nspname", schemaPattern);
        addFilter(sql, params, "c.relname", tableNamePattern, true);
        addFilter(sql, params, "a.attname", columnNamePattern, true);
        sql.append(" ORDER BY n.nspname, c.relname, a.attnum");
        Vector found = readRows(executeMetaQuery(sql.toString(), params));

        Vector rows = new Vector();
        for (int r = 0; r < found.size(); r++)
        {
            String[] col = (String[]) found.elementAt(r);
            // For a domain column, typmod and type OID are those of the base type, as the query's
            // CASE picked them.
            int typmod = Integer.parseInt(col[4]);
            Object[] type = describeType(Long.parseLong(col[3]), typmod);
            // The flag arrives as boolean text, and either "t" or "true" counts as NOT NULL.
            boolean notNull = col[5].equals("t") || col[5].equals("true");
            boolean isChar = KBTypeInfo.isCharType(Integer.parseInt(col[3]));
            // The 24 values follow the column list below. COLUMN_SIZE is the precision,
            // DECIMAL_DIGITS the scale and NUM_PREC_RADIX the radix. CHAR_OCTET_LENGTH repeats the
            // precision for character types only. IS_AUTOINCREMENT is YES when the column has a
            // positive sequence OID.
            rows.addElement(new Object[]{null, col[0], col[1], col[2], type[0], type[1], type[2], null,
                    type[4], type[5],
                    new Integer(notNull ? DatabaseMetaData.columnNoNulls : DatabaseMetaData.columnNullable),
                    col[6], col[7], null, null, isChar ? type[2] : null, new Integer(col[8]),
                    notNull ? "NO" : "YES", null, null, null, null,
                    col[9] != null && Long.parseLong(col[9]) > 0 ? "YES" : "NO", ""});
        }
        String[] columns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE",
                "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX",
                "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
                "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA",
                "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"};
        Oid[] oids = {iVarcharOid, iVarcharOid, iVarcharOid, iVarcharOid, iInt4Oid, iVarcharOid,
                iInt4Oid, iVarcharOid, iInt4Oid, iInt4Oid, iInt4Oid, iVarcharOid, iVarcharOid, iInt4Oid,
                iInt4Oid, iInt4Oid, iInt4Oid, iVarcharOid, iVarcharOid, iVarcharOid, iVarcharOid,
                iInt2Oid, iVarcharOid, iVarcharOid};
        return createMetaDataResultSet(columns, oids, rows);
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table,
            String columnNamePattern) throws SQLException
    {
        Vector params = new Vector();
        StringBuffer sql = new StringBuffer("SELECT NULL AS TABLE_CAT, table_schema AS TABLE_SCHEM, "
                + "table_name AS TABLE_NAME, column_name AS COLUMN_NAME, grantor AS GRANTOR, "
                + "grantee AS GRANTEE, privilege_type AS PRIVILEGE, is_grantable AS IS_GRANTABLE "
                + "FROM information_schema.column_privileges WHERE true");
        addSchemaFilter(sql, params, "table_schema", schema);
        // The table name is compared with "=", while the schema and column filters use LIKE.
        addFilter(sql, params, "table_name", table, false);
        addFilter(sql, params, "column_name", columnNamePattern, true);
        sql.append(" ORDER BY COLUMN_NAME, PRIVILEGE");
        return executeMetaQuery(sql.toString(), params);
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern,
            String tableNamePattern) throws SQLException
    {
        Vector params = new Vector();
        StringBuffer sql = new StringBuffer("SELECT NULL AS TABLE_CAT, table_schema AS TABLE_SCHEM, "
                + "table_name AS TABLE_NAME, grantor AS GRANTOR, grantee AS GRANTEE, "
                + "privilege_type AS PRIVILEGE, is_grantable AS IS_GRANTABLE "
                + "FROM information_schema.table_privileges WHERE true");
        addSchemaFilter(sql, params, "table_schema", schemaPattern);
        addFilter(sql, params, "table_name", tableNamePattern, true);
        sql.append(" ORDER BY TABLE_SCHEM, TABLE_NAME, PRIVILEGE");
        return executeMetaQuery(sql.toString(), params);
    }

    /**
     * The primary key's columns identify a row for the whole session.
     */
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope,
            boolean nullable) throws SQLException
    {
        Vector params = new Vector();
        // generate_series turns each primary key's column array into one row per element, and k.i
        // is the 1-based key position used to index conkey. scope and nullable do not change the
        // query, and a table without a primary key gives an empty result.
        StringBuffer sql = new StringBuffer("SELECT a.attname, a.atttypid, a.atttypmod "
                + "FROM (SELECT con.conrelid, con.conkey, generate_series(1, array_upper(con.conkey, 1)) AS i "
                + "FROM sys_catalog.sys_constraint con WHERE con.contype = 'p') k "
                + "JOIN sys_catalog.sys_class c ON (k.conrelid = c.oid) "
                + "JOIN sys_catalog.sys_namespace n ON (c.relnamespace = n.oid) "
                + "JOIN sys_catalog.sys_attribute a ON (a.attrelid = c.oid AND a.attnum = k.conkey[k.i]) "
                + "WHERE true");
        addSchemaFilter(sql, params, "n.nspname", schema);
        addFilter(sql, params, "c.relname", table, false);
        sql.append(" ORDER BY k.i");
        Vector found = readRows(executeMetaQuery(sql.toString(), params));
        Vector rows = new Vector();
        for (int r = 0; r < found.size(); r++)
        {
            String[] col = (String[]) found.elementAt(r);
            Object[] type = describeType(Long.parseLong(col[1]), Integer.parseInt(col[2]));
            // The row follows createRowIdResultSet's eight columns: precision as COLUMN_SIZE, no
            // BUFFER_LENGTH, and scale as DECIMAL_DIGITS.
            rows.addElement(new Object[]{new Integer(DatabaseMetaData.bestRowSession), col[0], type[0],
                    type[1], type[2], null, type[4], new Integer(DatabaseMetaData.bestRowNotPseudo)});
        }
        return createRowIdResultSet(rows);
    }

    /**
     * No column is updated by the server on its own when a row changes.
     */
    public ResultSet getVersionColumns(String catalog, String schema, String table)
            throws SQLException
    {
        return createRowIdResultSet(new Vector());
    }

    private ResultSet createRowIdResultSet(Vector rows) throws SQLException
    {
        String[] columns = {"SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
                "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN"};
        Oid[] oids = {iInt2Oid, iVarcharOid, iInt4Oid, iVarcharOid, iInt4Oid, iInt4Oid, iInt2Oid, iInt2Oid};
        return createMetaDataResultSet(columns, oids, rows);
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        Vector params = new Vector();
        // KEY_SEQ is the column's place in the key. For conkey {3,1}, attnum 3 gets KEY_SEQ 1 and
        // attnum 1 gets KEY_SEQ 2, while the rows are ordered by column name.
        StringBuffer sql = new StringBuffer("SELECT NULL AS TABLE_CAT, n.nspname AS TABLE_SCHEM, "
                + "c.relname AS TABLE_NAME, a.attname AS COLUMN_NAME, k.i AS KEY_SEQ, k.conname AS PK_NAME "
                + "FROM (SELECT con.conrelid, con.conname, con.conkey, "
                + "generate_series(1, array_upper(con.conkey, 1)) AS i "
                + "FROM sys_catalog.sys_constraint con WHERE con.contype = 'p') k "
                + "JOIN sys_catalog.sys_class c ON (k.conrelid = c.oid) "
                + "JOIN sys_catalog.sys_namespace n ON (c.relnamespace = n.oid) "
                + "JOIN sys_catalog.sys_attribute a ON (a.attrelid = c.oid AND a.attnum = k.conkey[k.i]) "
                + "WHERE true");
        addSchemaFilter(sql, params, "n.nspname", schema);
        addFilter(sql, params, "c.relname", table, false);
        sql.append(" ORDER BY COLUMN_NAME");
        return executeMetaQuery(sql.toString(), params);
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Only the referencing side is filtered here. getExportedKeys filters only the referenced
        // side, and getCrossReference filters both.
        return getKeys(null, null, schema, table, "FKTABLE_SCHEM, FKTABLE_NAME, PKTABLE_SCHEM, PKTABLE_NAME");
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        return getKeys(schema, table, null, null, "PKTABLE_SCHEM, PKTABLE_NAME, FKTABLE_SCHEM, FKTABLE_NAME");
    }

    public ResultSet getCrossReference(String primaryCatalog, String primarySchema,
            String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable)
            throws SQLException
    {
        return getKeys(primarySchema, primaryTable, foreignSchema, foreignTable, "FKTABLE_SCHEM, FKTABLE_NAME");
    }

    /**
     * One row per column pair of each foreign key, filtered by the referenced (primary) and the
     * referencing (foreign) table.
     */
    private ResultSet getKeys(String primarySchema, String primaryTable, String foreignSchema,
            String foreignTable, String order) throws SQLException
    {
        Vector params = new Vector();
        // One row per position of each foreign key: conkey[i] on the referencing table pairs with
        // confkey[i] on the referenced table. PK_NAME is the name of the constraint's index
        // relation, and is NULL when none is joined.
        StringBuffer sql = new StringBuffer("SELECT NULL AS PKTABLE_CAT, pkn.nspname AS PKTABLE_SCHEM, "
                + "pkc.relname AS PKTABLE_NAME, pka.attname AS PKCOLUMN_NAME, NULL AS FKTABLE_CAT, "
                + "fkn.nspname AS FKTABLE_SCHEM, fkc.relname AS FKTABLE_NAME, fka.attname AS FKCOLUMN_NAME, "
                + "k.i AS KEY_SEQ, " + ruleCase("k.confupdtype") + " AS UPDATE_RULE, "
                + ruleCase("k.confdeltype") + " AS DELETE_RULE, k.conname AS FK_NAME, pki.relname AS PK_NAME, "
                + "CASE WHEN NOT k.condeferrable THEN " + DatabaseMetaData.importedKeyNotDeferrable
                + " WHEN k.condeferred THEN " + DatabaseMetaData.importedKeyInitiallyDeferred
                + " ELSE " + DatabaseMetaData.importedKeyInitiallyImmediate + " END AS DEFERRABILITY "
                + "FROM (SELECT con.conname, con.conrelid, con.confrelid, con.conkey, con.confkey, "
                + "con.confupdtype, con.confdeltype, con.condeferrable, con.condeferred, con.conindid, "
                + "generate_series(1, array_upper(con.conkey, 1)) AS i "
                + "FROM sys_catalog.sys_constraint con WHERE con.contype = 'f') k "
                + "JOIN sys_catalog.sys_class fkc ON (k.conrelid = fkc.oid) "
                + "JOIN sys_catalog.sys_namespace fkn ON (fkc.relnamespace = fkn.oid) "
                + "JOIN sys_catalog.sys_attribute fka ON (fka.attrelid = k.conrelid AND fka.attnum = k.conkey[k.i]) "
                + "JOIN sys_catalog.sys_class pkc ON (k.confrelid = pkc.oid) "
                + "JOIN sys_catalog.sys_namespace pkn ON (pkc.relnamespace = pkn.oid) "
                + "JOIN sys_catalog.sys_attribute pka ON (pka.attrelid = k.confrelid AND pka.attnum = k.confkey[k.i]) "
                + "LEFT JOIN sys_catalog.sys_class pki ON (k.conindid = pki.oid) WHERE true");
        // A null schema or table adds no filter. Parameters are appended in clause order, which is
        // primary schema, primary table, foreign schema, foreign table.
        addSchemaFilter(sql, params, "pkn.nspname", primarySchema);
        addFilter(sql, params, "pkc.relname", primaryTable, false);
        addSchemaFilter(sql, params, "fkn.nspname", foreignSchema);
        addFilter(sql, params, "fkc.relname", foreignTable, false);
        sql.append(" ORDER BY ").append(order).append(", KEY_SEQ");
        return executeMetaQuery(sql.toString(), params);
    }

    private static String ruleCase(String column)
    {
        // 'c', 'n', 'd' and 'r' map to cascade, set null, set default and restrict. Any other code
        // is reported as no action.
        return "CASE " + column + " WHEN 'c' THEN " + DatabaseMetaData.importedKeyCascade
                + " WHEN 'n' THEN " + DatabaseMetaData.importedKeySetNull
                + " WHEN 'd' THEN " + DatabaseMetaData.importedKeySetDefault
                + " WHEN 'r' THEN " + DatabaseMetaData.importedKeyRestrict
                + " ELSE " + DatabaseMetaData.importedKeyNoAction + " END";
    }

    /**
     * The type table of util.KBTypeInfo, ordered by DATA_TYPE.
     */
    public ResultSet getTypeInfo() throws SQLException
    {
        // The array is cloned so that sorting does not reorder the array that getAllTypeInfo
        // returned.
        KBTypeInfo[] types = KBTypeInfo.getAllTypeInfo().clone();
        Arrays.sort(types, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return ((KBTypeInfo) a).getDataType() - ((KBTypeInfo) b).getDataType();
            }
        });
        Vector rows = new Vector();
        for (int i = 0; i < types.length; i++)
        {
            KBTypeInfo t = types[i];
            // The Boolean values are written as "t" or "f" by createMetaDataResultSet.
            rows.addElement(new Object[]{t.getTypeName(), new Integer(t.getDataType()),
                    new Integer(t.getPrecision()), t.getLiteralPrefix(), t.getLiteralSuffix(),
                    t.getCreateParams(), new Integer(t.getNullable()), Boolean.valueOf(t.getCaseSensitive()),
                    new Integer(t.getSearchable()), Boolean.valueOf(t.getUnsignedAttribute()),
                    Boolean.valueOf(t.getFixedPrecScale()), Boolean.valueOf(t.getAutoIncrement()),
                    t.getLocalTypeName(), new Integer(t.getMinimumScale()), new Integer(t.getMaximumScale()),
                    new Integer(t.getSqlDataType()), new Integer(t.getSqlDatatimeSub()),
                    new Integer(t.getNumPrecRadix())});
        }
        String[] columns = {"TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX",
                "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE",
                "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE",
                "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX"};
        Oid[] oids = {iVarcharOid, iInt4Oid, iInt4Oid, iVarcharOid, iVarcharOid, iVarcharOid, iInt2Oid,
                iBoolOid, iInt2Oid, iBoolOid, iBoolOid, iBoolOid, iVarcharOid, iInt2Oid, iInt2Oid,
                iInt4Oid, iInt4Oid, iInt4Oid};
        return createMetaDataResultSet(columns, oids, rows);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique,
            boolean approximate) throws SQLException
    {
        Vector params = new Vector();
        // generate_series gives one row per index column k. indkey and indoption are read at k -
        // 1, and bit 1 of indoption marks a descending column. Where no attribute matches the key
        // entry, the left join leaves COLUMN_NAME NULL. approximate does not change the query.
        StringBuffer sql = new StringBuffer("SELECT NULL AS TABLE_CAT, n.nspname AS TABLE_SCHEM, "
                + "ct.relname AS TABLE_NAME, NOT i.indisunique AS NON_UNIQUE, NULL AS INDEX_QUALIFIER, "
                + "ci.relname AS INDEX_NAME, CASE WHEN i.indisclustered THEN "
                + DatabaseMetaData.tableIndexClustered + " ELSE " + DatabaseMetaData.tableIndexOther
                + " END AS TYPE, i.k AS ORDINAL_POSITION, a.attname AS COLUMN_NAME, "
                + "CASE WHEN i.indoption[i.k - 1] & 1 = 1 THEN 'D' ELSE 'A' END AS ASC_OR_DESC, "
                + "CAST(ci.reltuples AS BIGINT) AS CARDINALITY, ci.relpages AS PAGES, "
                + "sys_catalog.sys_get_expr(i.indpred, i.indrelid) AS FILTER_CONDITION "
                + "FROM (SELECT x.indexrelid, x.indrelid, x.indisunique, x.indisclustered, x.indkey, "
                + "x.indoption, x.indpred, generate_series(1, x.indnatts) AS k "
                + "FROM sys_catalog.sys_index x) i "
                + "JOIN sys_catalog.sys_class ct ON (i.indrelid = ct.oid) "
                + "JOIN sys_catalog.sys_namespace n ON (ct.relnamespace = n.oid) "
                + "JOIN sys_catalog.sys_class ci ON (i.indexrelid = ci.oid) "
                + "LEFT JOIN sys_catalog.sys_attribute a ON (a.attrelid = ct.oid AND a.attnum = i.indkey[i.k - 1]) "
                + "WHERE true");
        addSchemaFilter(sql, params, "n.nspname", schema);
        addFilter(sql, params, "ct.relname", table, false);
        if (unique)
            sql.append(" AND i.indisunique");
        sql.append(" ORDER BY NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION");
        return executeMetaQuery(sql.toString(), params);
    }

    public boolean supportsResultSetType(int type) throws SQLException
    {
        // Only forward-only and scroll-insensitive sets are reported. Any concurrency check below
        // also fails for other types.
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
    {
        return supportsResultSetType(type)
                && (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
    }

    // An updatable result set changes and removes its own rows in place; an inserted row is not
    // added to it.
    public boolean ownUpdatesAreVisible(int type) throws SQLException
    {
        return true;
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException
    {
        return true;
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean updatesAreDetected(int type) throws SQLException
    {
        return false;
    }

    public boolean deletesAreDetected(int type) throws SQLException
    {
        return false;
    }

    public boolean insertsAreDetected(int type) throws SQLException
    {
        return false;
    }

    public boolean supportsBatchUpdates() throws SQLException
    {
        return true;
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern,
            int[] types) throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }

    public Connection getConnection() throws SQLException
    {
        return connection;
    }

    /**
     * Single quotes doubled, for a pattern written into a quoted literal.
     */
    protected String escapeQuotes(String s)
    {
        // "O'Brien" becomes "O''Brien".
        return s.replace("'", "''");
    }

    protected int getMaxNameLength() throws SQLException
    {
        // 0 means not read yet. If the query returns no row the value stays 0, and the next call
        // queries again.
        if (maxNameLength == 0)
        {
            Statement stmt = connection.createStatement();
            try
            {
                ResultSet rs = stmt.executeQuery("SELECT typlen FROM sys_catalog.sys_type WHERE oid = "
                        + KBTypeInfo.KDB_NAME);
                if (rs.next())
                    maxNameLength = rs.getInt(1) - 1;
            }
            finally
            {
                stmt.close();
            }
        }
        return maxNameLength;
    }

    private int getSetting(String name) throws SQLException
    {
        Statement stmt = connection.createStatement();
        try
        {
            ResultSet rs = stmt.executeQuery("SHOW " + name);
            rs.next();
            return rs.getInt(1);
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * A schema filter as getFunctions applies it: a null or empty pattern applies none.
     */
    private void addSchemaFilter(StringBuffer sql, Vector params, String column, String pattern)
    {
        // An empty schema pattern is treated like null, while addFilter alone would match only
        // empty names.
        if (pattern != null && pattern.length() > 0)
            addFilter(sql, params, column, pattern, true);
    }

    /**
     * Adds "AND column LIKE ?" (or "= ?" for a plain name) unless the value is null; the value is
     * upper-cased when the connection is not case sensitive.
     */
    private void addFilter(StringBuffer sql, Vector params, String column, String value, boolean like)
    {
        if (value == null)
            return;
        // Upper-casing matches the server's folding of unquoted names. Without it, "emp" would not
        // find EMP.
        if (!connection.getCaseSensitive())
            value = value.toUpperCase();
        sql.append(" AND ").append(column);
        // "=" is used where the JDBC argument is a name and not a pattern.
        if (!like)
            sql.append(" = ?");
        else if (connection.getDatabaseVersion() >= 40100)
            sql.append(" LIKE ? ESCAPE '\\'");
        else
            sql.append(" LIKE ?");
        params.addElement(value);
    }

    /**
     * Runs a catalog query; the statement is closed together with its result set.
     */
    protected ResultSet executeMetaQuery(String sql, Vector params) throws SQLException
    {
        PreparedStatement stmt = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++)
            stmt.setString(i + 1, (String) params.elementAt(i));
        BaseResultSet rs = (BaseResultSet) stmt.executeQuery();
        rs.setTemporaryStatement(stmt);
        return rs;
    }

    /**
     * Reads and closes a result set, so that further lookups on the connection do not run
     * while it is open.
     */
    private static Vector readRows(ResultSet rs) throws SQLException
    {
        Vector rows = new Vector();
        // Every value is copied as text, so callers parse numbers and booleans themselves.
        int count = rs.getMetaData().getColumnCount();
        while (rs.next())
        {
            String[] row = new String[count];
            for (int i = 0; i < count; i++)
                row[i] = rs.getString(i + 1);
            rows.addElement(row);
        }
        // Closing here also releases the statement tied to the result set by executeMetaQuery.
        rs.close();
        return rows;
    }

    /**
     * DATA_TYPE, TYPE_NAME, column size, length, decimal digits and radix of a server type.
     */
    private Object[] describeType(long typeOid, int typmod) throws SQLException
    {
        // describeType returns six entries: SQL type, type name, precision, length, scale and
        // radix. Callers read them by index, and some skip the length entry.
        Oid oid = new Oid(typeOid, connection.getOidBytes());
        int sqlType = connection.getSQLType(oid);
        HashMap map = KBTypeInfo.getTypeMetaData(sqlType, typmod, connection.getVarhdrsz());
        return new Object[]{new Integer(sqlType),
                KBTypeInfo.getDatabaseTypeName(oid, typmod, connection, connection.getPGType(oid)),
                map.get("precision"), map.get("length"), map.get("scale"), map.get("radix")};
    }

    /**
     * A result set made in the driver: rows are Object arrays, sent in text form.
     */
    protected ResultSet createMetaDataResultSet(String[] columns, Oid[] types, Vector rows)
            throws SQLException
    {
        Field[] fields = new Field[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            // Width is chosen by reference: varchar columns get the name length, int4 gets 4, int2
            // gets 2, and any other type, here boolean, gets 1.
            int length = types[i] == iVarcharOid ? getMaxNameLength() : types[i] == iInt4Oid ? 4
                    : types[i] == iInt2Oid ? 2 : 1;
            fields[i] = new Field(connection, columns[i], types[i], length);
        }
        Vector tuples = new Vector();
        for (int r = 0; r < rows.size(); r++)
        {
            Object[] row = (Object[]) rows.elementAt(r);
            byte[][] tuple = new byte[row.length][];
            for (int i = 0; i < row.length; i++)
            {
                // Booleans become "t" or "f", other values their toString text, and a null stays a
                // null entry, which is a SQL NULL.
                if (row[i] instanceof Boolean)
                    tuple[i] = connection.getEncoding().encode(((Boolean) row[i]).booleanValue() ? "t" : "f");
                else if (row[i] != null)
                    tuple[i] = connection.getEncoding().encode(row[i].toString());
            }
            tuples.addElement(tuple);
        }
        // The statement only carries the built rows, and it is closed together with the result
        // set.
        Statement stmt = connection.createStatement();
        BaseResultSet rs = ((BaseStatement) stmt).createResultSet(fields, tuples, "SELECT", 0, 0, false);
        rs.setTemporaryStatement(stmt);
        return rs;
    }

    private static Object[] dropColumns(Object[] row, int from, int count)
    {
        // The array is created with the source's runtime component type, so the result can be cast
        // back to String[] or Oid[]. Length 21, from 13 and count 3 copy entries 0 to 12, then
        // entries 16 to 20 into 13 to 17, giving 18 entries.
        Object[] result = (Object[]) java.lang.reflect.Array.newInstance(row.getClass().getComponentType(),
                row.length - count);
        System.arraycopy(row, 0, result, 0, from);
        System.arraycopy(row, from + count, result, from, row.length - from - count);
        return result;
    }

    private static String[] split(String s, String separator)
    {
        // null stays null, which callers read as "no list". An empty string gives an empty array
        // and not one empty field.
        if (s == null)
            return null;
        if (s.length() == 0)
            return new String[0];
        // A limit of -1 keeps trailing empty fields, so "a," gives two entries. The separator is
        // used as a regular expression.
        return s.split(separator, -1);
    }

    /**
     * A LIKE pattern match for names found in the driver: % and _ are wildcards and a
     * backslash makes the next character plain.
     */
    private static boolean likeMatches(String pattern, String name)
    {
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            // A backslash quotes the next character, and a trailing lone backslash is quoted as
            // itself. The pattern "P\_%" gives a regex that matches "P_X" but not "PAX".
            if (c == '\\' && i + 1 < pattern.length())
                regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if (c == '%')
                regex.append(".*");
            else if (c == '_')
                regex.append('.');
            else
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        // matches needs the whole name to fit and compares case-sensitively, so callers upper-case
        // the pattern first when the connection is not case sensitive.
        return name.matches(regex.toString());
    }
}
