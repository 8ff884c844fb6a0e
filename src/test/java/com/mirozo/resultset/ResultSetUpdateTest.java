/*
 * Opens a scroll-insensitive updatable result set over a three-row table. It updates the first
 * row, including values sent from a stream that fails and from streams that deliver data in
 * pieces, deletes the second row and inserts a fourth through the insert row. A fresh query then
 * checks the stored rows, and a read-only result set must refuse an update. The table is created
 * at the start and dropped at the end on the same connection.
 */
package com.mirozo.resultset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/*
 * An updatable result set: a row updated, one inserted and one deleted, each seen by a new
 * query afterwards.
 */
public class ResultSetUpdateTest
{
    @Test
    public void updatesInsertsAndDeletes() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            TestUtil.execute(con, "DROP TABLE IF EXISTS rs_upd");
            TestUtil.execute(con, "CREATE TABLE rs_upd (id int PRIMARY KEY, name varchar(20), n int, b bytea)");
            TestUtil.execute(con, "INSERT INTO rs_upd VALUES (1, 'one', 10), (2, 'two', 20), (3, 'three', 30)");

            // CONCUR_UPDATABLE is needed for the update, delete and insert calls below. The
            // single-table select with its primary key gives the driver a way to locate each row.
            Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ResultSet rs = st.executeQuery("SELECT id, name, n, b FROM rs_upd ORDER BY id");
            assertTrue(rs.next());
            rs.updateString("name", "uno");
            rs.updateInt(3, 11);
            // a stream that fails part way stores nothing
            try
            {
                rs.updateAsciiStream("name", new InputStream()
                {
                    int n;

                    public int read() throws IOException
                    {
                        // The first read returns one byte and the second throws. The resulting
                        // SQLException must not replace the pending "uno", which the later reads
                        // confirm.
                        if (n++ == 0)
                            return 'x';
                        throw new IOException("broken");
                    }
                });
                fail("a failed read must throw");
            }
            catch (SQLException expected)
            {
            }
            // a stream that gives its bytes over several reads is stored whole
            rs.updateBlob("b", new SequenceInputStream(new ByteArrayInputStream(new byte[]{1, 2}),
                    new ByteArrayInputStream(new byte[]{3})), 3);
            // updateRow sends every pending change together: the name "uno", n set to 11 and the
            // three stream bytes. The stream was read in two parts, bytes 1 and 2 from the first
            // stream and byte 3 from the second.
            rs.updateRow();
            assertEquals("uno", rs.getString(2));
            assertEquals(11, rs.getInt("n"));
            assertArrayEquals(new byte[]{1, 2, 3}, rs.getBytes(4));

            assertTrue(rs.next());
            // Deletes the row with id 2, the second row in id order. The check query later moves
            // straight from id 1 to id 3.
            rs.deleteRow();

            rs.moveToInsertRow();
            rs.updateInt("id", 4);
            // a reader that gives a character at a time is stored whole
            rs.updateClob("name", new StringReader("four")
            {
                public int read(char[] cbuf, int off, int len) throws IOException
                {
                    // Caps every read at one character, so "four" arrives in four reads and must
                    // be joined into one value.
                    return super.read(cbuf, off, Math.min(len, 1));
                }
            }, 4);
            rs.updateNull("n");
            // b is left unset on the insert row, and n is set to NULL explicitly.
            rs.insertRow();
            rs.moveToCurrentRow();
            st.close();

            st = con.createStatement();
            rs = st.executeQuery("SELECT id, name, n FROM rs_upd ORDER BY id");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("uno", rs.getString(2));
            assertEquals(11, rs.getInt(3));
            // After id 1 comes id 3, because id 2 was deleted.
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertTrue(rs.next());
            assertEquals(4, rs.getInt(1));
            assertEquals("four", rs.getString(2));
            rs.getInt(3);
            assertTrue(rs.wasNull());
            assertFalse(rs.next());

            // a read-only result set refuses updates
            rs = st.executeQuery("SELECT id, name FROM rs_upd");
            assertTrue(rs.next());
            try
            {
                rs.updateString(2, "x");
                fail("read-only result set updated");
            }
            catch (SQLException expected)
            {
            }
            st.close();
            TestUtil.execute(con, "DROP TABLE rs_upd");
        }
        finally
        {
            con.close();
        }
    }
}
