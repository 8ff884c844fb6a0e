/*
 * Turns a JDBC statement's SQL and bound values into one execution and hands its result back
 * through the JDBC getters. Construction splits the SQL, or for a call first rewrites it through
 * parseCall. The setters then fill the bind slots through bindIndex and bind. Every execute,
 * executeQuery, executeUpdate and batch entry ends in executeFragments, which checks the slots,
 * may rewrite the values as literals or wrap a select in a declared cursor, and passes the pieces
 * to QueryExecutor. The fields result, updateCount and outRowRead carry each run's outcome to the
 * OUT getters, which read the first row through checkIndex.
 */
package com.mirozo.jdbc2;

import com.mirozo.Driver;
import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseConnection;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.QueryExecutor;
import com.mirozo.jdbc3.AbstractJdbc3Statement;
import com.mirozo.util.CachedResultSet;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KBbytea;
import com.mirozo.util.KBobject;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The JDBC 2 statement: plain, prepared and callable statements share it. The SQL is split at its
 * placeholders into m_sqlFragments, the binds are kept as values with their type names, and
 * QueryExecutor runs them: on the extended protocol the values go in a Bind message, otherwise
 * each is put into the SQL text as a literal. A call ({call ...} or {? = call ...}) takes its
 * parameters from the catalog, and its OUT values are read from the row it returns.
 */
public abstract class AbstractJdbc2Statement implements BaseStatement
{
    // The connection that made this statement
    protected AbstractJdbc2Connection connection;

    // The result of the last execution; for a call, the row that holds its OUT values
    public AbstractJdbc2ResultSet result = null;

    // The SQL as given, and as it runs, split at its placeholders (one more fragment than binds)
    protected String sql = null;
    /**
     * Invariant: m_sqlFragments has one more entry than each of the three bind arrays, and
     * setFragments sets all four together; the initial single empty fragment matches zero slots.
     */
    protected String[] m_sqlFragments = new String[]{""};
    /**
     * Slot i holds the value for the placeholder between fragments i and i+1, its server type name
     * (such as "int4" or "date"), and whether any setter has filled it; executeFragments refuses
     * to run while a flag is false.
     */
    protected Object[] m_binds = new Object[0];
    protected String[] m_bindTypes = new String[0];
    protected boolean[] m_binds_isSet = new boolean[0];

    // The parameters as the catalog or the server describes them; QueryExecutor reads their types
    public Parameter[] parameters = new Parameter[0];
    /**
     * Built from the placeholder count either in the constructor or in parseCall; it maps a
     * parameter index to its catalog entry (getParIndex) and to its column in the call's result
     * row (getLocation).
     */
    protected ParameterMetaData pmd = null;

    // A call, and the routine it calls
    public boolean isFunction = false;
    public boolean isProcedure = false;
    protected boolean isEscape = false;
    public boolean funcWithStart = false;
    public boolean returnCursor = false;
    protected String proname = null;
    protected String schname = null;
    /**
     * Every dotted part of the routine name except the last; null when the name has no schema.
     */
    protected String[] schemaAndpackage = null;
    // the types registered for the OUT parameters, by parameter index
    private int[] outTypes = new int[0];
    /**
     * Whether checkIndex has already moved result onto its row; executeFragments clears it before
     * each run so the new result is advanced exactly once.
     */
    private boolean outRowRead = false;

    // The statement prepared on the server, and its portals
    private String statementName = null;
    /**
     * portalID only counts up, so each portal of this statement gets a fresh number; deallocate
     * and isParseSended tell close whether the server holds a prepared statement to release.
     */
    private int portalID = 0;
    private boolean deallocate = false;
    public boolean isParseSended = false;
    private boolean useServerPrepare = true;

    // A declared cursor, and the transaction the statement opened for a cursor
    public boolean isDeclare = false;
    public boolean isNeedCommit = false;
    /**
     * Either given through setCursorName or made by executeFragments as "C_" plus the connection's
     * counter, which overwrites any given name.
     */
    private String cursorName = null;

    /**
     * -1 means no count: nothing has run, or the last result held rows; executeUpdate turns -1
     * into 0.
     */
    protected int updateCount = -1;
    protected int maxrows = 0;
    protected int maxFieldSize = 0;
    protected int fetchSize = 0;
    protected int fetchDirection = ResultSet.FETCH_FORWARD;
    protected int timeout = 0;
    protected boolean escapeProcessing = true;
    protected int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    protected int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    protected int resultSetHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    protected SQLWarning warnings = null;
    protected ResultSetMetaData rsmd = null;
    protected Vector batch = null;
    protected boolean isClosed = false;
    /**
     * When not null after a run, executeFragments ends the transaction that binding the large
     * object opened.
     */
    protected Oid UpdatedOrInsertedLargeObjOID = null;

    public AbstractJdbc2Statement(AbstractJdbc2Connection c)
    {
        connection = c;
        // Escape processing and fetch size start from the connection's settings and can be changed
        // afterwards per statement.
        escapeProcessing = c.getEscape();
        fetchSize = c.getFetchSize();
    }

    public AbstractJdbc2Statement(AbstractJdbc2Connection c, String sql) throws SQLException
    {
        this(c);
        this.sql = sql;
        // parseCall runs only for a CallableStatement and gives null when the text is no call, so
        // such text takes the plain path. For "{? = call f(?)}" it gives "select * from f(?)": two
        // fragments and one slot, while outTypes keeps two entries for the original two
        // placeholders.
        String s = this instanceof CallableStatement ? parseCall(sql) : null;
        if (s == null)
        {
            // Example: "select * from t where a = ? and b = '?'" splits into two fragments,
            // because the quoted question mark is no placeholder, so one bind slot results.
            s = escapeProcessing ? replaceEscapes(sql) : sql;
            setFragments(splitSql(s));
            outTypes = new int[m_binds.length];
            // The plain path builds its parameter metadata here; the call path already built it
            // inside parseCall from the original text.
            pmd = new ParameterMetaData(m_binds.length, this);
            parameters = pmd.parameters;
        }
        else
            setFragments(splitSql(s));
    }

    /**
     * getObject uses this to open a result set over a cursor whose name a call returned.
     */
    public abstract KBRefCursorResultSet createRefCursorResultSet(String cursorName) throws SQLException;

    // the JDBC 4 stream setters that the ones with a length hand on to
    public abstract void setAsciiStream(int parameterIndex, InputStream x) throws SQLException;

    public abstract void setBinaryStream(int parameterIndex, InputStream x) throws SQLException;

    public abstract void setCharacterStream(int parameterIndex, Reader reader) throws SQLException;

