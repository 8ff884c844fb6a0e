/*
 * Metadata layer for JDBC 4 function lookups. getFunctionColumns reuses the procedure-column
 * queries and relabels the first three columns, while getFunctions builds its own catalog query
 * over sys_proc, sys_namespace and sys_description. Both upper-case their name patterns when the
 * connection is not case-sensitive, and both choose the query shape by server version. The
 * remaining methods here throw a KSQLException.
 */
package com.mirozo.jdbc4;

import com.mirozo.Driver;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2ResultSet;
import com.mirozo.jdbc3.AbstractJdbc3DatabaseMetaData;
import com.mirozo.util.KSQLException;

import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class AbstractJdbc4DatabaseMetaData extends AbstractJdbc3DatabaseMetaData
{

	public AbstractJdbc4DatabaseMetaData( AbstractJdbc4Connection conn )
	{
		super(conn);
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException
	{
		throw new KSQLException("kingbase.unimplemented");
	}

	public ResultSet getClientInfoProperties() throws SQLException
	{
		throw new KSQLException("kingbase.unimplemented");
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern,
			String functionNamePattern, String columnNamePattern)
			throws SQLException
	{
		if(!connection.getCaseSensitive()) {
			catalog=(catalog==null?null:catalog.toUpperCase());
			schemaPattern = (schemaPattern==null?null:schemaPattern.toUpperCase());
			functionNamePattern = (functionNamePattern==null?null:functionNamePattern.toUpperCase());
			columnNamePattern = (columnNamePattern==null?null:columnNamePattern.toUpperCase());
		}
		ResultSet result = null;		
		// Servers reporting 50100 or higher use the SV5 query and others use SV4. The result must
		// be an AbstractJdbc2ResultSet for the cast below.
		if(connection.getDatabaseVersion()>=50100){
			result = getProcedureColumnsSV5(catalog, schemaPattern, functionNamePattern, columnNamePattern, true);
		}else{
			result = getProcedureColumnsSV4(catalog, schemaPattern, functionNamePattern, columnNamePattern, true);
		}
		
		// set column name and type
		Field[] field = ((AbstractJdbc2ResultSet)result).getFields();
		// The first three columns get function-style names: new varchar Fields, sized by
		// getMaxNameLength, are written into the array that getFields returns.
		field[0] = new Field(connection, "FUNCTION_CAT", iVarcharOid, getMaxNameLength());
		field[1] = new Field(connection, "FUNCTION_SCHEM", iVarcharOid, getMaxNameLength());
		field[2] = new Field(connection, "FUNCTION_NAME", iVarcharOid, getMaxNameLength());
		
		return result; 
	}
	
	public ResultSet getFunctions(String catalog, String schemaPattern,
			String functionNamePattern) throws SQLException
	{
		if ( Driver.isDebug )
			Driver.debug("GetProcedures parameter:catalog:"+catalog +" schemaPattern:"+schemaPattern+" functionNamePattern:"+functionNamePattern);
		int dbVersion =  connection.getDatabaseVersion();
		//参数校正
		if(!connection.getCaseSensitive()) {
			schemaPattern = (schemaPattern==null?null:schemaPattern.toUpperCase());
			functionNamePattern = (functionNamePattern==null?null:functionNamePattern.toUpperCase());
		}
		
		//其实这个还是根据systable取数据
		StringBuilder sql = new StringBuilder();
		// Three NULL columns sit between FUNCTION_NAME and REMARKS, and FUNCTION_TYPE is the
		// constant 2, giving eight columns. Servers at 60103 or higher add FUNCTION_STATUS as a
		// ninth.
		sql.append("SELECT NULL AS FUNCTION_CAT, " + 
				"n.nspname AS FUNCTION_SCHEM, " +
				"p.proname AS FUNCTION_NAME, " + 
				"NULL, " + 
				"NULL, " + 
				"NULL, " + 
				"d.description AS REMARKS, " + 
				2 + " AS FUNCTION_TYPE ");
		if (dbVersion >= 60103)
		{
			sql.append(" ,prostatus AS FUNCTION_STATUS ");
		}
		
		// Descriptions are left-joined, so functions without a comment still appear, with a null
		// REMARKS.
		sql.append(" FROM sys_catalog.sys_namespace n, sys_catalog.sys_proc p ").append(
				" LEFT JOIN sys_catalog.sys_description d ON (p.oid=d.objoid) ")
						.append(" LEFT JOIN sys_catalog.sys_class c ON (d.classoid=c.oid AND c.relname='SYS_PROC') ")
						.append(" LEFT JOIN sys_catalog.sys_namespace pn ON (c.relnamespace=pn.oid AND pn.nspname='SYS_CATALOG') ")
						.append(" WHERE p.pronamespace=n.oid ");
		
		// A null or empty schema pattern adds no schema filter. Quotes are escaped before the
		// pattern goes into the LIKE literal, and servers at 40100 or higher get an explicit
		// backslash escape character.
		if ( schemaPattern != null && !"".equals(schemaPattern) )
		{
			sql.append(" AND n.nspname LIKE '").append(escapeQuotes(schemaPattern) + "'");
			// version check
			if ( dbVersion >= 40100 )
			{
				sql.append(" ESCAPE '\\'");
			}
		}
		// Unlike the schema pattern, an empty function pattern still adds a filter, and LIKE ''
		// matches only an empty name, so null must be passed to list every function.
		if ( functionNamePattern != null)
		{
			sql.append(" AND p.proname LIKE '").append(escapeQuotes(functionNamePattern) + "'");
			// version check
			if ( dbVersion >= 40100 )
			{
				sql.append(" ESCAPE '\\'");
			}
		}
		//type is not trigger
		sql.append(" AND p.protype = 'f'");
		//sortby
		sql.append(" ORDER BY FUNCTION_SCHEM, FUNCTION_NAME ");
		
		//run sql
		Statement stmt = connection.createStatement();
        		BaseResultSet rs;
        		try {
        			rs = (BaseResultSet)stmt.executeQuery(sql.toString());
        		} catch (SQLException e) {
        			stmt.close();
        			throw e;
        		}
        		// The statement is closed here only when executeQuery fails. On success it stays
        		// open and is attached to the result set with setTemporaryStatement.
        		rs.setTemporaryStatement(stmt);
		return rs;
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException
	{
		throw new KSQLException("kingbase.unimplemented");
	}

	public ResultSet getSchemas(String catalog, String schemaPattern)
			throws SQLException
	{
		
		throw new KSQLException("kingbase.unimplemented");
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
	{
		throw new KSQLException("kingbase.unimplemented");
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		throw new KSQLException("kingbase.unimplemented");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		throw new KSQLException("kingbase.unimplemented");
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException
	{
		throw new KSQLException("kingbase.unimplemented");
	}

	public ResultSet getPseudoColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}
}
