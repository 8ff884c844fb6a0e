/*
 * Two checks cover reading values: a table holding one column of each mapped type, read with the
 * matching getters by index and by label, plus a row of NULLs. A third check covers refused reads:
 * bad conversions and an index past the last column. The longest test turns client cursors off and
 * follows server cursors through batching, row numbering, row limits, errors in the middle of a
 * fetch, and how closing a cursor or committing affects the surrounding transaction under
 * autocommit and without it. Every test opens and closes its own connection.
 */
package com.mirozo.resultset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Test;

/*
 * One column of each kind the driver maps, read by index and by label, and a row of
 * NULLs read back as null / wasNull.
 */
public class ResultSetReadTest
{
    /**
     * Nineteen names, in the table's column order after k. Both the indexes used by the getters
     * and the 1 to 19 loop depend on this order.
     */
    private static final String COLUMNS = "i2, i4, i8, nu, f4, f8, mo, tx, vc, ch, by, bo, da, ti, ts, tz, iv, bi, ty";

    @Test
    public void readsEveryKindAndNulls() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            TestUtil.execute(con, "DROP TABLE IF EXISTS rs_types");
            TestUtil.execute(con, "CREATE TABLE rs_types (k int, i2 int2, i4 int4, i8 int8, nu numeric(10,2), "
                    + "f4 float4, f8 float8, mo money, tx text, vc varchar(10), ch char(3), by bytea, bo bool, "
                    + "da date, ti time, ts timestamp, tz timestamptz, iv interval, bi bit(4), ty tinyint)");
            // Row k=1 fills every column. The doubled quote stores it's. '\x0102ff' is bytea hex
            // for the bytes 1, 2 and 0xff, and B'1010' is a 4-bit string.
            TestUtil.execute(con, "INSERT INTO rs_types VALUES (1, -12, 123456, 9876543210, 12345.67, 1.5, "
                    + "2.25, 1234.5, 'it''s', 'vc', 'ab', '\\x0102ff', true, '2024-02-29', '13:14:15', "
                    + "'2024-02-29 13:14:15.123456', '2024-02-29 13:14:15+02', '1 day 02:03:04', B'1010', 7)");
            // Row k=2 sets only k, so every selected column is NULL.
            TestUtil.execute(con, "INSERT INTO rs_types (k) VALUES (2)");

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT " + COLUMNS + " FROM rs_types ORDER BY k");
            assertTrue(rs.next());
            assertEquals(-12, rs.getShort(1));
            assertEquals(-12, rs.getShort("i2"));
            assertEquals(123456, rs.getInt(2));
            // "I4" finds column i4, so label lookup ignores case.
            assertEquals(123456, rs.getInt("I4"));
            assertEquals(9876543210L, rs.getLong("i8"));
            assertEquals(new BigDecimal("12345.67"), rs.getBigDecimal(4));
            assertEquals(new BigDecimal("12345.67"), rs.getObject("nu"));
            assertEquals(1.5f, rs.getFloat("f4"), 0);
            assertEquals(2.25, rs.getDouble(6), 0);
            assertEquals(1234.5, rs.getDouble("mo"), 0.001);
            assertEquals("it's", rs.getString("tx"));
            assertEquals("vc", rs.getString(9));
            // char(3) pads 'ab' with a blank to its declared width.
            assertEquals("ab ", rs.getString("ch"));
            assertArrayEquals(new byte[]{1, 2, (byte) 0xff}, rs.getBytes("by"));
            assertTrue(rs.getBoolean("bo"));
            assertEquals("2024-02-29", rs.getDate("da").toString());
            // Index 14 is ti, the time column.
            assertEquals("13:14:15", rs.getTime(14).toString());
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp("ts"));
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Read as UTC, 2024-02-29 13:14:15.123 is 1709212455123 ms since the epoch. getTime()
            // keeps only milliseconds, so the remaining microseconds are dropped.
            assertEquals(1709212455123L, rs.getTimestamp("ts", utc).getTime());
            // The value 13:14:15+02 is 11:14:15 UTC, which is 1709205255000 ms whatever the JVM's
            // zone.
            assertEquals(1709205255000L, rs.getTimestamp("tz").getTime());
            assertEquals("1 day 02:03:04", rs.getString("iv"));
            assertEquals("1010", rs.getString("bi"));
            assertEquals(7, rs.getByte("ty"));
            // tinyint comes back from getObject as a Byte, not an Integer.
            assertEquals(Byte.valueOf((byte) 7), rs.getObject("ty"));
            assertFalse(rs.wasNull());

            assertTrue(rs.next());
            // The second row is all NULL, so every column gives null from both getString and
            // getObject, and wasNull is true after each read.
            for (int i = 1; i <= 19; i++)
            {
                assertNull(rs.getString(i));
                assertTrue(rs.wasNull());
                assertNull(rs.getObject(i));
            }
            // A primitive getter cannot return null, so a NULL reads as 0 and only wasNull tells
            // it apart from a real zero.
            assertEquals(0, rs.getInt("i4"));
            assertTrue(rs.wasNull());
            assertNull(rs.getSQLXML("tx"));
            assertNull(rs.getTimestamp("ts"));
            assertFalse(rs.next());
            rs.close();
            st.close();
            TestUtil.execute(con, "DROP TABLE rs_types");
        }
        finally
        {
            con.close();
        }
    }

    /* A value that is no number, and an index past the last column, are refused. */
    @Test
    public void refusesBadConversionAndColumn() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT 'abc' AS t, 70000 AS n");
            assertTrue(rs.next());
            try
            {
                rs.getInt(1);
                fail("text read as int");
            }
            catch (SQLException expected)
            {
            }
            try
            {
                // 70000 is above Short.MAX_VALUE (32767), so reading it as a short must fail
                // rather than wrap around.
                rs.getShort("n");
                fail("70000 read as short");
            }
            catch (SQLException expected)
            {
            }
            try
            {
                // Only two columns are selected, so index 3 is out of range.
                rs.getString(3);
                fail("column 3 of 2");
            }
            catch (SQLException expected)
            {
            }
            st.close();
        }
        finally
        {
            con.close();
        }
    }

    /*
     * Without client cursors the rows come from a server cursor, fetch size at a time: the rows
     * before a failing one arrive, and the cursor lives until the result set is closed.
     */
    @Test
    public void readsThroughServerCursor() throws SQLException
    {
        Properties info = new Properties();
        info.setProperty("ClientCursor", "false");
        Connection con = TestUtil.connect(info);
        try
        {
            Statement check = con.createStatement();
            // With fetch size 0 this statement's queries are not fetched in batches. That lets it
            // inspect the transaction state while another statement's cursor is open.
            check.setFetchSize(0);
            check.execute("DROP TABLE IF EXISTS rs_cursor");
            check.execute("CREATE TABLE rs_cursor (k int)");
            Statement st = con.createStatement();
            st.setFetchSize(2);
            // the driver's own lookup while a cursor is open leaves the commit at close in force
            ResultSet rs = st.executeQuery("SELECT 1");
            // Asking for a table name makes the driver run its own lookup query while the cursor
            // is still open.
            assertEquals("", rs.getMetaData().getTableName(1));
            rs.close();
            // now() equals statement_timestamp() only when this query starts its own transaction.
            // So true means closing rs ended the cursor's transaction.
            ResultSet tx = check.executeQuery("SELECT now() = statement_timestamp()");
            assertTrue(tx.next());
            assertTrue(tx.getBoolean(1));
            // The values run 10/3=3, then 10/2=5, 10/1=10, and then g=4 divides by zero. With two
            // rows per batch, the second fetch covers g=3 and g=4 and fails as a whole.
            rs = st.executeQuery("SELECT 10/(4-g) FROM generate_series(1,6) g");
            assertEquals(2, rs.getFetchSize());
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
            try
            {
                rs.next();
                fail("division by zero");
            }
            catch (SQLException expected)
            {
                // 22012 is the SQLSTATE for division by zero. It comes up through next() even
                // though the first batch arrived without error.
                assertEquals("22012", expected.getSQLState());
            }
            rs.close();
            // row numbers and the row limit run across batches
            st.setMaxRows(3);
            // Five rows, two per batch, capped at three: the cap and getRow must count rows across
            // batches, not within one batch.
            rs = st.executeQuery("SELECT g FROM generate_series(1,5) g");
            int n = 0;
            while (rs.next())
            {
                assertEquals(++n, rs.getRow());
                assertEquals(n == 1, rs.isFirst());
            }
            assertEquals(3, n);
            // first, last and after the last count over the whole cursor, not its batch
            st.setMaxRows(0);
            rs = st.executeQuery("SELECT g FROM generate_series(1,5) g");
            String marks = "";
            while (rs.next())
                marks += (rs.isLast() ? "L" : "") + rs.getRow() + rs.getInt(1);
            // Each row adds "L" if isLast, then its row number and value. Only row 5 is marked,
            // which means the driver has to look past the end of the current batch to know that
            // row 5 is last.
            assertEquals("11223344L55", marks);
            assertTrue(rs.isAfterLast());
            // two cursors under autocommit: the one to close last ends the transaction
            Statement other = con.createStatement();
            other.setFetchSize(2);
            rs = st.executeQuery("SELECT 1");
            other.executeQuery("SELECT 2");
            // rs closes first while other's cursor is still open; closing other, the last one,
            // ends the shared transaction. The check below confirms this.
            rs.close();
            other.close();
            tx = check.executeQuery("SELECT now() = statement_timestamp()");
            assertTrue(tx.next());
            assertTrue(tx.getBoolean(1));

            // From here on the caller owns the transaction, so closing a cursor must not commit
            // it.
            con.setAutoCommit(false);
            PreparedStatement ps = con.prepareStatement("SELECT g FROM generate_series(1, ?) g");
            ps.setFetchSize(2);
            ps.setInt(1, 5);
            rs = ps.executeQuery();
            String count = "SELECT count(*) FROM pg_cursors";
            n = 0;
            while (rs.next())
            {
                assertEquals(++n, rs.getInt(1));
                // 0 leaves the batch size to the driver
                rs.setFetchSize(0);
            }
            assertEquals(5, n);
            ResultSet cursors = check.executeQuery(count);
            assertTrue(cursors.next());
            // pg_cursors lists the cursors open in the session. One remains after every row has
            // been read, and it goes away only at rs.close().
            assertEquals(1, cursors.getInt(1));
            rs.close();
            cursors = check.executeQuery(count);
            assertTrue(cursors.next());
            assertEquals(0, cursors.getInt(1));
            // a commit ends the cursor with its transaction: its close then sends nothing
            rs = ps.executeQuery();
            assertTrue(rs.next());
            // The commit ends the transaction, and the server cursor with it, while rs is still
            // open.
            con.commit();
            check.executeUpdate("INSERT INTO rs_cursor VALUES (1)");
            // The cursor is already gone, so this close sends nothing. Anything it sent could
            // disturb the new transaction that holds the insert, and the separate connection below
            // would then not see the row.
            rs.close();
            con.commit();
            Connection seen = TestUtil.connect();
            cursors = seen.createStatement().executeQuery("SELECT count(*) FROM rs_cursor");
            assertTrue(cursors.next());
            assertEquals(1, cursors.getInt(1));
            seen.close();
            // the cursor that closed first under autocommit leaves the caller's transaction open
            tx = check.executeQuery("SELECT now()");
            assertTrue(tx.next());
            Timestamp begun = tx.getTimestamp(1);
            // Opening and closing a cursor inside the caller's transaction leaves it open, so
            // now() still returns the same start time below.
            st.executeQuery("SELECT 1").close();
            tx = check.executeQuery("SELECT now()");
            assertTrue(tx.next());
            assertEquals(begun, tx.getTimestamp(1));
            check.execute("DROP TABLE rs_cursor");
            con.commit();
        }
        finally
        {
            con.close();
        }
    }
}
