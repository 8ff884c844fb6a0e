/*
 * Holds a query result as a Vector of rows, each a byte[][] with one entry per column, and moves a
 * cursor over it through current_row and this_row. Every getter reads one entry through getRaw,
 * which sets wasNullFlag, then decodes it with the connection's encoding and parses it. For a
 * declared cursor, next and isLast ask QueryExecutor for further batches, and fetchPosition keeps
 * row numbers counting across those batches. The update methods park values in updateValues.
 * insertRow, updateRow and deleteRow then build SQL for the table that checkUpdateable found, run
 * it through execute, and re-read rows with reloadRow; checkUpdateable runs first in each of these
 * because it fills tableName and keyColumns.
 */
package com.mirozo.jdbc2;

import com.mirozo.Driver;
import com.mirozo.core.BaseConnection;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.core.QueryExecutor;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KBbytea;
import com.mirozo.util.KBmoney;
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
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JDBC 2 result set: the rows that QueryExecutor collected (one byte[] per column, null for
 * SQL NULL, text unless the field is in binary format), read by index or label, moved over, and,
 * for an updatable result of one table with a primary key, written back through new SQL.
 */
public abstract class AbstractJdbc2ResultSet implements BaseResultSet
{
    /**
     * Taken from the statement in the constructor; text decoding, oid sizes and every SQL
     * statement an update sends go through it.
     */
    protected BaseConnection connection;
    protected BaseStatement statement;
    /**
     * Column descriptions; index i describes column i + 1, and getRaw checks its range against
     * this array's length.
     */
    protected Field fields[];
    /**
     * One byte[][] per row, with a null entry for SQL NULL; set to null by close, after which
     * getTupleCount reports 0.
     */
    protected Vector rows;
    /**
     * The row at current_row, or null when the cursor is before the first row, after the last row,
     * or closed; getRaw refuses to read when it is null.
     */
    protected byte[][] this_row;
    /**
     * Rewritten by getRaw on every column read, so wasNull reports on the most recent getter only.
     */
    protected boolean wasNullFlag = false;
    protected boolean isClosed = false;

    // set by a REF CURSOR result set once its rows are fetched
    protected boolean isInitialized = false;

    /**
     * Zero-based index into rows: -1 means before the first row and rows.size() means after the
     * last.
     */
    protected int current_row = -1;
    protected int updateCount;
    /**
     * Only getBitString looks at this, to unpack bit values that came in binary.
     */
    protected boolean binaryCursor;
    protected SQLWarning warnings = null;

    // a declared cursor's rows received up to the end of the batch in rows
    private int fetchPosition = 0;
    /**
     * Copied from the statement; 0 makes fetchNextBatch ask for all remaining rows at once.
     */
    private int fetchSize = 0;
    /**
     * Stored and returned only; no method that moves the cursor reads it.
     */
    private int fetchDirection = ResultSet.FETCH_FORWARD;
    /**
     * Closed together with this result set in close.
     */
    private Statement temporaryStatement = null;

    // hidden key columns at the end of fields; the metadata leaves them out
    private int numInternalKeys = 0;

    // updatable result sets: the table, the key columns (1-based) and the pending values
    private String tableName = null;
    private int[] keyColumns = null;
    /**
     * Pending values keyed by 1-based column number; Hashtable rejects null values, so a SQL NULL
     * is kept as NULL_VALUE, and a second update of the same column replaces the first.
     */
    private Hashtable updateValues = new Hashtable();
    private boolean onInsertRow = false;
    /**
     * Marker for an explicit NULL, told apart by identity in execute and updateRow.
     */
    private static final Object NULL_VALUE = new Object();

    // [yyyy-mm-dd] [hh:mm[:ss[.fraction]]] [+-hh[:mm[:ss]]] [BC]
    private static final Pattern DATETIME = Pattern.compile(
            "(?:(\\d+)-(\\d+)-(\\d+))?\\s*(?:(\\d+):(\\d+)(?::(\\d+)(?:\\.(\\d+))?)?)?\\s*"
            + "(?:([+-])(\\d\\d?)(?::?(\\d\\d))?(?::?(\\d\\d))?)?\\s*(BC)?");

    /**
     * A null statement leaves connection null and fetchSize 0, and getType and getConcurrency then
     * report forward-only and read-only.
     */
    public AbstractJdbc2ResultSet(BaseStatement statement, Field[] fields, Vector tuples, String status,
            int updateCount, long insertOID, boolean binaryCursor)
    {
        this.statement = statement;
        if (statement != null)
        {
            this.connection = statement.getKBConnection();
            this.fetchSize = ((AbstractJdbc2Statement) statement).fetchSize;
        }
        // The constructor and later refills share reInit, so both leave the same starting state.
        reInit(fields, tuples, status, updateCount, insertOID, binaryCursor);
    }

    /**
     * Fills the result set anew with what QueryExecutor received; the cursor goes before the
     * first row.
     */
    public void reInit(Field[] fields, Vector tuples, String status, int updateCount, long insertOID,
            boolean binaryCursor)
    {
        this.fields = fields;
        this.rows = tuples;
        this.updateCount = updateCount;
        this.binaryCursor = binaryCursor;
        // Every refill starts before its first row and drops insert-row mode and any pending
        // updates; status and insertOID are not kept.
        this.current_row = -1;
        this.this_row = null;
        this.onInsertRow = false;
        this.updateValues.clear();
    }

    public BaseStatement getKBStatement()
    {
        return statement;
    }

    public void setFetchPosition(int fetchPosition)
    {
        this.fetchPosition = fetchPosition;
    }

    public void setTemporaryStatement(Statement stmt)
    {
        this.temporaryStatement = stmt;
    }

    public Field[] getFields()
    {
        return fields;
    }

    public int getNumInternalKeys()
    {
        return numInternalKeys;
    }

