/*
 * Runs the buffered COPY in path end to end. Before each test, setUp recreates table copy_t with
 * int, text, bytea and date columns. Rows are built with moveToInsertRow, setObject by column name
 * and insertRow. The copy is then ended with copyComplete or cancelCopy, and the table is read
 * back over the same connection. The tests cover escaping, nulls, buffer flushing, refused COPYs
 * inside and outside a transaction, and blobs stored as large objects.
 */
package com.mirozo.copy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;
import com.mirozo.tableBuffer.CopyInImpl;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CopyInTest
{
    private Connection con;

    @Before
    public void setUp() throws Exception
    {
        con = TestUtil.connect();
        // Dropping the table first keeps each test independent of a copy_t left behind by an
        // earlier failed run.
        TestUtil.execute(con, "DROP TABLE IF EXISTS copy_t");
        TestUtil.execute(con, "CREATE TABLE copy_t (id int, name text, data bytea, d date)");
    }

    @After
    public void tearDown() throws Exception
    {
        TestUtil.execute(con, "DROP TABLE IF EXISTS copy_t");
        con.close();
    }

    private CopyInImpl copyIn() throws SQLException
    {
        // The schema and table name are set before the first row, so the returned copy is ready to
        // take rows.
        CopyInImpl copy = new CopyInImpl(con);
        copy.setSchemaPattern("public");
        copy.setTableName("copy_t");
        return copy;
    }

    private static void row(CopyInImpl copy, int id, String name, byte[] data, Date d) throws SQLException
    {
        // Every row sets all four columns with their SQL types, so the rows share one column list;
        // null values go through setObject like any other value.
        copy.moveToInsertRow();
        copy.setObject("id", Integer.valueOf(id), Types.INTEGER);
        copy.setObject("name", name, Types.VARCHAR);
        copy.setObject("data", data, Types.BINARY);
        copy.setObject("d", d, Types.DATE);
        copy.insertRow();
    }

    private int count() throws SQLException
    {
        // count opens its own Statement on the connection the copy used, so a count that succeeds
        // after a refused COPY shows the connection still answers queries.
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT count(*) FROM copy_t");
        rs.next();
        int n = rs.getInt(1);
        st.close();
        return n;
    }

    @Test
    public void copiesRowsAndReadsThemBack() throws Exception
    {
        CopyInImpl copy = copyIn();
        // The text holds a tab and a backslash, and the bytes include 0xff, so reading them back
        // unchanged checks how the copy escapes these values.
        row(copy, 1, "a\tb\\c", new byte[]{1, 2, (byte) 0xff}, Date.valueOf("2024-01-02"));
        // Row 2 is null in every column but id; the reads below must give SQL NULL, not empty
        // text, empty bytes or a default date.
        row(copy, 2, null, null, null);
        // A line feed and a carriage return in the text, and a lone zero byte, must survive the
        // copy as they are.
        row(copy, 3, "line\nnext\r", new byte[]{0}, Date.valueOf("1999-12-31"));
        copy.copyComplete();

        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT id, name, data, d FROM copy_t ORDER BY id");
        assertTrue(rs.next());
        assertEquals("a\tb\\c", rs.getString(2));
        assertEquals(Date.valueOf("2024-01-02"), rs.getDate(4));
        // The bytes are read while the cursor is on their row and compared only after the result
        // set has been read to its end.
        byte[] first = rs.getBytes(3);
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertNull(rs.getString(2));
        assertNull(rs.getBytes(3));
        assertNull(rs.getDate(4));
        assertTrue(rs.next());
        assertEquals("line\nnext\r", rs.getString(2));
        byte[] third = rs.getBytes(3);
        assertFalse(rs.next());
        st.close();
        assertArrayEquals(new byte[]{1, 2, (byte) 0xff}, first);
        assertArrayEquals(new byte[]{0}, third);
    }

    @Test
    public void smallBufferSendsEveryRowAndCancelKeepsTable() throws Exception
    {
        CopyInImpl copy = copyIn();
        // Five rows pass through a buffer size of 2, and the count of 5 after copyComplete checks
        // that no row is lost or repeated.
        copy.setBufferSize(2);
        for (int i = 1; i <= 5; i++)
            row(copy, i, "r" + i, null, null);
        copy.copyComplete();
        assertEquals(5, count());

        copy = copyIn();
        copy.setBufferSize(2);
        for (int i = 6; i <= 8; i++)
            row(copy, i, "r" + i, null, null);
        // Some of the three rows may already have left the buffer, yet the count staying at 5
        // shows that cancelling keeps none of them.
        copy.cancelCopy("stopped by the test");
        assertEquals(5, count());
    }

    @Test
    public void serverErrorLeavesConnectionUsable() throws Exception
    {
        CopyInImpl copy = copyIn();
        copy.moveToInsertRow();
        // The column is not in copy_t, so the server refuses the COPY when copyComplete sends it.
        // Any SQLException is accepted, and the count afterwards proves both that the connection
        // still works and that no row was stored.
        copy.setObject("no_such_column", Integer.valueOf(1), Types.INTEGER);
        copy.insertRow();
        try
        {
            copy.copyComplete();
            fail("a COPY the server refuses must throw");
        }
        catch (SQLException e)
        {
        }
        assertEquals(0, count());
    }

    @Test
    public void missingTableInTransactionRollsBack() throws Exception
    {
        // With autocommit off, the failed COPY happens inside a transaction, and count() can still
        // run afterwards only once that transaction has been rolled back.
        con.setAutoCommit(false);
        CopyInImpl copy = copyIn();
        copy.setTableName("no_such_table");
        row(copy, 1, "a", null, null);
        try
        {
            copy.copyComplete();
            fail("a COPY into a missing table must throw");
        }
        catch (SQLException e)
        {
            // 42P01 is the standard SQLSTATE for an undefined table, so the server's error code
            // must reach the exception unchanged.
            assertEquals("42P01", e.getSQLState());
        }
        assertEquals(0, count());
        // Autocommit is turned back on so that tearDown's DROP is committed.
        con.setAutoCommit(true);
    }

    @Test
    public void refusedStatementCopyKeepsRepliesInStep() throws Exception
    {
        try
        {
            // A COPY FROM STDIN sent as an ordinary statement must throw. The count that follows
            // checks that the next reply read belongs to the count query, so replies still line up
            // with requests.
            TestUtil.execute(con, "COPY copy_t FROM STDIN");
            fail("COPY through a statement must be refused");
        }
        catch (SQLException e)
        {
        }
        assertEquals(0, count());
    }

    @Test
    public void blobBecomesLargeObject() throws Exception
    {
        TestUtil.execute(con, "DROP TABLE IF EXISTS copy_b");
        // The blob column holds a reference to a large object, and the bool column is filled below
        // from a Boolean set as Types.BIT.
        TestUtil.execute(con, "CREATE TABLE copy_b (id int, b blob, f bool)");
        try
        {
            // The large object calls and the copy run in one transaction, committed after the copy
            // and again after reading.
            con.setAutoCommit(false);
            byte[] bytes = "large object bytes".getBytes("US-ASCII");
            Blob blob = con.createBlob();
            blob.setBytes(1, bytes);

            CopyInImpl copy = new CopyInImpl(con);
            copy.setSchemaPattern("public");
            copy.setTableName("copy_b");
            copy.moveToInsertRow();
            copy.setObject("id", Integer.valueOf(1), Types.INTEGER);
            // The Blob is handed to the copy as it is; reading b back through getBlob and
            // comparing bytes checks that the row refers to the large object that holds them.
            copy.setObject("b", blob, Types.BLOB);
            copy.setObject("f", Boolean.TRUE, Types.BIT);
            copy.insertRow();
            copy.copyComplete();
            con.commit();

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT b, f FROM copy_b");
            assertTrue(rs.next());
            assertTrue(rs.getBoolean(2));
            Blob back = rs.getBlob(1);
            assertArrayEquals(bytes, back.getBytes(1, (int) back.length()));
            st.close();
            con.commit();
        }
        finally
        {
            // The finally block restores autocommit and drops copy_b even when an assertion fails,
            // so later tests find neither.
            con.setAutoCommit(true);
            TestUtil.execute(con, "DROP TABLE IF EXISTS copy_b");
        }
    }
}
