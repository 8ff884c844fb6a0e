/*
 * Runs two kinds of batch on one connection. A Statement batch creates, fills and updates a table,
 * and a PreparedStatement batch adds rows; each returns one update count per entry. A second
 * PreparedStatement batch fails on a duplicate key. The exception carries the counts of the
 * entries before the failure, and a final query shows the row that succeeded was kept.
 */
package com.mirozo.statement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/*
 * Batches of a Statement and of a PreparedStatement give an update count per entry; a
 * failing entry gives BatchUpdateException with the counts of the entries before it.
 */
public class BatchTest
{
    @Test
    public void statementAndPreparedBatches() throws Exception
    {
        Connection con = TestUtil.connect();
        try
        {
            Statement st = con.createStatement();
            st.execute("drop table if exists stmt_batch");
            st.addBatch("create table stmt_batch (id int primary key, v text)");
            st.addBatch("insert into stmt_batch values (1, 'a'), (2, 'b')");
            st.addBatch("update stmt_batch set v = 'c'");
            // Expected counts: 0 for the create, 2 for the two-row insert, and 2 for the update
            // that changes both rows.
            assertArrayEquals(new int[]{0, 2, 2}, st.executeBatch());
            // The batch is empty after it runs, so running it again gives an empty array.
            assertArrayEquals(new int[0], st.executeBatch());

            PreparedStatement ps = con.prepareStatement("insert into stmt_batch values (?, ?)");
            for (int i = 3; i <= 5; i++)
            {
                ps.setInt(1, i);
                ps.setString(2, "v" + i);
                ps.addBatch();
            }
            assertArrayEquals(new int[]{1, 1, 1}, ps.executeBatch());

            ps.setInt(1, 6);
            ps.setString(2, "v6");
            ps.addBatch();
            // The string parameter is still "v6" from the previous entry. Only the id changes, to
            // the existing id 1.
            ps.setInt(1, 1);
            ps.addBatch();
            try
            {
                ps.executeBatch();
                fail("duplicate key");
            }
            catch (BatchUpdateException e)
            {
                // 23505 is the SQLSTATE for a unique key violation.
                assertEquals("23505", e.getSQLState());
                // Only the entry before the failing one is counted.
                assertArrayEquals(new int[]{1}, e.getUpdateCounts());
            }
            ResultSet rs = st.executeQuery("select count(*), max(v) from stmt_batch");
            assertTrue(rs.next());
            // Ids 1 to 6 are present: the row with id 6 stayed even though the batch failed. Its
            // "v6" is the greatest value when compared as text.
            assertEquals(6, rs.getInt(1));
            assertEquals("v6", rs.getString(2));
            st.execute("drop table stmt_batch");
        }
        finally
        {
            con.close();
        }
    }
}
