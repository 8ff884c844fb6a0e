/*
 * Extends the JDBC 2 statement with JDBC 3 behaviour in three groups. getParameterMetaData picks a
 * description path by the server's protocol version. Generated keys come from rewriting an INSERT
 * with a RETURNING clause and moving the returned rows into generatedKeys. Every by-name parameter
 * method resolves the name through nameToIndex and then delegates to the index-based overload.
 * generatedKeys is cleared at the start of each keyed execution and filled only by keepKeys. When
 * returnsKeys is set, the no-argument execute takes the same keyed path, so a prepared INSERT
 * reports its keys as a plain Statement would.
 */
package com.mirozo.jdbc3;

import com.mirozo.Driver;
import com.mirozo.core.Field;
import com.mirozo.core.QueryExecutor;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.jdbc2.AbstractJdbc2Statement;
import com.mirozo.util.KSQLException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * The JDBC 3 statement: parameter metadata, generated keys, holdability and the parameters of a
 * call by name.
 */
public abstract class AbstractJdbc3Statement extends AbstractJdbc2Statement
{
    // set once the server has described the parameters
    protected boolean isParameterMetaDataGot = false;

    // the rows an INSERT returned as its generated keys
    private ResultSet generatedKeys = null;

    // set when the connection prepared the statement's INSERT with a RETURNING clause for its keys
    boolean returnsKeys = false;

    public AbstractJdbc3Statement(AbstractJdbc2Connection c)
    {
        super(c);
    }

    public AbstractJdbc3Statement(AbstractJdbc2Connection c, String sql) throws SQLException
    {
        super(c, sql);
    }

    /**
     * Subclasses supply the description used below protocol 3.1; the plain Jdbc4Statement throws
     * not-implemented for both this and the 3.1 variant.
     */
    public abstract ParameterMetaData getParameterMetaDataPV2() throws SQLException;

    public abstract ParameterMetaData getParameterMetaDataPV31() throws SQLException;

