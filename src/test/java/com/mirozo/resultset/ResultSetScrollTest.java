/*
 * Uses one five-row query two ways. A scroll-insensitive result set is moved with last, absolute,
 * relative, previous and first, and each move is checked by the value, row number and position it
 * lands on. A default forward-only result set must refuse previous() and keep its current row.
 * Both statements share one connection, which is closed at the end.
 */
package com.mirozo.resultset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/*
 * A scroll-insensitive result set moved to last, absolute, relative and back to the first
 * row; a forward-only one refuses previous().
 */
public class ResultSetScrollTest
{
    private static final String QUERY = "SELECT n FROM generate_series(1, 5) AS g(n) ORDER BY n";

    @Test
    public void scrollsAndForwardOnlyRefusesBack() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = st.executeQuery(QUERY);
            assertTrue(rs.isBeforeFirst());
            assertTrue(rs.last());
            assertEquals(5, rs.getInt(1));
            assertTrue(rs.isLast());
            assertEquals(5, rs.getRow());
            assertTrue(rs.absolute(2));
            assertEquals(2, rs.getInt(1));
            assertTrue(rs.relative(2));
            assertEquals(4, rs.getInt(1));
            // A negative absolute position counts from the end, so -2 of 5 rows is row 4.
            assertTrue(rs.absolute(-2));
            assertEquals(4, rs.getInt(1));
            // Moving 5 rows ahead from row 4 passes the end, so it returns false and leaves the
            // cursor after the last row, from where previous() goes back to row 5.
            assertFalse(rs.relative(5));
            assertTrue(rs.isAfterLast());
            assertTrue(rs.previous());
            assertEquals(5, rs.getInt(1));
            assertTrue(rs.first());
            assertEquals(1, rs.getInt(1));
            assertTrue(rs.isFirst());
            // Stepping back from the first row returns false and leaves the cursor before the
            // first row, where getRow is 0.
            assertFalse(rs.previous());
            assertEquals(0, rs.getRow());
            st.close();

            st = con.createStatement();
            rs = st.executeQuery(QUERY);
            assertTrue(rs.next());
            assertTrue(rs.next());
            try
            {
                rs.previous();
                fail("forward-only result set moved back");
            }
            catch (SQLException expected)
            {
            }
            // The refused previous() left the cursor where it was, on the second row.
            assertEquals(2, rs.getInt(1));
            st.close();
        }
        finally
        {
            con.close();
        }
    }
}