    public int getColumnCount()
    {
        // A null fields array counts as zero columns, and a null rows Vector as zero rows.
        return fields == null ? 0 : fields.length;
    }

    public int getTupleCount()
    {
        return rows == null ? 0 : rows.size();
    }

    /**
     * True when the server described rows, other than the single void column a procedure call
     * gives.
     */
    public boolean reallyResultSetExceptVoid()
    {
        // Null fields mean the server described no rows; a single column that matches KDB_VOID
        // under Oid.compareTo also counts as no result.
        return fields != null
                && !(fields.length == 1 && fields[0].getOID().compareTo(KBTypeInfo.KDB_VOID));
    }

    // ------------------------------------------------------------------ moving

    /**
     * The rows of a declared cursor come in batches: past the last row of one, the next is
     * fetched, until one comes empty or the statement's row limit is met.
     */
    private void fetchNextBatch() throws SQLException
    {
        // A limit of 0 means no row limit.
        int maxRows = statement == null ? 0 : statement.getMaxRows();
        // Fetches only when a non-empty batch is held, the cursor sits on its last row or past it,
        // the statement declared a cursor, and the rows read so far are under the limit; once a
        // batch comes back empty, rows.size() > 0 fails and no further fetch is made.
        if (rows != null && rows.size() > 0 && current_row + 1 >= rows.size() && statement != null
                && ((AbstractJdbc2Statement) statement).isDeclare
                && (maxRows == 0 || fetchPosition < maxRows))
        {
            // Read before the call and recomputed after it, so fetchPosition always ends as the
            // row count through the end of the new batch: 50 rows already read plus a batch of 50
            // gives 100.
            int position = fetchPosition;
            // With fetchSize 50 and cursor c1 the text is "fetch 50 from c1"; with fetchSize 0 it
            // is "fetch all from c1".
            QueryExecutor.execute(new String[]{"fetch " + (fetchSize == 0 ? "all" : "" + fetchSize)
                    + " from " + ((AbstractJdbc2Statement) statement).getCursorName()},
                    new Object[0], this);
            fetchPosition = position + rows.size();
        }
    }

    public boolean next() throws SQLException
    {
        checkClosed();
        // Moving off the insert row happens here, before any bounds check.
        onInsertRow = false;
        // Runs before the bounds check, so a fresh batch counts when deciding whether a row
        // follows.
        fetchNextBatch();
        int maxRows = statement == null ? 0 : statement.getMaxRows();
        // getRow counts across batches, so with maxRows 10 the call made while on row 10 returns
        // false even if more rows are held.
        if (rows == null || current_row + 1 >= rows.size() || maxRows > 0 && getRow() >= maxRows)
        {
            // Parks the cursor after the last row so isAfterLast reports true.
            if (rows != null)
                current_row = rows.size();
            this_row = null;
            return false;
        }
        current_row++;
        this_row = (byte[][]) rows.elementAt(current_row);
        return true;
    }

    public boolean previous() throws SQLException
    {
        checkScrollable();
        // From row 0 this goes before the first row; from after the last row (index rows.size())
        // it lands on the last row.
        if (current_row - 1 < 0)
        {
            current_row = -1;
            this_row = null;
            return false;
        }
        current_row--;
        this_row = (byte[][]) rows.elementAt(current_row);
        return true;
    }

    public boolean absolute(int index) throws SQLException
    {
        checkScrollable();
        int size = getTupleCount();
        // a negative index counts back from the last row
        int internalIndex = index < 0 ? size + index : index - 1;
        // Both a zero index and a negative index that reaches past the first row leave the cursor
        // before the first row.
        if (internalIndex < 0)
        {
            beforeFirst();
            return false;
        }
        if (internalIndex >= size)
        {
            afterLast();
            return false;
        }
        current_row = internalIndex;
        this_row = (byte[][]) rows.elementAt(current_row);
        return true;
    }

    public boolean relative(int rowsToMove) throws SQLException
    {
        checkScrollable();
        // Moving back past the first row lands before it instead of wrapping: from index 0, a move
        // of -1 gives -1.
        if (current_row + rowsToMove < 0)
        {
            beforeFirst();
            return false;
        }
        // Converts back to the 1-based numbering that absolute takes: from index 2, a move of +2
        // calls absolute(5), which lands on index 4.
        return absolute(current_row + 1 + rowsToMove);
    }

    public boolean first() throws SQLException
    {
        checkScrollable();
        return absolute(1);
    }

    public boolean last() throws SQLException
    {
        checkScrollable();
        return absolute(-1);
    }

    public void beforeFirst() throws SQLException
    {
        checkScrollable();
        current_row = -1;
        this_row = null;
    }

    public void afterLast() throws SQLException
    {
        checkScrollable();
        current_row = getTupleCount();
        this_row = null;
    }

    public boolean isBeforeFirst() throws SQLException
    {
        checkClosed();
        // An empty result is never before its first row.
        return current_row < 0 && getTupleCount() > 0;
    }

    public boolean isAfterLast() throws SQLException
    {
        checkClosed();
        // a cursor's last batch comes empty after its rows
        return current_row >= getTupleCount() && (getTupleCount() > 0 || fetchPosition > 0
                && statement != null && ((AbstractJdbc2Statement) statement).isDeclare);
    }

    public boolean isFirst() throws SQLException
    {
        checkClosed();
        // getRow <= 1 keeps index 0 of a later cursor batch from counting: with fetchPosition 100
        // and a batch of 50, index 0 is row 51.
        return current_row == 0 && getTupleCount() > 0 && getRow() <= 1;
    }