    /**
     * Protocol 3.1 and above describe the parameters on the server; older ones give those the
     * statement holds (a call's from the catalog).
     */
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        // The closed check comes first, so a closed statement fails before the connection is
        // consulted. Versions at or above 30100 get the server's description; every lower version
        // takes the PV2 path.
        checkClosed();
        if (connection.getKBProtocolVersion() >= 30100)
            return getParameterMetaDataPV31();
        return getParameterMetaDataPV2();
    }

    /**
     * Parses the statement on the server and has it describe the parameters.
     */
    public void getParameterMetaDataFromServerPV31() throws SQLException
    {
        // The SQL fragments go with the bind values and their set-flags, so the server parses the
        // same text the statement would execute.
        QueryExecutor.parseForMetaData(m_sqlFragments, m_binds, m_binds_isSet, this);
    }

    /**
     * True while another statement of the connection holds a declared cursor in the transaction
     * that the driver opened for cursors.
     */
    public boolean isMultipleConDeclaredCurs()
    {
        // Scans every statement the connection tracks, this one included. A null list or an empty
        // one gives false.
        Vector stmts = connection.stmts;
        for (int i = 0; stmts != null && i < stmts.size(); i++)
        {
            // Both flags must hold on the same statement; a declared cursor whose transaction
            // needs no commit does not count. Each element is cast, so the list must hold only
            // statements of this kind.
            if (((AbstractJdbc3Statement) stmts.elementAt(i)).isDeclare
                    && ((AbstractJdbc3Statement) stmts.elementAt(i)).isNeedCommit)
                return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ generated keys

    /**
     * The INSERT with a RETURNING clause that gives its generated keys: the named columns, else
     * the table's primary key where GeneratedKeyOptimize covers the table, else the whole row;
     * null for any other statement.
     */
    static String returningSql(AbstractJdbc2Connection connection, String sql, String[] columnNames)
            throws SQLException
    {
        // Strips trailing semicolons repeatedly, with the whitespace between them, so the clause
        // goes after the statement and not after a terminator. For example "insert into t values
        // (1) ; ;" becomes "insert into t values (1)".
        String s = sql.trim();
        while (s.endsWith(";"))
            s = s.substring(0, s.length() - 1).trim();
        // Only the first word is checked, ignoring case, and at least three words are needed
        // because the third is read as the table. "INSERT INTO t VALUES(1)" splits into four words
        // with "t" third. Anything else returns null, and the caller then runs the SQL unchanged.
        String[] words = s.split("\\s+");
        if (words.length < 3 || !words[0].equalsIgnoreCase("insert"))
            return null;
        // With no names and no primary key found, "*" returns the whole inserted row.
        String columns = "*";
        if (columnNames != null && columnNames.length > 0)
        {
            // Names are joined with ", " exactly as given, without quoting: {"id", "code"} gives
            // "id, code".
            StringBuffer b = new StringBuffer(columnNames[0]);
            for (int i = 1; i < columnNames.length; i++)
                b.append(", ").append(columnNames[i]);
            columns = b.toString();
        }
        else if (connection.isGeneratedKeyOptimize())
        {
            // A column list written without a space is cut off, so "t(a,b)" gives "t". Quotes are
            // then removed, so "s"."T" becomes s.T, which splits into schema s and table T. A word
            // that starts with "(" is kept whole, because paren must be above 0.
            String table = words[2];
            int paren = table.indexOf('(');
            if (paren > 0)
                table = table.substring(0, paren);
            table = table.replace("\"", "");
            String schema = null;
            int dot = table.indexOf('.');
            if (dot > 0)
            {
                schema = table.substring(0, dot);
                table = table.substring(dot + 1);
            }
            // A null generate set lets every table qualify; otherwise the upper-cased name must be
            // in it. getPrimaryKeys still receives the name in its original case.
            if (connection.getGenerateSet() == null || connection.getGenerateSet().contains(table.toUpperCase()))
            {
                // Column 4 of getPrimaryKeys is COLUMN_NAME. Each name is double-quoted and
                // joined, for example "id", "seq".
                ResultSet pk = connection.getMetaData().getPrimaryKeys(null, schema, table);
                StringBuffer b = new StringBuffer();
                while (pk.next())
                    b.append(b.length() > 0 ? ", " : "").append('"').append(pk.getString(4)).append('"');
                pk.close();
                // A table with no primary key rows keeps "*".
                if (b.length() > 0)
                    columns = b.toString();
            }
        }
        // Built from the trimmed text: "INSERT INTO t VALUES (1);" becomes "INSERT INTO t VALUES
        // (1) RETURNING *".
        return s + " RETURNING " + columns;
    }

    /**
     * Runs an INSERT with a RETURNING clause and keeps the rows it returns as the generated keys.
     */
    private boolean executeWithKeys(String sql, String[] columnNames) throws SQLException
    {
        checkClosed();
        // Cleared first, so keys from an earlier statement never survive one that returns none,
        // including the non-INSERT path below.
        generatedKeys = null;
        String s = returningSql(connection, sql, columnNames);
        // A statement that is not an INSERT runs as given and reports its result normally.
        if (s == null)
            return execute(sql);
        // keepKeys always returns false, so callers see an update, not a result set.
        return keepKeys(execute(s));
    }

    /**
     * The rows of an INSERT's RETURNING clause become the generated keys, their count the update
     * count.
     */
    private boolean keepKeys(boolean hasRows)
    {
        if (hasRows)
        {
            // The RETURNING rows move from the current result to generatedKeys, and their count
            // becomes the update count: inserting 3 rows returns 3 rows and reports 3. Nulling
            // result keeps getResultSet from also handing those rows out. When no rows came back,
            // the update count from execute stays.
            generatedKeys = result;
            updateCount = result.getTupleCount();
            result = null;
        }
        return false;
    }

    /**
     * A prepared INSERT that was given a RETURNING clause for its generated keys keeps its rows.
     */
    public boolean execute() throws SQLException
    {
        // Without a RETURNING clause, the parent's result is passed through untouched.
        if (!returnsKeys)
            return super.execute();
        generatedKeys = null;
        return keepKeys(super.execute());
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
        checkClosed();
        // Never returns null. With no keys, each call builds a fresh empty result set with zero
        // columns.
        if (generatedKeys == null)
            return createResultSet(new Field[0], new Vector(), "SELECT", 0, 0, false);
        return generatedKeys;
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        // Any other flag value runs the SQL plainly, with no RETURNING clause.
        if (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS)
            return executeWithKeys(sql, null);
        return execute(sql);
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        // Key columns by position are unsupported: a non-empty array throws.
        if (columnIndexes == null || columnIndexes.length == 0)
            return execute(sql);
        throw Driver.notImplemented();
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        // An empty or null array runs plainly. Unlike RETURN_GENERATED_KEYS, it gets no "*" or
        // primary-key clause.
        if (columnNames == null || columnNames.length == 0)
            return execute(sql);
        return executeWithKeys(sql, columnNames);
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        execute(sql, autoGeneratedKeys);
        // A negative update count is reported as 0.
        return updateCount < 0 ? 0 : updateCount;
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        execute(sql, columnIndexes);
        return updateCount < 0 ? 0 : updateCount;
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        execute(sql, columnNames);
        return updateCount < 0 ? 0 : updateCount;
    }

    public boolean getMoreResults(int current) throws SQLException
    {
        // The current flag is ignored; this behaves as getMoreResults() whatever the caller asks.
        return getMoreResults();
    }

    // ------------------------------------------------------------------ parameters by name

    /**
     * The index of the call's placeholder that binds the named parameter.
     */
    protected int nameToIndex(String parameterName) throws SQLException
    {
        // Walks placeholders 1 to pmd.parcount, maps each through getParIndex into parameters, and
        // compares colName ignoring case. The first match wins, so a duplicate name resolves to
        // its lowest placeholder. With pmd null, or no match, the loop ends and the driver error
        // is thrown. A null name throws NullPointerException once there is a placeholder to
        // compare.
        for (int k = 1; pmd != null && k <= pmd.parcount; k++)
        {
            if (parameterName.equalsIgnoreCase(parameters[pmd.getParIndex(k)].colName))
                return k;
        }
        throw new KSQLException("kingbase.call.parindex");
    }

    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        // A URL is bound as its string form; null binds a null string.
        setString(parameterIndex, x == null ? null : x.toString());
    }

    public URL getURL(int parameterIndex) throws SQLException
    {
        // The stored text is parsed again. Text that java.net.URL rejects surfaces as the driver's
        // generic error.
        String s = getString(parameterIndex);
        try
        {
            return s == null ? null : new URL(s);
        }
        catch (MalformedURLException e)
        {
            throw new KSQLException("kingbase.unusual");
        }
    }

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
        // This and every by-name method below follow one pattern: resolve the index, then
        // delegate. An unknown name throws before the index-based method runs, so nothing is
        // registered, bound or read.
        registerOutParameter(nameToIndex(parameterName), sqlType);
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
        registerOutParameter(nameToIndex(parameterName), sqlType, scale);
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
        registerOutParameter(nameToIndex(parameterName), sqlType, typeName);
    }

    public void setURL(String parameterName, URL val) throws SQLException
    {
        setURL(nameToIndex(parameterName), val);
    }

    public void setNull(String parameterName, int sqlType) throws SQLException
    {
        setNull(nameToIndex(parameterName), sqlType);
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
    {
        setNull(nameToIndex(parameterName), sqlType, typeName);
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException
    {
        setBoolean(nameToIndex(parameterName), x);
    }

    public void setByte(String parameterName, byte x) throws SQLException
    {
        setByte(nameToIndex(parameterName), x);
    }

    public void setShort(String parameterName, short x) throws SQLException
    {
        setShort(nameToIndex(parameterName), x);
    }

    public void setInt(String parameterName, int x) throws SQLException
    {
        setInt(nameToIndex(parameterName), x);
    }

    public void setLong(String parameterName, long x) throws SQLException
    {
        setLong(nameToIndex(parameterName), x);
    }

    public void setFloat(String parameterName, float x) throws SQLException
    {
        setFloat(nameToIndex(parameterName), x);
    }

    public void setDouble(String parameterName, double x) throws SQLException
    {
        setDouble(nameToIndex(parameterName), x);
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
    {
        setBigDecimal(nameToIndex(parameterName), x);
    }

    public void setString(String parameterName, String x) throws SQLException
    {
        setString(nameToIndex(parameterName), x);
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException
    {
        setBytes(nameToIndex(parameterName), x);
    }

    public void setDate(String parameterName, Date x) throws SQLException
    {
        setDate(nameToIndex(parameterName), x);
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
    {
        setDate(nameToIndex(parameterName), x, cal);
    }

    public void setTime(String parameterName, Time x) throws SQLException
    {
        setTime(nameToIndex(parameterName), x);
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
    {
        setTime(nameToIndex(parameterName), x, cal);
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException
    {
        setTimestamp(nameToIndex(parameterName), x);
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
    {
        setTimestamp(nameToIndex(parameterName), x, cal);
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
    {
        setAsciiStream(nameToIndex(parameterName), x, length);
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
    {
        setBinaryStream(nameToIndex(parameterName), x, length);
    }

    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
    {
        setCharacterStream(nameToIndex(parameterName), reader, length);
    }

    public void setObject(String parameterName, Object x) throws SQLException
    {
        setObject(nameToIndex(parameterName), x);
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
    {
        setObject(nameToIndex(parameterName), x, targetSqlType);
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
    {
        setObject(nameToIndex(parameterName), x, targetSqlType, scale);
    }

    public String getString(String parameterName) throws SQLException
    {
        return getString(nameToIndex(parameterName));
    }

    public boolean getBoolean(String parameterName) throws SQLException
    {
        return getBoolean(nameToIndex(parameterName));
    }

    public byte getByte(String parameterName) throws SQLException
    {
        return getByte(nameToIndex(parameterName));
    }

    public short getShort(String parameterName) throws SQLException
    {
        return getShort(nameToIndex(parameterName));
    }

    public int getInt(String parameterName) throws SQLException
    {
        return getInt(nameToIndex(parameterName));
    }

    public long getLong(String parameterName) throws SQLException
    {
        return getLong(nameToIndex(parameterName));
    }

    public float getFloat(String parameterName) throws SQLException
    {
        return getFloat(nameToIndex(parameterName));
    }

    public double getDouble(String parameterName) throws SQLException
    {
        return getDouble(nameToIndex(parameterName));
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        return getBigDecimal(nameToIndex(parameterName));
    }

    public byte[] getBytes(String parameterName) throws SQLException
    {
        return getBytes(nameToIndex(parameterName));
    }

    public Date getDate(String parameterName) throws SQLException
    {
        return getDate(nameToIndex(parameterName));
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException
    {
        return getDate(nameToIndex(parameterName), cal);
    }

    public Time getTime(String parameterName) throws SQLException
    {
        return getTime(nameToIndex(parameterName));
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException
    {
        return getTime(nameToIndex(parameterName), cal);
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException
    {
        return getTimestamp(nameToIndex(parameterName));
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
    {
        return getTimestamp(nameToIndex(parameterName), cal);
    }

    public Object getObject(String parameterName) throws SQLException
    {
        return getObject(nameToIndex(parameterName));
    }

    public Object getObject(String parameterName, Map map) throws SQLException
    {
        return getObject(nameToIndex(parameterName), map);
    }

    public Ref getRef(String parameterName) throws SQLException
    {
        return getRef(nameToIndex(parameterName));
    }

    public Blob getBlob(String parameterName) throws SQLException
    {
        return getBlob(nameToIndex(parameterName));
    }

    public Clob getClob(String parameterName) throws SQLException
    {
        return getClob(nameToIndex(parameterName));
    }

    public Array getArray(String parameterName) throws SQLException
    {
        return getArray(nameToIndex(parameterName));
    }

    public URL getURL(String parameterName) throws SQLException
    {
        return getURL(nameToIndex(parameterName));
    }
}