    /**
     * Resets every bind: values set before this call are dropped, and the slot count becomes the
     * fragment count minus one.
     */
    private void setFragments(String[] fragments)
    {
        m_sqlFragments = fragments;
        int n = fragments.length - 1;
        m_binds = new Object[n];
        m_bindTypes = new String[n];
        m_binds_isSet = new boolean[n];
    }

    // ------------------------------------------------------------------ parsing the SQL

    /**
     * Reads a call, {call name(args)} or {? = call name(args)}, and gives the SQL that runs it:
     * CALL for a procedure, a select over the function otherwise. Gives null for any other text.
     */
    private String parseCall(String text) throws SQLException
    {
        // Surrounding braces are required; the trimmed text must both start with "{" and end with
        // "}".
        String s = text.trim();
        if (!s.startsWith("{") || !s.endsWith("}"))
            return null;
        s = s.substring(1, s.length() - 1).trim();
        boolean start = false;
        // "? =" may be spaced freely, as in "{ ?  =  call f }"; a question mark not followed by
        // "=" means the text is no call.
        if (s.startsWith("?"))
        {
            s = s.substring(1).trim();
            if (!s.startsWith("="))
                return null;
            start = true;
            s = s.substring(1).trim();
        }
        // "call" is matched case-insensitively and must be followed by whitespace, so "{call}" and
        // "{callf()}" both give null.
        if (s.length() < 5 || !s.substring(0, 4).equalsIgnoreCase("call")
                || !Character.isWhitespace(s.charAt(4)))
            return null;
        isEscape = true;
        funcWithStart = start;
        s = s.substring(5).trim();
        // The name runs up to the first "(" and the arguments up to the last ")". For "{call
        // s.p(?, 1)}" the name is "s.p" and the arguments are "?, 1"; without parentheses the
        // arguments are empty.
        int open = s.indexOf('(');
        int close = s.lastIndexOf(')');
        String name = (open < 0 ? s : s.substring(0, open)).trim();
        String args = open < 0 || close < open ? "" : s.substring(open + 1, close).trim();
        if (escapeProcessing)
            args = replaceEscapes(args);

        // name, schema.name, or schema.package.name
        String[] parts = name.replace("\"", "").split("\\.");
        proname = parts[parts.length - 1];
        if (parts.length > 1)
        {
            schname = parts[0];
            schemaAndpackage = new String[parts.length - 1];
            System.arraycopy(parts, 0, schemaAndpackage, 0, parts.length - 1);
        }
        // The "? =" form is taken as a function without asking the catalog. Otherwise column 8 of
        // getProcedures, the routine type, decides; when the catalog has no row both flags stay
        // false and the text runs as a plain CALL.
        if (funcWithStart)
            isFunction = true;
        else
        {
            ResultSet rs = getConnection().getMetaData().getProcedures(null, schname, proname);
            if (rs.next())
            {
                if (rs.getShort(8) == DatabaseMetaData.procedureNoResult)
                    isProcedure = true;
                else
                    isFunction = true;
            }
            rs.close();
        }

        // The count covers the original text, including a leading "?" of "? =". "{? = call f(?,
        // ?)}" counts 3.
        int count = splitSql(text).length - 1;
        outTypes = new int[count];
        pmd = new ParameterMetaData(count, this);
        parameters = pmd.parameters;
        if (isFunction && (parameters.length == 0
                || parameters[0].parIOType != DatabaseMetaData.procedureColumnReturn))
        {
            // A function's first parameter is read as its return value. The catalog has none for a
            // function that gives its results in OUT parameters or returns nothing.
            Parameter ret = new Parameter();
            ret.parIOType = DatabaseMetaData.procedureColumnReturn;
            ret.parKDBType = KBTypeInfo.KDB_VOID;
            Parameter[] all = new Parameter[parameters.length + 1];
            all[0] = ret;
            System.arraycopy(parameters, 0, all, 1, parameters.length);
            parameters = pmd.parameters = all;
        }
        if (isFunction || isProcedure)
        {
            // The placeholder map, positions and allocation are built only when the catalog or the
            // "? =" form identified the routine; getParIndex and getLocation depend on them.
            pmd.initMapPlaceholderToParameter(text);
            pmd.setParpos();
            pmd.setParAllocation();
        }
        // A returned cursor keeps its placeholder, as the first argument, bound as void.
        returnCursor = funcWithStart && parameters.length > 0 && parameters[0].parKDBType == 1790;
        // For name f and arguments "1" with a returned cursor the call becomes "f(?, 1)", or
        // "f(?)" without arguments; a function then runs as "select * from f(?, 1)".
        String call = name + "(" + (returnCursor ? (args.length() > 0 ? "?, " : "?") : "") + args + ")";
        return isFunction ? "select * from " + call : "call " + call;
    }

    /**
     * The index just past the quoted text, comment or dollar-quoted string that starts at i, or i
     * when none starts there.
     */
    private static int skipQuoted(String s, int i)
    {
        int n = s.length();
        char c = s.charAt(i);
        if (c == '\'' || c == '"')
        {
            for (int j = i + 1; j < n; j++)
            {
                // A doubled quote character continues the quoted text, so 'it''s' is skipped as a
                // whole.
                if (s.charAt(j) == c)
                {
                    if (j + 1 < n && s.charAt(j + 1) == c)
                        j++;
                    else
                        return j + 1;
                }
            }
            return n;
        }
        if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-')
        {
            // A line comment ends just past its newline, or at the end of text with none.
            int j = s.indexOf('\n', i);
            return j < 0 ? n : j + 1;
        }
        if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*')
        {
            int j = s.indexOf("*/", i + 2);
            return j < 0 ? n : j + 2;
        }
        // A "$" preceded by an identifier character is no opening tag. The tag holds only letters
        // and underscores, so "$1" stays ordinary text while "$$" and "$x$" open strings that end
        // at the same tag.
        if (c == '$' && (i == 0 || !Character.isJavaIdentifierPart(s.charAt(i - 1))))
        {
            int j = i + 1;
            while (j < n && (Character.isLetter(s.charAt(j)) || s.charAt(j) == '_'))
                j++;
            if (j < n && s.charAt(j) == '$')
            {
                String tag = s.substring(i, j + 1);
                int end = s.indexOf(tag, j + 1);
                return end < 0 ? n : end + tag.length();
            }
        }
        return i;
    }

    /**
     * Splits SQL at the ? placeholders that stand outside quotes and comments.
     */
    protected static String[] splitSql(String s)
    {
        // Always gives at least one fragment: empty text gives one empty fragment. "a = ? and b =
        // ?" gives "a = ", " and b = " and "".
        Vector v = new Vector();
        int start = 0;
        int i = 0;
        while (i < s.length())
        {
            int j = skipQuoted(s, i);
            if (j > i)
            {
                // Quoted text and comments are jumped over whole, so a "?" inside them never
                // splits.
                i = j;
                continue;
            }
            if (s.charAt(i) == '?')
            {
                v.addElement(s.substring(start, i));
                start = i + 1;
            }
            i++;
        }
        v.addElement(s.substring(start));
        String[] fragments = new String[v.size()];
        v.copyInto(fragments);
        return fragments;
    }

