/*
 * Runs a round trip of every common parameter type twice through roundTrip: once with default
 * properties and once with UseServerPrepare=false. roundTrip inserts a row of set values and a row
 * of mostly nulls, reads them back with a prepared SELECT, and binds a stream made of two parts.
 * Further tests check that a failed stream read does not end the caller's open transaction. They
 * also check that with SavePreparedStatement=1 a closed prepared statement is handed back for the
 * same SQL until another one takes its place.
 */
package com.mirozo.statement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import org.junit.Test;

/*
 * Prepared statements with a parameter of each kind, on the extended protocol and with
 * the values put into the SQL text (UseServerPrepare=false); an unset parameter is refused.
 */
public class PreparedStatementTest
{
    /**
     * Owns the connection it opens from props and always closes it. The table is dropped only when
     * every step passes, which is why the method starts with drop table if exists.
     */
    private void roundTrip(Properties props) throws Exception
    {
        Connection con = TestUtil.connect(props);
        try
        {
            // the server reads a backslash in a literal as an escape
            TestUtil.execute(con, "set standard_conforming_strings = off");
            TestUtil.execute(con, "drop table if exists stmt_prep");
            TestUtil.execute(con, "create table stmt_prep (n numeric(10,2), i int, t text, d date,"
                    + " tm time, ts timestamp, b boolean, by bytea, x int)");
            PreparedStatement ps = con.prepareStatement("insert into stmt_prep values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // The array is compared whole with the bytea column read back below.
            byte[] bytes = {0, 1, (byte) 0xff, 39, 92};
            ps.setBigDecimal(1, new BigDecimal("-12.50"));
            ps.setInt(2, -7);
            // The string holds a quote, a backslash, a question mark and a comment marker; when
            // the value is put into the SQL text, none may be read as syntax or as a placeholder.
            ps.setString(3, "it's \\ a ? -- test");
            ps.setDate(4, Date.valueOf("2021-03-04"));
            ps.setTime(5, Time.valueOf("10:11:12"));
            ps.setTimestamp(6, Timestamp.valueOf("2021-03-04 10:11:12.345"));
            ps.setBoolean(7, true);
            ps.setBytes(8, bytes);
            ps.setNull(9, Types.INTEGER);
            assertEquals(1, ps.executeUpdate());

            // clearParameters drops every bound value, so each of the nine must be set again
            // before the next execute.
            ps.clearParameters();
            // A string given with NUMERIC is converted, storing 3.25 in column n.
            ps.setObject(1, "3.25", Types.NUMERIC);
            ps.setObject(2, Integer.valueOf(4));
            ps.setString(3, null);
            // setObject with null and no type binds an SQL NULL for columns 4 to 8.
            for (int i = 4; i <= 8; i++)
                ps.setObject(i, null);
            try
            {
                ps.executeUpdate();
                fail("parameter 9 is unset");
            }
            catch (SQLException e)
            {
                // refused
            }
            // Once parameter 9 is set, the same statement runs and inserts the second row.
            ps.setObject(9, null);
            assertEquals(1, ps.executeUpdate());
            ps.close();

            // Only the first row has i = -7, and 'it's%' matches the text stored there.
            ps = con.prepareStatement("select n, i, t, d, tm, ts, b, by, x from stmt_prep where i = ? and t like ?");
            ps.setInt(1, -7);
            ps.setString(2, "it's%");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(new BigDecimal("-12.50"), rs.getBigDecimal(1));
            assertEquals("it's \\ a ? -- test", rs.getString(3));
            assertEquals(Date.valueOf("2021-03-04"), rs.getDate(4));
            assertEquals(Time.valueOf("10:11:12"), rs.getTime(5));
            assertEquals(Timestamp.valueOf("2021-03-04 10:11:12.345"), rs.getTimestamp(6));
            assertTrue(rs.getBoolean(7));
            assertArrayEquals(bytes, rs.getBytes(8));
            // getInt on a null column still returns a number, so wasNull is what tells the null
            // apart.
            rs.getInt(9);
            assertTrue(rs.wasNull());
            assertFalse(rs.next());

            // The second row has i = 4 but a null t, and LIKE never matches a null, so no row
            // comes back.
            ps.setInt(1, 4);
            ps.setString(2, "%");
            assertFalse(ps.executeQuery().next());
            ps.close();
            ps = con.prepareStatement("select n, t from stmt_prep where i = ?");
            ps.setInt(1, 4);
            rs = ps.executeQuery();
            assertTrue(rs.next());
            // BigDecimal equality compares scale, and the numeric(10,2) column returns 3.25 with
            // two decimals; the string set to null reads back as null.
            assertEquals(new BigDecimal("3.25"), rs.getBigDecimal(1));
            assertNull(rs.getString(2));
            ps.close();
            // a stream of which available() counts only a part is bound whole
            ps = con.prepareStatement("select ?::text");
            // SequenceInputStream.available() reports only the current part, 2 of the 4 bytes, yet
            // all four must arrive.
            ps.setAsciiStream(1, new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()),
                    new ByteArrayInputStream("cd".getBytes())));
            rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("abcd", rs.getString(1));
            ps.close();
            TestUtil.execute(con, "drop table stmt_prep");
        }
        finally
        {
            con.close();
        }
    }

    @Test
    public void extendedProtocol() throws Exception
    {
        roundTrip(new Properties());

        // a large-object copy that fails leaves the caller's transaction to the caller
        Connection con = TestUtil.connect();
        try
        {
            TestUtil.execute(con, "drop table if exists stmt_lob");
            TestUtil.execute(con, "create table stmt_lob (id int, c clob)");
            // Auto-commit is off so that row 1 stays uncommitted in an open transaction when
            // setAsciiStream fails.
            con.setAutoCommit(false);
            TestUtil.execute(con, "insert into stmt_lob (id) values (1)");
            PreparedStatement ps = con.prepareStatement("insert into stmt_lob values (2, ?)");
            try
            {
                // The first read throws, so setAsciiStream itself must raise an SQLException
                // before any execute.
                ps.setAsciiStream(1, new InputStream()
                {
                    public int read() throws IOException
                    {
                        throw new IOException("broken");
                    }
                });
                fail("a failed read must throw");
            }
            catch (SQLException e)
            {
            }
            // After the commit a count of 1 shows that the failed copy neither rolled back row 1
            // nor added row 2.
            con.commit();
            con.setAutoCommit(true);
            ResultSet rs = con.createStatement().executeQuery("select count(*) from stmt_lob");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            TestUtil.execute(con, "drop table stmt_lob");
        }
        finally
        {
            con.close();
        }
    }

    @Test
    public void valuesInlined() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("UseServerPrepare", "false");
        roundTrip(props);
    }

    @Test
    public void savedStatementsAreDroppedOverTheLimit() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("SavePreparedStatement", "1");
        Connection con = TestUtil.connect(props);
        try
        {
            // a plain statement made first stays at the head of the connection's statements
            con.createStatement();
            // With room for one saved statement, closing first keeps it for reuse.
            PreparedStatement first = con.prepareStatement("select 1");
            first.close();
            // Preparing the same SQL again returns the closed object itself.
            assertSame(first, con.prepareStatement("select 1"));
            // Closing a statement for other SQL takes the single slot, so select 1 then gets a new
            // object.
            con.prepareStatement("select 2").close();
            assertNotSame(first, con.prepareStatement("select 1"));
        }
        finally
        {
            con.close();
        }
    }
}