    public boolean isLast() throws SQLException
    {
        checkClosed();
        // For a declared cursor, the last row held might not be the last row of the result, so the
        // next batch is fetched to find out.
        if (current_row >= 0 && current_row == getTupleCount() - 1)
        {
            // at the end of a cursor's batch the next one tells; the current row goes first in it
            byte[][] row = this_row;
            Vector batch = rows;
            fetchNextBatch();
            // If rows now refers to another Vector, the current row is put in front of it, so the
            // cursor stays where it was. With fetchPosition 100 and a new batch of 50 (51 entries
            // after the insert), getRow gives 100 - 51 + 0 + 1 = 50, as before the fetch. An empty
            // batch leaves one entry, so the row is reported as last.
            if (rows != batch)
            {
                rows.insertElementAt(row, 0);
                current_row = 0;
                this_row = row;
            }
        }
        return current_row >= 0 && current_row == getTupleCount() - 1;
    }

    public int getRow() throws SQLException
    {
        checkClosed();
        // Rows on the insert row, before the first row or after the last row have no number and
        // give 0.
        if (onInsertRow || current_row < 0 || current_row >= getTupleCount())
            return 0;
        if (statement != null && ((AbstractJdbc2Statement) statement).isDeclare)
            return fetchPosition - rows.size() + current_row + 1;
        return current_row + 1;
    }

    public int getType() throws SQLException
    {
        // Without a statement the result is forward-only, so checkScrollable refuses every
        // backward or absolute move.
        return statement == null ? ResultSet.TYPE_FORWARD_ONLY : statement.getResultSetType();
    }

    public int getConcurrency() throws SQLException
    {
        // Without a statement the result is read-only, so checkUpdateable refuses every update.
        return statement == null ? ResultSet.CONCUR_READ_ONLY : statement.getResultSetConcurrency();
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        // A forward-only result set accepts only FETCH_FORWARD; any other direction goes through
        // checkScrollable first.
        if (direction != ResultSet.FETCH_FORWARD)
            checkScrollable();
        fetchDirection = direction;
    }

    public int getFetchDirection() throws SQLException
    {
        return fetchDirection;
    }