    /**
     * Replaces the JDBC escapes {fn ...}, {d ...}, {t ...}, {ts ...}, {escape ...}, {oj ...} and
     * {call ...} with the server's SQL; an escape inside another is replaced first.
     */
    protected String replaceEscapes(String s)
    {
        // Text without a brace is given back unchanged without copying.
        if (s.indexOf('{') < 0)
            return s;
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < s.length())
        {
            int j = skipQuoted(s, i);
            if (j > i)
            {
                out.append(s.substring(i, j));
                i = j;
                continue;
            }
            char c = s.charAt(i);
            if (c != '{')
            {
                out.append(c);
                i++;
                continue;
            }
            // find the matching brace
            int depth = 0;
            int k = i;
            while (k < s.length())
            {
                int q = skipQuoted(s, k);
                if (q > k)
                {
                    k = q;
                    continue;
                }
                if (s.charAt(k) == '{')
                    depth++;
                else if (s.charAt(k) == '}' && --depth == 0)
                    break;
                k++;
            }
            // An opening brace without a match is copied with the rest of the text unchanged.
            if (k >= s.length())
            {
                out.append(s.substring(i));
                break;
            }
            // The body is replaced first, so an inner escape is already SQL when the outer keyword
            // is read.
            String body = replaceEscapes(s.substring(i + 1, k)).trim();
            int w = 0;
            while (w < body.length() && Character.isLetter(body.charAt(w)))
                w++;
            // The keyword is the leading letters, compared in lower case: "{FN ucase(x)}" gives
            // "ucase(x)" and "{oj t left join u on c}" gives "t left join u on c".
            String keyword = body.substring(0, w).toLowerCase();
            String rest = body.substring(w).trim();
            if (keyword.equals("fn") || keyword.equals("oj") || keyword.equals("call"))
                out.append(keyword.equals("call") ? "call " + rest : rest);
            else if (keyword.equals("d"))
                out.append("DATE ").append(rest);
            else if (keyword.equals("t"))
                out.append("TIME ").append(rest);
            else if (keyword.equals("ts"))
                out.append("TIMESTAMP ").append(rest);
            else if (keyword.equals("escape"))
                out.append("ESCAPE ").append(rest);
            else
                out.append('{').append(body).append('}');
            i = k + 1;
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ running

    /**
     * The extended protocol carries the binds as values when QueryExecutor takes that path (the
     * same test as its sendQueryPV3); otherwise they go into the SQL text as literals.
     */
    protected boolean isExtendedPath(int bindCount)
    {
        // Zero binds always take the literal path, as do older protocols or a connection without
        // server-side prepare, the extended protocol, or prepared execution.
        return bindCount > 0 && connection.getKBProtocolVersion() >= 30000
                && connection.getIsUseServerPrepare() && connection.isExtendedProtocol()
                && connection.getExecutePreparedStatement();
    }

    /**
     * Runs SQL fragments and their binds, keeps the result and tells whether it holds rows.
     */
    protected boolean executeFragments(String[] fragments, Object[] binds, boolean[] isSet, String[] types)
            throws SQLException
    {
        checkClosed();
        // An unset parameter is refused before anything is sent, by the index the caller gave it.
        for (int i = 0; i < isSet.length; i++)
        {
            if (!isSet[i])
                throw new KSQLException("kingbase.prep.param", new Integer(funcWithStart && !returnCursor ? i + 2 : i + 1));
        }
        // The previous result is closed and the run state reset before the new query, so a failure
        // below leaves no stale result or count.
        closeResult();
        warnings = null;
        updateCount = -1;
        outRowRead = false;
        Object[] sent = binds;
        if (!isExtendedPath(binds.length))
        {
            sent = new Object[binds.length];
            // On the literal path every value becomes SQL text such as "(-5)" or "E'x'", which
            // QueryExecutor puts in place of its placeholder.
            for (int i = 0; i < binds.length; i++)
                sent[i] = toLiteral(binds[i], types[i]);
            if (isFunction)
            {
                // A placeholder bound as void (an OUT value, a returned cursor) is no argument: the
                // server leaves it out on the extended path, and the text leaves it out with its
                // comma.
                Vector frags = new Vector();
                Object[] values = new Object[binds.length];
                boolean[] set = new boolean[binds.length];
                StringBuffer frag = new StringBuffer(fragments[0]);
                int n = 0;
                // Without a returned cursor, parameter 0 of the "? =" form is the return value and
                // owns no placeholder, so the walk starts at 1.
                int j = funcWithStart && !returnCursor ? 1 : 0;
                for (int i = 0; i < binds.length; i++)
                {
                    // Parameters without a placeholder, such as constant arguments, are skipped so
                    // that slot i meets its own parameter.
                    while (j < parameters.length && !parameters[j].isQuestionMark)
                        j++;
                    Parameter par = j < parameters.length ? parameters[j++] : null;
                    if (par != null && (par.parKDBType == KBTypeInfo.KDB_VOID
                            || par.parIOType == DatabaseMetaData.procedureColumnReturn))
                    {
                        String next = fragments[i + 1];
                        // With fragments "select * from f(", ", " and ")" and the first slot void,
                        // the second fragment loses its comma. With the second slot void instead,
                        // the comma at the end of ", " is cut. Either way one value and two
                        // fragments remain.
                        if (next.trim().startsWith(","))
                            next = next.substring(next.indexOf(',') + 1);
                        else if (frag.toString().trim().endsWith(","))
                            frag.setLength(frag.lastIndexOf(","));
                        frag.append(next);
                        continue;
                    }
                    frags.addElement(frag.toString());
                    values[n] = sent[i];
                    set[n++] = isSet[i];
                    frag = new StringBuffer(fragments[i + 1]);
                }
                frags.addElement(frag.toString());
                fragments = new String[frags.size()];
                frags.copyInto(fragments);
                // Only the n kept values and their flags go on; the dropped slots leave no gap.
                sent = Arrays.copyOf(values, n);
                isSet = Arrays.copyOf(set, n);
            }
        }
        // The text rebuilt here marks each remaining placeholder with "?", whatever path the
        // values take.
        StringBuffer text = new StringBuffer(fragments[0]);
        for (int i = 1; i < fragments.length; i++)
            text.append('?').append(fragments[i]);
        QueryExecutor.setQuery(text.toString());

        if (connection.getIsSaveResultSet())
        {
            // On a cache hit the cached rows are the result: nothing is sent, and updateCount
            // stays -1.
            BaseResultSet cached = CachedResultSet.getResultSetCached(this, getPreparedSQL(), sent);
            if (cached != null)
            {
                result = (AbstractJdbc2ResultSet) cached;
                return true;
            }
        }
        // Without client cursors a forward-only query's rows come from a declared cursor, fetchSize
        // at a time (see AbstractJdbc2ResultSet.next); its text holds the values as literals.
        boolean declare = !connection.getIsClientCursor() && fetchSize > 0 && !isFunction
                && resultSetType == ResultSet.TYPE_FORWARD_ONLY
                && fragments[0].trim().toLowerCase().startsWith("select");
        if (declare)
        {
            // With fetchSize 50 the query becomes "declare C_3 cursor for select ...; fetch 50
            // from C_3", with every value already written as a literal.
            cursorName = "C_" + connection.getCursorCounter();
            StringBuffer query = new StringBuffer("declare " + cursorName + " cursor for " + fragments[0]);
            for (int i = 1; i < fragments.length; i++)
                query.append(toLiteral(binds[i - 1], types[i - 1])).append(fragments[i]);
            fragments = new String[]{query + "; fetch " + fetchSize + " from " + cursorName};
            // No values are sent, since the declared text holds them all.
            sent = new Object[0];
        }
        // A cursor that a call returns, or a declared one, lives only as long as its transaction;
        // one declared in the transaction that another cursor opened may be the last to close it.
        if ((isCursorCall() || declare) && connection.getAutoCommit() && (!connection.getIsBegin()
                || declare && ((AbstractJdbc3Statement) this).isMultipleConDeclaredCurs()))
        {
            // "begin;" is sent only when no transaction is open; isNeedCommit is set in both
            // cases, which the multiple-cursor test alone can reach.
            if (!connection.getIsBegin())
                connection.execSQL("begin;");
            isNeedCommit = true;
        }
        TimerTask cancelTask = null;
        if (timeout > 0)
        {
            cancelTask = new TimerTask()
            {
                public void run()
                {
                    try
                    {
                        connection.cancelQuery();
                    }
                    catch (Exception e)
                    {
                        // the query ends by itself
                    }
                }
            };
            // The delay is in milliseconds, taken in long arithmetic: 30 seconds give 30000.
            connection.addTimerTask(cancelTask, timeout * 1000L);
        }
        try
        {
            result = (AbstractJdbc2ResultSet) QueryExecutor.execute(fragments, sent, isSet, this);
        }
        finally
        {
            // The timer task is cancelled whether the query returned or threw, so it cannot fire
            // on a later query of the connection.
            if (cancelTask != null)
            {
                cancelTask.cancel();
                connection.purgeTimerTasks();
            }
            // The transaction that binding a large object opened under autocommit ends with the
            // statement that bound it.
            if (UpdatedOrInsertedLargeObjOID != null && connection.getBeginByLob() && connection.getAutoCommit())
            {
                connection.setBeginByLob(false);
                connection.execSQL("commit;");
            }
        }
        // Reached only after a successful run; a failure leaves isDeclare as it was.
        isDeclare = declare;
        // A result with no fields carries no rows, so its update count becomes the statement's;
        // one with fields keeps updateCount at -1.
        if (result.fields == null)
            updateCount = result.updateCount;
        return result.fields != null;
    }

    private boolean isCursorCall()
    {
        if (returnCursor)
            return true;
        for (int i = 0; i < outTypes.length; i++)
        {
            if (outTypes[i] == Types.REF_CURSOR || outTypes[i] == KBTypeInfo.CURSOR)
                return true;
        }
        return false;
    }

    /**
     * A bound value as an SQL literal, for the simple query and protocol 2.
     */
    protected String toLiteral(Object value, String type) throws SQLException
    {
        // A null value is written as the bare keyword null, without any type.
        if (value == null)
            return "null";
        if (value instanceof byte[])
        {
            // The server version decides the bytea text form: at or above 40100 KBbytea writes it
            // with its own prefix and suffix, below that it is quoted here.
            if (connection.getDatabaseVersion() >= 40100)
                return KBbytea.toSYSString((byte[]) value, connection, Types.BINARY, KBbytea.WITH_PREFIX_SUFFIX);
            return "'" + KBbytea.toSYSStringV3((byte[]) value) + "'";
        }
        // toPlainString avoids exponent notation: a BigDecimal of 1E+3 is written as 1000.
        String s = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        // Boolean values are written bare as true or false.
        if (value instanceof Boolean)
            return s;
        // a negative number in parentheses, so that a minus sign before it makes no comment;
        // NaN and Infinity are quoted
        if (value instanceof Number && s.length() > 0 && Character.isDigit(s.charAt(s.length() - 1)))
            return s.charAt(0) == '-' ? "(" + s + ")" : s;
        // an escape string, read alike whether or not the server takes backslashes as escapes
        String literal = "E'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
        // Date and time values carry a typed literal prefix, e.g. a "date" value "x" becomes DATE
        // E'x'; any other type name keeps only the escape string, such as E'O''Brien'.
        if ("date".equals(type))
            return "DATE " + literal;
        if ("time".equals(type))
            return "TIME " + literal;
        if ("timestamp".equals(type))
            return "TIMESTAMP " + literal;
        return literal;
    }

    protected void closeResult() throws SQLException
    {
        if (result != null)
        {
            // The field is cleared before close, so even when close throws, the statement holds no
            // closed result.
            AbstractJdbc2ResultSet r = result;
            result = null;
            r.close();
        }
    }

    protected void checkClosed() throws SQLException
    {
        if (isClosed)
            throw new KSQLException("This statement has been closed.");
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        // A run without rows is an error here, even though it has already happened.
        if (!execute(sql))
            throw new KSQLException("kingbase.unexpected");
        return result;
    }

    public int executeUpdate(String sql) throws SQLException
    {
        execute(sql);
        // -1, meaning no count, is reported as 0.
        return updateCount < 0 ? 0 : updateCount;
    }

    public boolean execute(String sql) throws SQLException
    {
        checkClosed();
        // The text is stored after escape replacement and runs as one fragment with no binds, so
        // any "?" in it is passed as is.
        this.sql = escapeProcessing ? replaceEscapes(sql) : sql;
        return executeFragments(new String[]{this.sql}, new Object[0], new boolean[0], new String[0]);
    }

    public ResultSet executeQuery() throws SQLException
    {
        if (!execute())
            throw new KSQLException("kingbase.unexpected");
        return result;
    }

    public int executeUpdate() throws SQLException
    {
        execute();
        return updateCount < 0 ? 0 : updateCount;
    }

    public boolean execute() throws SQLException
    {
        // The slot arrays go in as they are; on the extended path QueryExecutor receives the very
        // m_binds array.
        return executeFragments(m_sqlFragments, m_binds, m_binds_isSet, m_bindTypes);
    }

    public ResultSet getResultSet() throws SQLException
    {
        checkClosed();
        // Null after an update or before any run, as the JDBC contract asks.
        return result != null && result.fields != null ? result : null;
    }

    public int getUpdateCount() throws SQLException
    {
        checkClosed();
        return updateCount;
    }

    /**
     * The server gives one result for each execution, so there are no more.
     */
    public boolean getMoreResults() throws SQLException
    {
        checkClosed();
        closeResult();
        updateCount = -1;
        return false;
    }

    public void close() throws SQLException
    {
        // Closing twice does nothing.
        if (isClosed)
            return;
        closeResult();
        // With SavePreparedStatement the connection keeps its prepared statements for reuse.
        if (this instanceof PreparedStatement && !(this instanceof CallableStatement)
                && connection.getSavePreparedNum() > 0 && connection.stmts != null
                && connection.stmts.contains(this))
            return;
        // Deallocation is sent only when the server may hold a parsed statement and the connection
        // is still open.
        if ((deallocate || isParseSended) && !connection.isClosed())
            deallocateStatement();
        connection.removeStatement(this);
        isClosed = true;
    }

    public void cancel() throws SQLException
    {
        try
        {
            // SQL errors pass through unchanged; any other failure of the cancel request is
            // wrapped.
            connection.cancelQuery();
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    // ------------------------------------------------------------------ batches

    public void addBatch(String sql) throws SQLException
    {
        checkClosed();
        if (batch == null)
            batch = new Vector();
        String s = escapeProcessing ? replaceEscapes(sql) : sql;
        // Each entry holds the four arguments of executeFragments in their order: fragments,
        // values, set flags and type names; a text entry has no binds.
        batch.addElement(new Object[]{new String[]{s}, new Object[0], new boolean[0], new String[0]});
    }

    public void addBatch() throws SQLException
    {
        checkClosed();
        if (batch == null)
            batch = new Vector();
        // The three slot arrays are cloned so that setters called after addBatch do not change the
        // queued entry; the fragments are shared, since setFragments replaces that array rather
        // than writing into it.
        batch.addElement(new Object[]{m_sqlFragments, m_binds.clone(), m_binds_isSet.clone(),
                m_bindTypes.clone()});
    }

    public void clearBatch() throws SQLException
    {
        batch = null;
    }

    /**
     * Runs the entries one by one and gives the update count of each. From protocol 3.3 on, a
     * prepared statement's entries go in one Bind message as its parameter groups.
     */
    public int[] executeBatch() throws SQLException
    {
        checkClosed();
        // The batch is detached before anything runs, so it is empty afterwards whether the run
        // succeeds or fails.
        Vector entries = batch;
        batch = null;
        if (entries == null)
            return new int[0];
        int[] counts = new int[entries.size()];
        int done = 0;
        try
        {
            Object[] first = (Object[]) entries.elementAt(0);
            // The first entry decides for all: with protocol 3.3 or later and the extended path,
            // QueryExecutor sends the whole batch at once, and no entry gets its own count.
            if (connection.getKBProtocolVersion() >= 30300 && isExtendedPath(((Object[]) first[1]).length))
            {
                closeResult();
                result = (AbstractJdbc2ResultSet) QueryExecutor.executeBatch(entries, this);
                Arrays.fill(counts, Statement.SUCCESS_NO_INFO);
                done = counts.length;
            }
            for (; done < counts.length; done++)
            {
                Object[] e = (Object[]) entries.elementAt(done);
                executeFragments((String[]) e[0], (Object[]) e[1], (boolean[]) e[2], (String[]) e[3]);
                // Each entry runs through executeFragments on its own; an entry that returned
                // rows, leaving -1, is counted as SUCCESS_NO_INFO.
                counts[done] = updateCount < 0 ? Statement.SUCCESS_NO_INFO : updateCount;
            }
        }
        catch (SQLException e)
        {
            // The exception carries counts only for the entries that finished: a failure in the
            // third entry gives two. A failure of the single-message path gives none.
            int[] ran = new int[done];
            System.arraycopy(counts, 0, ran, 0, done);
            BatchUpdateException b = new BatchUpdateException(e.getMessage(), e.getSQLState(), ran);
            b.setNextException(e);
            throw b;
        }
        return counts;
    }

    // ------------------------------------------------------------------ what QueryExecutor uses

    public BaseConnection getKBConnection()
    {
        return connection;
    }

    public Connection getConnection() throws SQLException
    {
        return connection;
    }

    public void addWarning(String msg, String sqlState)
    {
        SQLWarning w = new SQLWarning(msg, sqlState);
        // Warnings form a chain through setNextWarning, oldest first; executeFragments and
        // clearWarnings drop the whole chain.
        if (warnings == null)
            warnings = w;
        else
            warnings.setNextWarning(w);
    }

    public String getStatementName()
    {
        return statementName;
    }

    public void makeStatementName() throws SQLException
    {
        // Each name comes from the connection's counter, e.g. "S_7".
        statementName = "S_" + connection.getPreparedCounter();
    }

    public int incPortalID()
    {
        // Pre-increment, so the first portal is 1.
        return ++portalID;
    }

    public void setDeallocateStatement(boolean deallocate)
    {
        this.deallocate = deallocate;
    }

    /**
     * Closes the statement prepared on the server; the next execution parses it again.
     */
    public void deallocateStatement() throws SQLException
    {
        // The server is asked to close only when a name exists; the flags are cleared either way,
        // so the next run parses again.
        if (statementName != null)
            new QueryExecutor().closeStatementExtended(this);
        statementName = null;
        isParseSended = false;
        deallocate = false;
    }

    public Parameter[] getParameter()
    {
        return parameters;
    }

    public String[] getM_bindTypes()
    {
        return m_bindTypes;
    }

    public void setResultSetMetaData(ResultSetMetaData rsmd)
    {
        this.rsmd = rsmd;
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkClosed();
        // Metadata given through setResultSetMetaData wins; otherwise a result with rows supplies
        // its own.
        if (rsmd == null && result != null && result.fields != null)
            return result.getMetaData();
        return rsmd;
    }

    /**
     * The SQL text the result set cache keeps a prepared statement's rows under; only a prepared
     * statement has one.
     */
    public String getPreparedSQL()
    {
        // Null here keys the result set cache lookup in executeFragments; a prepared statement
        // gives its own text.
        return null;
    }

    public void setPreparedSQL(String preparedStatementSQL)
    {
    }

    public boolean IsSameSQLStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException
    {
        return false;
    }

    public boolean isUseServerPrepare()
    {
        return useServerPrepare;
    }

    public void setUseServerPrepare(boolean useServerPrepare)
    {
        this.useServerPrepare = useServerPrepare;
    }

    public String toString()
    {
        // Gives the original SQL, or after execute(String) the escape-replaced text; never null.
        return sql == null ? "" : sql;
    }

    // ------------------------------------------------------------------ settings

    public int getMaxFieldSize() throws SQLException
    {
        return maxFieldSize;
    }

    public void setMaxFieldSize(int max) throws SQLException
    {
        // 0 is accepted; only negative sizes are refused.
        if (max < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        maxFieldSize = max;
    }

    public int getMaxRows() throws SQLException
    {
        return maxrows;
    }

    public void setMaxRows(int max) throws SQLException
    {
        if (max < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        maxrows = max;
    }

    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        escapeProcessing = enable;
    }

    public int getQueryTimeout() throws SQLException
    {
        return timeout;
    }

    public void setQueryTimeout(int seconds) throws SQLException
    {
        // 0 means no timeout: executeFragments starts a cancel timer only when this is above zero.
        if (seconds < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        timeout = seconds;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return warnings;
    }

    public void clearWarnings() throws SQLException
    {
        warnings = null;
    }

    public void setCursorName(String name) throws SQLException
    {
        cursorName = name;
    }

    public String getCursorName() throws SQLException
    {
        return cursorName;
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        fetchDirection = direction;
    }

    public int getFetchDirection() throws SQLException
    {
        return fetchDirection;
    }

    public void setFetchSize(int rows) throws SQLException
    {
        if (rows < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        // 0 turns off the declared cursor path of executeFragments; negative sizes are refused.
        fetchSize = rows;
    }

    public int getFetchSize() throws SQLException
    {
        return fetchSize;
    }

    public int getResultSetConcurrency() throws SQLException
    {
        return resultSetConcurrency;
    }

    public void setResultSetConcurrency(int concurrency)
    {
        resultSetConcurrency = concurrency;
    }

    public int getResultSetType() throws SQLException
    {
        return resultSetType;
    }

    public void setResultSetType(int type)
    {
        resultSetType = type;
    }

    public int getResultSetHoldability() throws SQLException
    {
        return resultSetHoldability;
    }

    public void setResultSetHoldability(int holdability)
    {
        resultSetHoldability = holdability;
    }

    // ------------------------------------------------------------------ binding parameters

    /**
     * The bind slot of a parameter index, or -1 for the return value of {? = call ...}, which has
     * no placeholder.
     */
    private int bindIndex(int parameterIndex) throws SQLException
    {
        // A closed statement is refused before the index is checked.
        checkClosed();
        int i = parameterIndex - 1;
        // For "{? = call f(?)}" index 1 gives -1 and index 2 gives slot 0; for plain "a = ? and b
        // = ?" index 1 gives slot 0.
        if (funcWithStart && !returnCursor)
        {
            if (parameterIndex == 1)
                return -1;
            i--;
        }
        // Index 0 or below, and any index past the last slot, are refused; in the "? =" form index
        // 0 becomes -2 and is caught by the first test.
        if (parameterIndex < 1 || i >= m_binds.length)
            throw new KSQLException("kingbase.par.colIndex");
        return i;
    }

    protected void bind(int parameterIndex, Object value, String type) throws SQLException
    {
        int i = bindIndex(parameterIndex);
        // A value bound to the return value is dropped silently, as it has no slot.
        if (i < 0)
            return;
        m_binds[i] = value;
        m_bindTypes[i] = type;
        m_binds_isSet[i] = true;
    }

    /**
     * Maps a JDBC type code to the server type name kept with the value; every type not listed,
     * such as VARCHAR, CLOB or OTHER, becomes "text".
     */
    private static String typeName(int sqlType)
    {
        switch (sqlType)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
                return "int2";
            case Types.INTEGER:
                return "int4";
            case Types.BIGINT:
                return "int8";
            case Types.REAL:
                return "float4";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "float8";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "numeric";
            case Types.BIT:
            case Types.BOOLEAN:
                return "bool";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "timestamp";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "bytea";
            case Types.SQLXML:
                return "SQLXML";
            default:
                return "text";
        }
    }

    public void clearParameters() throws SQLException
    {
        // The slot count stays, but every slot is unset, so execution is refused until all are
        // bound again.
        Arrays.fill(m_binds, null);
        Arrays.fill(m_bindTypes, null);
        Arrays.fill(m_binds_isSet, false);
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        // A null value still carries a type name, so setNull(1, Types.INTEGER) binds null as
        // "int4".
        bind(parameterIndex, null, typeName(sqlType));
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // The given type name is ignored; only the JDBC type code is used.
        setNull(parameterIndex, sqlType);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        bind(parameterIndex, Boolean.valueOf(x), "bool");
    }

    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        // A byte is widened to a Short, as typeName has no one-byte integer type.
        bind(parameterIndex, Short.valueOf(x), "int2");
    }

    public void setShort(int parameterIndex, short x) throws SQLException
    {
        bind(parameterIndex, Short.valueOf(x), "int2");
    }

    public void setInt(int parameterIndex, int x) throws SQLException
    {
        bind(parameterIndex, Integer.valueOf(x), "int4");
    }

    public void setLong(int parameterIndex, long x) throws SQLException
    {
        bind(parameterIndex, Long.valueOf(x), "int8");
    }

    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        bind(parameterIndex, Float.valueOf(x), "float4");
    }

    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        bind(parameterIndex, Double.valueOf(x), "float8");
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.NUMERIC);
        else
            bind(parameterIndex, x, "numeric");
    }

    public void setString(int parameterIndex, String x) throws SQLException
    {
        setString(parameterIndex, x, "text");
    }

    /**
     * Binds text under the given type name.
     */
    public void setString(int parameterIndex, String x, String type) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.VARCHAR);
        else
            bind(parameterIndex, x, type);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.BINARY);
        else
            bind(parameterIndex, x, "bytea");
    }

    public void setOid(int parameterIndex, Oid x) throws SQLException
    {
        bind(parameterIndex, x, "oid");
    }

    private static String format(java.util.Date x, String pattern, Calendar cal)
    {
        // A new formatter each call, since SimpleDateFormat instances keep state; the calendar
        // only supplies the time zone.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(cal.getTimeZone());
        return f.format(x);
    }

    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.DATE);
        else
            bind(parameterIndex, x.toString(), "date");
    }

    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        if (x == null || cal == null)
            setDate(parameterIndex, x);
        else
            bind(parameterIndex, format(x, "yyyy-MM-dd", cal), "date");
    }

    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.TIME);
        else
            bind(parameterIndex, x.toString(), "time");
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        if (x == null || cal == null)
            setTime(parameterIndex, x);
        else
            bind(parameterIndex, format(x, "HH:mm:ss.SSS", cal), "time");
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.TIMESTAMP);
        else
            bind(parameterIndex, x.toString(), "timestamp");
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        if (x == null || cal == null)
            setTimestamp(parameterIndex, x);
        else
        {
            // Nanoseconds are padded to nine digits by adding one billion and dropping the leading
            // 1: 5000 nanoseconds give 1000005000 and then "000005000".
            String nanos = Integer.toString(1000000000 + x.getNanos()).substring(1);
            bind(parameterIndex, format(x, "yyyy-MM-dd HH:mm:ss", cal) + "." + nanos, "timestamp");
        }
    }

    /**
     * At most length bytes of a stream.
     */
    static byte[] read(InputStream x, int length) throws SQLException
    {
        try
        {
            // A negative length reads nothing and gives an empty array.
            byte[] buf = new byte[Math.max(length, 0)];
            int n = 0;
            int r;
            // Reading stops at the length or at the end of the stream; a 10-byte request on a
            // 4-byte stream gives a 4-byte array.
            while (n < buf.length && (r = x.read(buf, n, buf.length - n)) > 0)
                n += r;
            return n == buf.length ? buf : Arrays.copyOf(buf, n);
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.unusual");
        }
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.VARCHAR);
        else
            setAsciiStream(parameterIndex, new ByteArrayInputStream(read(x, length)));
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.VARCHAR);
        else
        {
            try
            {
                // The bytes are read as UTF-8; every Java platform must support that charset.
                setString(parameterIndex, new String(read(x, length), "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new KSQLException("kingbase.unusual");
            }
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.BINARY);
        else
            setBinaryStream(parameterIndex, new ByteArrayInputStream(read(x, length)));
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
    {
        if (reader == null)
        {
            setNull(parameterIndex, Types.VARCHAR);
            return;
        }
        try
        {
            // At most length characters are read before the JDBC 4 setter takes the text from
            // memory; a negative length gives empty text.
            char[] buf = new char[Math.max(length, 0)];
            int n = 0;
            int r;
            while (n < buf.length && (r = reader.read(buf, n, buf.length - n)) > 0)
                n += r;
            setCharacterStream(parameterIndex, new StringReader(new String(buf, 0, n)));
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.unusual");
        }
    }

    /**
     * A Blob of this driver binds the large object it stands for; any other is copied.
     */
    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.BLOB);
        else if (x instanceof AbstractJdbc2Blob)
            setOid(parameterIndex, ((AbstractJdbc2Blob) x).oid);
        else
            setBinaryStream(parameterIndex, x.getBinaryStream());
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.CLOB);
        else if (x instanceof AbstractJdbc2Clob)
            setOid(parameterIndex, ((AbstractJdbc2Clob) x).oid);
        else
            setCharacterStream(parameterIndex, x.getCharacterStream());
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        // Order matters: java.sql Date, Time and Timestamp are subclasses of java.util.Date, so
        // they are tested first. Null is bound with Types.OTHER, thus as "text".
        if (x == null)
            setNull(parameterIndex, Types.OTHER);
        else if (x instanceof String)
            setString(parameterIndex, (String) x);
        else if (x instanceof BigDecimal)
            setBigDecimal(parameterIndex, (BigDecimal) x);
        else if (x instanceof Short || x instanceof Byte)
            setShort(parameterIndex, ((Number) x).shortValue());
        else if (x instanceof Integer)
            setInt(parameterIndex, ((Integer) x).intValue());
        else if (x instanceof Long)
            setLong(parameterIndex, ((Long) x).longValue());
        else if (x instanceof Float)
            setFloat(parameterIndex, ((Float) x).floatValue());
        else if (x instanceof Double)
            setDouble(parameterIndex, ((Double) x).doubleValue());
        else if (x instanceof Number)
            bind(parameterIndex, x, "numeric");
        else if (x instanceof Boolean)
            setBoolean(parameterIndex, ((Boolean) x).booleanValue());
        else if (x instanceof byte[])
            setBytes(parameterIndex, (byte[]) x);
        else if (x instanceof char[])
            setString(parameterIndex, new String((char[]) x));
        else if (x instanceof Date)
            setDate(parameterIndex, (Date) x);
        else if (x instanceof Time)
            setTime(parameterIndex, (Time) x);
        else if (x instanceof Timestamp)
            setTimestamp(parameterIndex, (Timestamp) x);
        else if (x instanceof java.util.Date)
            setTimestamp(parameterIndex, new Timestamp(((java.util.Date) x).getTime()));
        else if (x instanceof Blob)
            setBlob(parameterIndex, (Blob) x);
        else if (x instanceof Clob)
            setClob(parameterIndex, (Clob) x);
        else if (x instanceof Oid)
            setOid(parameterIndex, (Oid) x);
        else if (x instanceof KBobject)
            setString(parameterIndex, ((KBobject) x).getValue(), ((KBobject) x).getType());
        else
            setString(parameterIndex, x.toString());
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        // Scale -1 means no rounding.
        setObject(parameterIndex, x, targetSqlType, -1);
    }

    /**
     * Converts the value to the target type first; a scale rounds a DECIMAL or NUMERIC value.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, targetSqlType);
            return;
        }
        try
        {
            switch (targetSqlType)
            {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                case Types.BIGINT:
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // Every numeric target passes through BigDecimal: a Boolean gives 1 or 0, and
                    // any other value its trimmed text, so "abc" raises NumberFormatException and
                    // is refused below.
                    BigDecimal d = x instanceof Boolean ? new BigDecimal(((Boolean) x).booleanValue() ? 1 : 0)
                            : new BigDecimal(x.toString().trim());
                    // Only DECIMAL and NUMERIC are rounded, half up: "2.345" with scale 2 becomes
                    // 2.35.
                    if (scale >= 0 && (targetSqlType == Types.DECIMAL || targetSqlType == Types.NUMERIC))
                        d = d.setScale(scale, BigDecimal.ROUND_HALF_UP);
                    bind(parameterIndex, d, typeName(targetSqlType));
                    return;
                case Types.BIT:
                case Types.BOOLEAN:
                    String b = x.toString().trim();
                    // "true" and "t" in any case are true; a Number is true when not zero; any
                    // other text is true only as "1", so "yes" binds false.
                    setBoolean(parameterIndex, b.equalsIgnoreCase("true") || b.equalsIgnoreCase("t")
                            || (x instanceof Number ? ((Number) x).doubleValue() != 0 : b.equals("1")));
                    return;
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                    setString(parameterIndex, x.toString());
                    return;
                case Types.DATE:
                    // A java.util.Date is converted through its milliseconds; any other value is
                    // sent as its text under "date".
                    if (x instanceof java.util.Date)
                        setDate(parameterIndex, new Date(((java.util.Date) x).getTime()));
                    else
                        bind(parameterIndex, x.toString(), "date");
                    return;
                case Types.TIME:
                    if (x instanceof java.util.Date)
                        setTime(parameterIndex, new Time(((java.util.Date) x).getTime()));
                    else
                        bind(parameterIndex, x.toString(), "time");
                    return;
                case Types.TIMESTAMP:
                    // A Timestamp keeps its full toString text, nanoseconds included; another
                    // java.util.Date is converted through its milliseconds first.
                    if (x instanceof java.util.Date && !(x instanceof Timestamp))
                        setTimestamp(parameterIndex, new Timestamp(((java.util.Date) x).getTime()));
                    else
                        bind(parameterIndex, x.toString(), "timestamp");
                    return;
                default:
                    // Any other target is ignored, and the value is bound by its own Java type.
                    setObject(parameterIndex, x);
            }
        }
        catch (NumberFormatException e)
        {
            throw new KSQLException("kingbase.stat.illegalpara");
        }
    }

    // ------------------------------------------------------------------ OUT parameters

    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        checkClosed();
        // The bound is the placeholder count of the original text, so for "{? = call f(?)}"
        // indexes 1 and 2 are valid.
        if (parameterIndex < 1 || parameterIndex > outTypes.length)
            throw new KSQLException("kingbase.par.colIndex");
        outTypes[parameterIndex - 1] = sqlType;
        // A statement whose routine was not identified only records the type, which getObject
        // reads.
        if (!isFunction && !isProcedure)
            return;
        // pmd maps the JDBC index to the catalog parameter; isregist marks it registered.
        Parameter par = parameters[pmd.getParIndex(parameterIndex)];
        par.isregist = true;
        if (par.parIOType == DatabaseMetaData.procedureColumnOut
                || par.parIOType == DatabaseMetaData.procedureColumnReturn)
        {
            // The placeholder of an OUT value is bound as null. A function takes no argument for
            // it: a void placeholder is left out of the call by the server.
            if (isFunction && par.parIOType == DatabaseMetaData.procedureColumnOut)
                par.parKDBType = KBTypeInfo.KDB_VOID;
            // For the "? =" return value bindIndex gives -1, so this bind does nothing; an INOUT
            // parameter keeps the value its setter bound.
            bind(parameterIndex, null, typeName(sqlType));
        }
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        registerOutParameter(parameterIndex, sqlType);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        registerOutParameter(parameterIndex, sqlType);
    }

    /**
     * The column of the call's result row that holds a parameter's OUT value.
     */
    protected int checkIndex(int parameterIndex) throws SQLException
    {
        checkClosed();
        // Calling a getter before a call has run, or after one that returned no rows, is an error.
        if (result == null || result.fields == null)
            throw new KSQLException("No results were returned by the call.");
        // Only the first getter after each run moves to the row; later ones read that same row.
        if (!outRowRead)
        {
            outRowRead = true;
            result.next();
        }
        if (isFunction || isProcedure)
            return pmd.getLocation(parameterIndex);
        return parameterIndex;
    }

    public boolean wasNull() throws SQLException
    {
        // False when nothing has run.
        return result != null && result.wasNull();
    }

    public String getString(int parameterIndex) throws SQLException
    {
        // Each typed getter goes through checkIndex, so the first one of any kind moves to the row
        // and maps the index to its column.
        return result.getString(checkIndex(parameterIndex));
    }

    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        return result.getBoolean(checkIndex(parameterIndex));
    }

    public byte getByte(int parameterIndex) throws SQLException
    {
        return result.getByte(checkIndex(parameterIndex));
    }

    public short getShort(int parameterIndex) throws SQLException
    {
        return result.getShort(checkIndex(parameterIndex));
    }

    public int getInt(int parameterIndex) throws SQLException
    {
        return result.getInt(checkIndex(parameterIndex));
    }

    public long getLong(int parameterIndex) throws SQLException
    {
        return result.getLong(checkIndex(parameterIndex));
    }

    public float getFloat(int parameterIndex) throws SQLException
    {
        return result.getFloat(checkIndex(parameterIndex));
    }

    public double getDouble(int parameterIndex) throws SQLException
    {
        return result.getDouble(checkIndex(parameterIndex));
    }

    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        return result.getBigDecimal(checkIndex(parameterIndex), scale);
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        return result.getBigDecimal(checkIndex(parameterIndex));
    }

    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        return result.getBytes(checkIndex(parameterIndex));
    }

    public Date getDate(int parameterIndex) throws SQLException
    {
        return result.getDate(checkIndex(parameterIndex));
    }

    public Date getDate(int parameterIndex, Calendar cal) throws SQLException
    {
        return result.getDate(checkIndex(parameterIndex), cal);
    }

    public Time getTime(int parameterIndex) throws SQLException
    {
        return result.getTime(checkIndex(parameterIndex));
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException
    {
        return result.getTime(checkIndex(parameterIndex), cal);
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        return result.getTimestamp(checkIndex(parameterIndex));
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
    {
        return result.getTimestamp(checkIndex(parameterIndex), cal);
    }

    /**
     * A parameter registered as a cursor gives a result set over the cursor it names.
     */
    public Object getObject(int parameterIndex) throws SQLException
    {
        // checkIndex runs first, so the row is in place before the cursor name is read.
        int column = checkIndex(parameterIndex);
        int type = outTypes[parameterIndex - 1];
        if (type == Types.REF_CURSOR || type == KBTypeInfo.CURSOR)
        {
            String name = result.getString(column);
            // The column holds the cursor's name; a null name gives null rather than a result set.
            return name == null ? null : createRefCursorResultSet(name);
        }
        return result.getObject(column);
    }

    public Object getObject(int parameterIndex, Map map) throws SQLException
    {
        // An empty or null type map is the same as no map; any entries are refused.
        if (map == null || map.isEmpty())
            return getObject(parameterIndex);
        throw Driver.notImplemented();
    }

    public Ref getRef(int parameterIndex) throws SQLException
    {
        return result.getRef(checkIndex(parameterIndex));
    }

    public Blob getBlob(int parameterIndex) throws SQLException
    {
        return result.getBlob(checkIndex(parameterIndex));
    }

    public Clob getClob(int parameterIndex) throws SQLException
    {
        return result.getClob(checkIndex(parameterIndex));
    }

    public Array getArray(int parameterIndex) throws SQLException
    {
        return result.getArray(checkIndex(parameterIndex));
    }
}
