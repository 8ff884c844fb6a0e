/*
 * Exercises Statement without parameters: DDL and DML results, reading rows, JDBC escape syntax
 * and SQLSTATE codes on errors, with a later query showing that the connection still works. A
 * second test checks that executeQuery refuses an UPDATE both as a plain and as a prepared
 * statement. A third checks that a MaxStatement limit of one does not take over a statement whose
 * rows are still unread.
 */
package com.mirozo.statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/*
 * Plain statements run DDL, give update counts and rows; a server error carries its
 * SQLSTATE and leaves the connection usable.
 */
public class PlainStatementTest
{
    @Test
    public void ddlCountsRowsAndErrors() throws Exception
    {
        Connection con = TestUtil.connect();
        try
        {
            Statement st = con.createStatement();
            st.execute("drop table if exists stmt_plain");
            // execute returns false for a statement that gives no rows and true for a query.
            assertFalse(st.execute("create table stmt_plain (id int, name varchar(20))"));
            // The doubled quote in 'b''s' stores b's; two rows inserted give a count of 2.
            assertEquals(2, st.executeUpdate("insert into stmt_plain values (1, 'a'), (2, 'b''s')"));
            assertEquals(1, st.executeUpdate("update stmt_plain set name = 'c' where id = 1"));
            assertTrue(st.execute("select id, name from stmt_plain order by id"));
            // While a result set is current, the update count is -1.
            assertEquals(-1, st.getUpdateCount());
            ResultSet rs = st.getResultSet();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("c", rs.getString("name"));
            assertTrue(rs.next());
            assertEquals("b's", rs.getString(2));
            assertFalse(rs.next());
            // getMoreResults returning false together with an update count of -1 means there are
            // no further results.
            assertFalse(st.getMoreResults());
            assertEquals(-1, st.getUpdateCount());
            // escapes: a date literal and a function
            rs = st.executeQuery("select {d '2020-02-03'}, {fn abs(-4)} from stmt_plain where name like 'b#_%' {escape '#'}");
            assertFalse(rs.next());
            // Without FROM the escapes give one row: the date and abs(-4) = 4.
            rs = st.executeQuery("select {d '2020-02-03'}, {fn abs(-4)}");
            assertTrue(rs.next());
            assertEquals("2020-02-03", rs.getString(1));
            assertEquals(4, rs.getInt(2));
            assertEquals(2, st.executeUpdate("delete from stmt_plain"));
            try
            {
                st.executeQuery("select * from stmt_no_such_table");
                fail();
            }
            catch (SQLException e)
            {
                // 42P01 is the SQLSTATE for an undefined table.
                assertEquals("42P01", e.getSQLState());
            }
            try
            {
                // The newline puts the error on the second line of the SQL, which the message must
                // report; 42601 is the syntax-error SQLSTATE.
                st.executeQuery("select 1 +\n+ from stmt_plain");
                fail();
            }
            catch (SQLException e)
            {
                assertEquals("42601", e.getSQLState());
                assertTrue(e.getMessage(), e.getMessage().contains("Line 2"));
            }
            // A count after the two errors shows the connection still answers; it is 0 because the
            // delete removed both rows.
            rs = st.executeQuery("select count(*) from stmt_plain");
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
            st.execute("drop table stmt_plain");
            st.close();
        }
        finally
        {
            con.close();
        }
    }

    // executeQuery, plain and prepared, refuses SQL that gives no rows
    @Test
    public void executeQueryWithoutRows() throws Exception
    {
        Connection con = TestUtil.connect();
        try
        {
            // A temp table goes away when the session ends, so no drop is needed.
            TestUtil.execute(con, "create temp table stmt_norows (id int)");
            try
            {
                con.createStatement().executeQuery("update stmt_norows set id = 1");
                fail("an update gave a result set");
            }
            catch (SQLException e)
            {
                // refused
            }
            PreparedStatement ps = con.prepareStatement("update stmt_norows set id = ?");
            ps.setInt(1, 1);
            try
            {
                ps.executeQuery();
                fail("a prepared update gave a result set");
            }
            catch (SQLException e)
            {
                // refused
            }
        }
        finally
        {
            con.close();
        }
    }

    // with MaxStatement reached, a statement whose rows are still being read is not handed out
    @Test
    public void maxStatementKeepsAnOpenResultSet() throws Exception
    {
        Properties props = new Properties();
        // With a limit of one statement, the second createStatement must not take over the first,
        // whose result set is still open.
        props.setProperty("MaxStatement", "1");
        Connection con = TestUtil.connect(props);
        try
        {
            ResultSet rs = con.createStatement().executeQuery("select 7");
            con.createStatement().executeQuery("select 8");
            // The first result set is read only after the second query, so its row holding 7 must
            // still be there.
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
        }
        finally
        {
            con.close();
        }
    }
}