    public void setFetchSize(int rows) throws SQLException
    {
        // Zero is allowed and makes the next cursor fetch ask for all remaining rows.
        if (rows < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        fetchSize = rows;
    }

    public int getFetchSize() throws SQLException
    {
        return fetchSize;
    }

    public void close() throws SQLException
    {
        // closeSV3 ends a declared cursor and the transaction opened for it
        if (statement != null && ((AbstractJdbc2Statement) statement).isDeclare)
            closeSV3();
        // Runs after closeSV3, which therefore still sees the rows and the statement.
        rows = null;
        this_row = null;
        isClosed = true;
        if (temporaryStatement != null)
        {
            // The field is cleared before close() is called, so a repeated close of this result
            // set does not reach that statement again, even if the first close throws.
            Statement stmt = temporaryStatement;
            temporaryStatement = null;
            stmt.close();
        }
    }

    /**
     * close calls this only for a statement that declared a cursor, and only before the rows are
     * dropped.
     */
    public abstract void closeSV3() throws SQLException;

    public Statement getStatement() throws SQLException
    {
        return statement;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return warnings;
    }

    public void clearWarnings() throws SQLException
    {
        warnings = null;
    }

    public String getCursorName() throws SQLException
    {
        return null;
    }

    public boolean wasNull() throws SQLException
    {
        return wasNullFlag;
    }

    public int findColumn(String columnName) throws SQLException
    {
        checkClosed();
        // Names match without regard to case, and with duplicate names the first column wins.
        for (int i = 0; fields != null && i < fields.length; i++)
            if (fields[i].getName().equalsIgnoreCase(columnName))
                return i + 1;
        throw new KSQLException("The column name " + columnName + " was not found in this result set.");
    }

    // ------------------------------------------------------------------ reading

    /**
     * The raw bytes of a column of the current row; sets wasNullFlag.
     */
    private byte[] getRaw(int columnIndex) throws SQLException
    {
        checkClosed();
        // The range covers every entry in fields, hidden key columns included, since it checks
        // against fields.length.
        if (fields == null || columnIndex < 1 || columnIndex > fields.length)
            throw new KSQLException("kingbase.res.colrange");
        if (this_row == null)
            throw new KSQLException("The result set is not positioned on a row.");
        // Column numbers are 1-based, and the row array is 0-based.
        byte[] value = this_row[columnIndex - 1];
        wasNullFlag = (value == null);
        return value;
    }

    public String getString(int columnIndex) throws SQLException
    {
        byte[] value = getRaw(columnIndex);
        if (value == null)
            return null;
        // Text is decoded with the connection's encoding, whatever format the field came in.
        return connection.getEncoding().decode(value);
    }

    /**
     * The text of a bit column: the '0' and '1' characters, unpacked first when the rows came
     * in binary.
     */
    public String getBitString(int columnIndex) throws SQLException
    {
        byte[] value = getRaw(columnIndex);
        if (value == null)
            return null;
        // Binary bit values are unpacked by KBbytea using the field's type modifier; text values
        // are already in '0' and '1' form.
        if (binaryCursor)
            return KBbytea.toSYSBinaryString(value, Types.BIT, fields[columnIndex - 1].getMod(), false);
        return getString(columnIndex);
    }

    public boolean getBoolean(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        // SQL NULL reads as false, and wasNull then reports true.
        if (s == null)
            return false;
        s = s.trim();
        if (s.equalsIgnoreCase("t") || s.equalsIgnoreCase("true") || s.equals("1")
                || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on"))
            return true;
        if (s.equalsIgnoreCase("f") || s.equalsIgnoreCase("false") || s.equals("0")
                || s.equalsIgnoreCase("n") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off"))
            return false;
        // Any other text, such as "2" or an empty string, is rejected.
        throw badValue("boolean", s);
    }

    public byte getByte(int columnIndex) throws SQLException
    {
        // getByte on "200" fails the range check in toLong with a bad-value error instead of
        // wrapping to a negative byte.
        return (byte) toLong(getNumberString(columnIndex), Byte.MIN_VALUE, Byte.MAX_VALUE, "byte");
    }

    public short getShort(int columnIndex) throws SQLException
    {
        return (short) toLong(getNumberString(columnIndex), Short.MIN_VALUE, Short.MAX_VALUE, "short");
    }

    public int getInt(int columnIndex) throws SQLException
    {
        return (int) toLong(getNumberString(columnIndex), Integer.MIN_VALUE, Integer.MAX_VALUE, "int");
    }

    public long getLong(int columnIndex) throws SQLException
    {
        return toLong(getNumberString(columnIndex), Long.MIN_VALUE, Long.MAX_VALUE, "long");
    }

    public float getFloat(int columnIndex) throws SQLException
    {
        String s = getNumberString(columnIndex);
        // SQL NULL reads as 0, like every primitive getter here.
        if (s == null)
            return 0;
        try
        {
            return Float.parseFloat(s.trim());
        }
        catch (NumberFormatException e)
        {
            throw badValue("float", s);
        }
    }

    public double getDouble(int columnIndex) throws SQLException
    {
        String s = getNumberString(columnIndex);
        if (s == null)
            return 0;
        try
        {
            return Double.parseDouble(s.trim());
        }
        catch (NumberFormatException e)
        {
            throw badValue("double", s);
        }
    }

    /**
     * @param scale the digits kept after the point, or -1 to keep the value's own
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        String s = getNumberString(columnIndex);
        if (s == null)
            return null;
        try
        {
            BigDecimal value = new BigDecimal(s.trim());
            // Rounds half up: "2.345" with scale 2 gives 2.35; a scale of -1 keeps every digit the
            // value has.
            return scale < 0 ? value : value.setScale(scale, BigDecimal.ROUND_HALF_UP);
        }
        catch (NumberFormatException e)
        {
            throw badValue("BigDecimal", s);
        }
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        return getBigDecimal(columnIndex, -1);
    }

    /**
     * The text of a number column; a money value such as "$1,234.50" is read through KBmoney.
     */
    private String getNumberString(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        // Only columns whose type name is money are rewritten; other text passes through
        // unchanged.
        if (s == null || !fields[columnIndex - 1].getPGType().equalsIgnoreCase("money"))
            return s;
        s = s.trim();
        // The minus sign is stripped before KBmoney parses the text and applied to its val
        // afterwards.
        if (s.startsWith("-"))
            return String.valueOf(-new KBmoney(s.substring(1)).val);
        return String.valueOf(new KBmoney(s).val);
    }

    private long toLong(String s, long min, long max, String type) throws SQLException
    {
        if (s == null)
            return 0;
        String t = s.trim();
        // bool is read as an integer (the connection maps it to Types.INTEGER)
        if (t.equalsIgnoreCase("t") || t.equalsIgnoreCase("true"))
            return 1;
        if (t.equalsIgnoreCase("f") || t.equalsIgnoreCase("false"))
            return 0;
        try
        {
            long value;
            try
            {
                // Plain integer text takes this path; decimal or exponent text fails it and goes
                // to the BigDecimal path.
                value = Long.parseLong(t);
            }
            catch (NumberFormatException e)
            {
                // Truncates toward zero, so "12.9" gives 12 and "-12.9" gives -12; longValueExact
                // throws ArithmeticException beyond the long range, which the outer catch turns
                // into a bad-value error.
                value = new BigDecimal(t).setScale(0, BigDecimal.ROUND_DOWN).longValueExact();
            }
            // The range check gives every narrower getter the same out-of-range error instead of a
            // silent cast.
            if (value >= min && value <= max)
                return value;
        }
        catch (NumberFormatException e)
        {
        }
        catch (ArithmeticException e)
        {
        }
        // Reports the untrimmed text, for unparseable input and out-of-range values alike.
        throw badValue(type, s);
    }

    private static SQLException badValue(String type, String s)
    {
        return new KSQLException("Bad value for type " + type + " : " + s);
    }

    public byte[] getBytes(int columnIndex) throws SQLException
    {
        byte[] value = getRaw(columnIndex);
        if (value == null)
            return null;
        // Binary-format fields already hold the raw bytes.
        if (fields[columnIndex - 1].getFormat() == 1)
            return value;
        // Text-format bytea is decoded by KBbytea, a bit string is packed into bytes, and any
        // other type returns the encoded text as it arrived.
        switch (fields[columnIndex - 1].getSQLType())
        {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return KBbytea.toBytes(value, connection);
            case Types.BIT:
                return KBbytea.binaryStringToBytes(value, connection);
            default:
                return value;
        }
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        String s = getString(columnIndex);
        if (s == null)
            return null;
        // A null calendar means the default time zone.
        return new Date(parseDateTime(s, cal, Types.DATE, null).getTimeInMillis());
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        String s = getString(columnIndex);
        if (s == null)
            return null;
        return new Time(parseDateTime(s, cal, Types.TIME, null).getTimeInMillis());
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        String s = getString(columnIndex);
        if (s == null)
            return null;
        // A one-element holder array, because parseDateTime returns only the Calendar, and a
        // Calendar holds no more precision than milliseconds.
        int[] nanos = new int[1];
        Timestamp ts = new Timestamp(parseDateTime(s, cal, Types.TIMESTAMP, nanos).getTimeInMillis());
        // Replaces the fraction of the second with full precision: ".123456" gives 123456000
        // nanoseconds.
        ts.setNanos(nanos[0]);
        return ts;
    }

    public Date getDate(int columnIndex) throws SQLException
    {
        return getDate(columnIndex, null);
    }

    public Time getTime(int columnIndex) throws SQLException
    {
        return getTime(columnIndex, null);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        return getTimestamp(columnIndex, null);
    }

    /**
     * Reads a date, time or timestamp in ISO form. The parts a kind has no use for are dropped:
     * a DATE keeps the day only, a TIME the time of day on 1970-01-01. Without a zone in the
     * text, the calendar's zone (or the default one) applies.
     */
    private static Calendar parseDateTime(String s, Calendar cal, int kind, int[] nanos) throws SQLException
    {
        Matcher m = DATETIME.matcher(s.trim());
        // Every part of the pattern is optional, so an empty string would match; requiring a date
        // (group 1) or a time (group 4) rejects it. Groups 8 to 11 are the zone's sign, hours,
        // minutes and seconds, and group 12 is BC.
        if (!m.matches() || (m.group(1) == null && m.group(4) == null))
            throw badValue(kind == Types.DATE ? "date" : kind == Types.TIME ? "time" : "timestamp", s);
        // The caller's calendar is cloned and never changed.
        Calendar c = cal == null ? new GregorianCalendar() : (Calendar) cal.clone();
        if (m.group(8) != null && kind != Types.DATE)
        {
            // "+05:30" gives 5 * 3600 + 30 * 60 = 19800 seconds, which becomes an offset of
            // 19800000 ms. A DATE skips the zone, so its day stays in the calendar's zone.
            int offset = Integer.parseInt(m.group(9)) * 3600 + intOf(m.group(10)) * 60 + intOf(m.group(11));
            c.setTimeZone(new SimpleTimeZone((m.group(8).equals("-") ? -offset : offset) * 1000, "GMT"));
        }
        // Clears the calendar's fields but keeps the zone just set, so unset fields read as zero.
        c.clear();
        if (m.group(1) != null && kind != Types.TIME)
        {
            c.set(Calendar.ERA, m.group(12) != null ? GregorianCalendar.BC : GregorianCalendar.AD);
            // The month is 0-based in Calendar, hence the - 1.
            c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
        }
        else
        {
            // A TIME, or text that has a time and no date, is placed on 1970-01-01.
            c.set(1970, 0, 1);
        }
        if (m.group(4) != null && kind != Types.DATE)
        {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
            c.set(Calendar.SECOND, intOf(m.group(6)));
            // The fraction is padded or cut to nine digits: "5" gives 500000000, and "123456"
            // gives 123456000, which is 123 milliseconds.
            int n = m.group(7) == null ? 0 : Integer.parseInt((m.group(7) + "000000000").substring(0, 9));
            c.set(Calendar.MILLISECOND, n / 1000000);
            if (nanos != null)
                nanos[0] = n;
        }
        return c;
    }

    private static int intOf(String s)
    {
        return s == null ? 0 : Integer.parseInt(s);
    }

    public Oid getOid(int columnIndex) throws SQLException
    {
        byte[] value = getRaw(columnIndex);
        if (value == null)
            return null;
        // A binary-format oid is built straight from its bytes.
        if (fields[columnIndex - 1].getFormat() == 1)
            return new Oid(value, value.length);
        String s = getString(columnIndex).trim();
        try
        {
            // Text oids are parsed as a long and sized by the connection's oid width.
            return new Oid(Long.parseLong(s), connection.getOidBytes());
        }
        catch (NumberFormatException e)
        {
            throw badValue("oid", s);
        }
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        return toStream(getString(columnIndex), "ASCII");
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        return toStream(getString(columnIndex), "UTF-8");
    }

    private static InputStream toStream(String s, String charset) throws SQLException
    {
        if (s == null)
            return null;
        try
        {
            // Characters the charset cannot encode become its replacement byte; for ASCII that is
            // '?'.
            return new ByteArrayInputStream(s.getBytes(charset));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new KSQLException("kingbase.unusual", e);
        }
    }

    /**
     * A BLOB column streams its large object; any other column its bytes.
     */
    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        // getRaw runs first so that wasNullFlag is set and a NULL BLOB gives null instead of
        // calling getBlob.
        if (getRaw(columnIndex) != null && fields[columnIndex - 1].getSQLType() == Types.BLOB)
            return getBlob(columnIndex).getBinaryStream();
        byte[] b = getBytes(columnIndex);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    /**
     * A CLOB column reads its large object; any other column its text.
     */
    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        // getRaw runs first so that a NULL CLOB gives null instead of calling getClob.
        if (getRaw(columnIndex) != null && fields[columnIndex - 1].getSQLType() == Types.CLOB)
            return getClob(columnIndex).getCharacterStream();
        String s = getString(columnIndex);
        return s == null ? null : new StringReader(s);
    }

    public Object getObject(int columnIndex, Map map) throws SQLException
    {
        // A null or empty type map gives the plain getObject result; any real mapping throws.
        if (map == null || map.isEmpty())
            return getObject(columnIndex);
        throw Driver.notImplemented();
    }

    public Ref getRef(int columnIndex) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Array getArray(int columnIndex) throws SQLException
    {
        throw Driver.notImplemented();
    }

    // ------------------------------------------------------------------ reading by label

    public String getString(String columnName) throws SQLException
    {
        // Each label variant resolves the name with findColumn, so an unknown name throws and a
        // duplicated name reads the first matching column.
        return getString(findColumn(columnName));
    }

    public boolean getBoolean(String columnName) throws SQLException
    {
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(String columnName) throws SQLException
    {
        return getByte(findColumn(columnName));
    }

    public short getShort(String columnName) throws SQLException
    {
        return getShort(findColumn(columnName));
    }

    public int getInt(String columnName) throws SQLException
    {
        return getInt(findColumn(columnName));
    }

    public long getLong(String columnName) throws SQLException
    {
        return getLong(findColumn(columnName));
    }

    public float getFloat(String columnName) throws SQLException
    {
        return getFloat(findColumn(columnName));
    }

    public double getDouble(String columnName) throws SQLException
    {
        return getDouble(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(columnName), scale);
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException
    {
        return getBigDecimal(findColumn(columnName));
    }

    public byte[] getBytes(String columnName) throws SQLException
    {
        return getBytes(findColumn(columnName));
    }

    public Date getDate(String columnName) throws SQLException
    {
        return getDate(findColumn(columnName));
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException
    {
        return getDate(findColumn(columnName), cal);
    }

    public Time getTime(String columnName) throws SQLException
    {
        return getTime(findColumn(columnName));
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException
    {
        return getTime(findColumn(columnName), cal);
    }

    public Timestamp getTimestamp(String columnName) throws SQLException
    {
        return getTimestamp(findColumn(columnName));
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException
    {
        return getTimestamp(findColumn(columnName), cal);
    }

    public InputStream getAsciiStream(String columnName) throws SQLException
    {
        return getAsciiStream(findColumn(columnName));
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException
    {
        return getUnicodeStream(findColumn(columnName));
    }

    public InputStream getBinaryStream(String columnName) throws SQLException
    {
        return getBinaryStream(findColumn(columnName));
    }

    public Reader getCharacterStream(String columnName) throws SQLException
    {
        return getCharacterStream(findColumn(columnName));
    }

    public Object getObject(String columnName) throws SQLException
    {
        // Resolved like the other label getters, so the object comes from the first column of that
        // name.
        return getObject(findColumn(columnName));
    }

    public Object getObject(String columnName, Map map) throws SQLException
    {
        return getObject(findColumn(columnName), map);
    }

    public Ref getRef(String columnName) throws SQLException
    {
        return getRef(findColumn(columnName));
    }

    public Blob getBlob(String columnName) throws SQLException
    {
        return getBlob(findColumn(columnName));
    }

    public Clob getClob(String columnName) throws SQLException
    {
        return getClob(findColumn(columnName));
    }

    public Array getArray(String columnName) throws SQLException
    {
        return getArray(findColumn(columnName));
    }

    // ------------------------------------------------------------------ updating

    /**
     * Keeps a new value for a column of the current row or of the insert row; updateRow or
     * insertRow writes it.
     */
    protected void updateValue(int columnIndex, Object value) throws SQLException
    {
        // Runs first because it also fills tableName and keyColumns, which later writes need.
        checkUpdateable();
        if (!onInsertRow && this_row == null)
            throw new KSQLException("The result set is not positioned on a row.");
        // The check covers hidden key columns as well, since it runs against fields.length.
        if (columnIndex < 1 || columnIndex > fields.length)
            throw new KSQLException("kingbase.res.colrange");
        updateValues.put(new Integer(columnIndex), value == null ? NULL_VALUE : value);
    }

    public void updateNull(int columnIndex) throws SQLException
    {
        updateValue(columnIndex, null);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
        updateValue(columnIndex, Boolean.valueOf(x));
    }

    public void updateByte(int columnIndex, byte x) throws SQLException
    {
        updateValue(columnIndex, new Byte(x));
    }

    public void updateShort(int columnIndex, short x) throws SQLException
    {
        updateValue(columnIndex, new Short(x));
    }

    public void updateInt(int columnIndex, int x) throws SQLException
    {
        updateValue(columnIndex, new Integer(x));
    }

    public void updateLong(int columnIndex, long x) throws SQLException
    {
        updateValue(columnIndex, new Long(x));
    }

    public void updateFloat(int columnIndex, float x) throws SQLException
    {
        updateValue(columnIndex, new Float(x));
    }

    public void updateDouble(int columnIndex, double x) throws SQLException
    {
        updateValue(columnIndex, new Double(x));
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateString(int columnIndex, String x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateDate(int columnIndex, Date x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateTime(int columnIndex, Time x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        // Each byte read becomes one char whose high byte is zero.
        updateValue(columnIndex, x == null ? null : new String(AbstractJdbc2Statement.read(x, length), 0));
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        // The stream is read into a byte array here, so execute binds bytes and never this stream.
        updateValue(columnIndex, x == null ? null : AbstractJdbc2Statement.read(x, length));
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
    {
        if (x == null)
        {
            updateValue(columnIndex, null);
            return;
        }
        // Reads at most length chars, stopping early when the reader returns 0 or -1: length 10
        // with a 4-char reader stores a 4-char string.
        char[] data = new char[length];
        int n = 0;
        try
        {
            int r;
            while (n < length && (r = x.read(data, n, length - n)) > 0)
                n += r;
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.updateable.ioerror", e);
        }
        updateValue(columnIndex, new String(data, 0, n));
    }

    public void updateObject(int columnIndex, Object x, int scale) throws SQLException
    {
        // Only a BigDecimal is rescaled, half up: 1.005 with scale 2 becomes 1.01; other types
        // ignore the scale.
        if (x instanceof BigDecimal)
            x = ((BigDecimal) x).setScale(scale, BigDecimal.ROUND_HALF_UP);
        updateValue(columnIndex, x);
    }

    public void updateObject(int columnIndex, Object x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateNull(String columnName) throws SQLException
    {
        updateNull(findColumn(columnName));
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException
    {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(String columnName, byte x) throws SQLException
    {
        updateByte(findColumn(columnName), x);
    }

    public void updateShort(String columnName, short x) throws SQLException
    {
        updateShort(findColumn(columnName), x);
    }

    public void updateInt(String columnName, int x) throws SQLException
    {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(String columnName, long x) throws SQLException
    {
        updateLong(findColumn(columnName), x);
    }

    public void updateFloat(String columnName, float x) throws SQLException
    {
        updateFloat(findColumn(columnName), x);
    }

    public void updateDouble(String columnName, double x) throws SQLException
    {
        updateDouble(findColumn(columnName), x);
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException
    {
        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateString(String columnName, String x) throws SQLException
    {
        updateString(findColumn(columnName), x);
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException
    {
        updateBytes(findColumn(columnName), x);
    }

    public void updateDate(String columnName, Date x) throws SQLException
    {
        updateDate(findColumn(columnName), x);
    }

    public void updateTime(String columnName, Time x) throws SQLException
    {
        updateTime(findColumn(columnName), x);
    }

    public void updateTimestamp(String columnName, Timestamp x) throws SQLException
    {
        updateTimestamp(findColumn(columnName), x);
    }

    public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException
    {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException
    {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateCharacterStream(String columnName, Reader x, int length) throws SQLException
    {
        updateCharacterStream(findColumn(columnName), x, length);
    }

    public void updateObject(String columnName, Object x, int scale) throws SQLException
    {
        updateObject(findColumn(columnName), x, scale);
    }

    public void updateObject(String columnName, Object x) throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void moveToInsertRow() throws SQLException
    {
        checkUpdateable();
        onInsertRow = true;
        // Pending edits of the current row are dropped, so they never reach the INSERT.
        updateValues.clear();
    }

    public void moveToCurrentRow() throws SQLException
    {
        checkUpdateable();
        onInsertRow = false;
        // Pending insert values are dropped, so they never reach an UPDATE.
        updateValues.clear();
    }

    public void cancelRowUpdates() throws SQLException
    {
        checkUpdateable();
        // Only current-row edits can be cancelled; use moveToCurrentRow to leave the insert row.
        if (onInsertRow)
            throw new KSQLException("Cannot cancel the updates of the insert row.");
        updateValues.clear();
    }

    public boolean rowUpdated() throws SQLException
    {
        // Changes are not tracked, so this and the next two methods always return false.
        return false;
    }

    public boolean rowInserted() throws SQLException
    {
        return false;
    }

    public boolean rowDeleted() throws SQLException
    {
        return false;
    }

    public synchronized void insertRow() throws SQLException
    {
        checkUpdateable();
        if (!onInsertRow)
            throw new KSQLException("Not on the insert row.");
        if (updateValues.isEmpty())
            throw new KSQLException("No values given for the insert row.");
        StringBuffer sql = new StringBuffer("INSERT INTO ").append(tableName).append(" (");
        StringBuffer values = new StringBuffer();
        Vector params = new Vector();
        // Only the columns that were set are named, in column order: with columns 1 and 3 set, the
        // text is INSERT INTO "s"."t" ("a", "c") VALUES (?, ?).
        for (int i = 1; i <= fields.length; i++)
        {
            if (!updateValues.containsKey(new Integer(i)))
                continue;
            if (params.size() > 0)
            {
                sql.append(", ");
                values.append(", ");
            }
            sql.append(quote(fields[i - 1].getName()));
            values.append('?');
            // params holds column numbers; execute looks their values up in updateValues.
            params.addElement(new Integer(i));
        }
        sql.append(") VALUES (").append(values).append(')');
        // Null keys means no WHERE values are bound; the new row is not added to rows, and the
        // cursor stays on the insert row.
        execute(sql.toString(), params, null);
        updateValues.clear();
    }

    public synchronized void updateRow() throws SQLException
    {
        checkUpdateable();
        if (onInsertRow || this_row == null)
            throw new KSQLException("The result set is not positioned on a row.");
        // With nothing pending, no SQL is sent.
        if (updateValues.isEmpty())
            return;
        // The key values come from the row as it is now, before the UPDATE, because the WHERE
        // clause has to find the row by its current key.
        Object[] keys = currentKeys();
        StringBuffer sql = new StringBuffer("UPDATE ").append(tableName).append(" SET ");
        Vector params = new Vector();
        for (int i = 1; i <= fields.length; i++)
        {
            if (!updateValues.containsKey(new Integer(i)))
                continue;
            if (params.size() > 0)
                sql.append(", ");
            sql.append(quote(fields[i - 1].getName())).append(" = ?");
            params.addElement(new Integer(i));
        }
        sql.append(whereKeys());
        execute(sql.toString(), params, keys);
        // read the row back under its (possibly new) key
        for (int k = 0; k < keyColumns.length; k++)
        {
            // If a key column was changed, the row is read back under the new key; an explicit
            // NULL key becomes null.
            Object value = updateValues.get(new Integer(keyColumns[k]));
            if (value != null)
                keys[k] = value == NULL_VALUE ? null : value;
        }
        updateValues.clear();
        reloadRow(keys);
    }

    public synchronized void deleteRow() throws SQLException
    {
        checkUpdateable();
        if (onInsertRow || this_row == null)
            throw new KSQLException("The result set is not positioned on a row.");
        // An empty parameter list means only the key values are bound.
        execute("DELETE FROM " + tableName + whereKeys(), new Vector(), currentKeys());
        // The row is dropped from the rows held here, and the cursor steps back one so that next()
        // lands on the row that followed: deleting index 2 leaves current_row at 1, and deleting
        // index 0 leaves the cursor before the first row.
        rows.removeElementAt(current_row);
        current_row--;
        this_row = current_row < 0 ? null : (byte[][]) rows.elementAt(current_row);
        updateValues.clear();
    }

    public synchronized void refreshRow() throws SQLException
    {
        checkUpdateable();
        if (onInsertRow || this_row == null)
            throw new KSQLException("The result set is not positioned on a row.");
        // Pending edits are dropped, since the reloaded values replace them.
        updateValues.clear();
        reloadRow(currentKeys());
    }

    /**
     * Selects the current row's columns anew by its key and puts them in place of the row.
     */
    private void reloadRow(Object[] keys) throws SQLException
    {
        StringBuffer sql = new StringBuffer("SELECT ");
        // Every field is selected by name, in the same order, so the new row lines up with fields.
        for (int i = 0; i < fields.length; i++)
            sql.append(i > 0 ? ", " : "").append(quote(fields[i].getName()));
        sql.append(" FROM ").append(tableName).append(whereKeys());
        PreparedStatement ps = connection.prepareStatement(sql.toString());
        try
        {
            for (int k = 0; k < keys.length; k++)
                ps.setObject(k + 1, keys[k]);
            ResultSet rs = ps.executeQuery();
            // If no row matches, for example because another session deleted it, the old row is
            // kept.
            if (rs.next())
            {
                // The other result set's row array is taken before rs.close() sets its fields to
                // null; the array stays valid.
                this_row = ((AbstractJdbc2ResultSet) rs).this_row;
                rows.setElementAt(this_row, current_row);
            }
            rs.close();
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Runs new SQL with the pending values of the given columns, then the key values, as its
     * parameters.
     */
    private void execute(String sql, Vector params, Object[] keys) throws SQLException
    {
        PreparedStatement ps = connection.prepareStatement(sql);
        try
        {
            // One counter numbers both lists, so the keys follow the values: two values and one
            // key bind the key as parameter 3.
            int n = 1;
            for (int i = 0; i < params.size(); i++, n++)
            {
                int column = ((Integer) params.elementAt(i)).intValue();
                // The Integer taken from params equals the Hashtable key, so it finds that
                // column's pending value.
                Object x = updateValues.get(params.elementAt(i));
                if (x == NULL_VALUE)
                    ps.setNull(n, fields[column - 1].getSQLType());
                else if (x instanceof InputStream)
                    ps.setBinaryStream(n, (InputStream) x);
                else if (x instanceof Reader)
                    ps.setCharacterStream(n, (Reader) x);
                else if (x instanceof char[])
                    ps.setString(n, new String((char[]) x));
                else if (x instanceof Blob)
                    ps.setBlob(n, (Blob) x);
                else if (x instanceof Clob)
                    ps.setClob(n, (Clob) x);
                else
                    ps.setObject(n, x);
            }
            for (int k = 0; keys != null && k < keys.length; k++, n++)
                ps.setObject(n, keys[k]);
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    private Object[] currentKeys() throws SQLException
    {
        Object[] keys = new Object[keyColumns.length];
        for (int k = 0; k < keyColumns.length; k++)
            keys[k] = getObject(keyColumns[k]);
        return keys;
    }

    private String whereKeys()
    {
        StringBuffer sql = new StringBuffer(" WHERE ");
        for (int k = 0; k < keyColumns.length; k++)
            sql.append(k > 0 ? " AND " : "").append(quote(fields[keyColumns[k] - 1].getName())).append(" = ?");
        return sql.toString();
    }

    private static String quote(String name)
    {
        // Embedded quotes are doubled: a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * An updatable result set reads from one table and holds all of its primary key columns;
     * the table and the key are found in the catalog once.
     */
    private void checkUpdateable() throws SQLException
    {
        checkClosed();
        if (getConcurrency() != ResultSet.CONCUR_UPDATABLE)
            throw new KSQLException("The result set is not updatable.");
        // The table and key are looked up once and cached; a failed lookup is tried again on the
        // next call.
        if (keyColumns != null)
            return;
        // Every field must come from the same table and be a real column (colNum > 0); an
        // expression column or a join clears table.
        Oid table = fields == null || fields.length == 0 ? null : fields[0].getTableOid();
        for (int i = 0; fields != null && i < fields.length; i++)
            if (!fields[i].getTableOid().equals(table) || fields[i].getColNum() <= 0)
                table = null;
        // A table oid of 0 also means no table.
        if (table == null || table.getLongValue() == 0)
            throw new KSQLException("The result set is not updatable: it does not read one table.");
        // Lists the columns of the table's primary-key index, with the schema and table names.
        PreparedStatement ps = connection.prepareStatement(
                "SELECT n.nspname, c.relname, a.attnum "
                + "FROM sys_catalog.sys_class c "
                + "JOIN sys_catalog.sys_namespace n ON (c.relnamespace = n.oid) "
                + "JOIN sys_catalog.sys_index i ON (i.indrelid = c.oid AND i.indisprimary) "
                + "JOIN sys_catalog.sys_attribute a ON (a.attrelid = c.oid AND a.attnum = ANY (i.indkey)) "
                + "WHERE c.oid = ?");
        Vector keys = new Vector();
        String name = null;
        try
        {
            ps.setLong(1, table.getLongValue());
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                // Every row repeats the same schema and table, so the last value stands; both
                // names are quoted.
                name = quote(rs.getString(1)) + "." + quote(rs.getString(2));
                int attnum = rs.getInt(3);
                int column = 0;
                // If a key column appears more than once, the last field that has it is used.
                for (int i = 0; i < fields.length; i++)
                    if (fields[i].getColNum() == attnum)
                        column = i + 1;
                // Each primary key column has to be in the select list, or rows could not be found
                // again.
                if (column == 0)
                    throw new KSQLException("The result set is not updatable: it does not hold the primary key.");
                keys.addElement(new Integer(column));
            }
            rs.close();
        }
        finally
        {
            ps.close();
        }
        // No rows means the table has no primary key.
        if (keys.isEmpty())
            throw new KSQLException("The result set is not updatable: its table has no primary key.");
        keyColumns = new int[keys.size()];
        for (int k = 0; k < keyColumns.length; k++)
            keyColumns[k] = ((Integer) keys.elementAt(k)).intValue();
        // Set only once all key columns are known, together with keyColumns.
        tableName = name;
    }

    private void checkScrollable() throws SQLException
    {
        checkClosed();
        // The type comes from the statement, so a result set without a statement is always
        // forward-only.
        if (getType() == ResultSet.TYPE_FORWARD_ONLY)
            throw new KSQLException("The result set is forward only.");
    }

    protected void checkClosed() throws SQLException
    {
        // getRaw and most other public methods call this first, so reading after close() fails
        // instead of touching the null rows.
        if (isClosed)
            throw new KSQLException("The result set is closed.");
    }
}
