/*
 * Exercises commit, rollback, savepoints, isolation levels and the RollbackLevel connection
 * property on a scratch table, core_tx. Each writing test builds the table with prepare, turns
 * autocommit off and inserts single-digit ids. It then reads the surviving rows with ids, so each
 * expected outcome is a short digit string. Autocommit is switched back on before reading, and the
 * finally blocks drop the table and close the connection.
 */
package com.mirozo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

public class TransactionTest
{
    /**
     * Ids are appended in order with no separator; the tests use single digits only, so rows 1, 3,
     * 4 and 6 read as "1346".
     */
    private static String ids(Connection con) throws SQLException
    {
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("select id from core_tx order by id");
        StringBuffer sb = new StringBuffer();
        while (rs.next())
            sb.append(rs.getInt(1));
        st.close();
        return sb.toString();
    }

    /**
     * Connects with the given properties and then drops and recreates core_tx, so every test
     * starts on an empty table.
     */
    private static Connection prepare(Properties info) throws SQLException
    {
        Connection con = TestUtil.connect(info);
        TestUtil.execute(con, "drop table if exists core_tx");
        TestUtil.execute(con, "create table core_tx (id int)");
        return con;
    }

    @Test
    public void commitRollbackAndSavepoints() throws SQLException
    {
        Connection con = prepare(new Properties());
        try
        {
            con.setAutoCommit(false);
            TestUtil.execute(con, "insert into core_tx values (1)");
            con.commit();
            TestUtil.execute(con, "insert into core_tx values (2)");
            con.rollback();
            // Row 1 was committed and row 2 rolled back, leaving "1".
            assertEquals("1", ids(con));

            TestUtil.execute(con, "insert into core_tx values (3)");
            Savepoint first = con.setSavepoint();
            // The first savepoint set on this connection is expected to get id 1.
            assertEquals(1, first.getSavepointId());
            TestUtil.execute(con, "insert into core_tx values (4)");
            Savepoint named = con.setSavepoint("core_sp");
            TestUtil.execute(con, "insert into core_tx values (5)");
            // Rolling back to the named savepoint undoes only row 5; releasing the earlier
            // savepoint afterwards keeps rows 3 and 4 in the transaction.
            con.rollback(named);
            con.releaseSavepoint(first);
            TestUtil.execute(con, "insert into core_tx values (6)");
            con.commit();
            con.setAutoCommit(true);
            // Row 1 from the first commit plus rows 3, 4 and 6 from the second give "1346"; rows 2
            // and 5 were undone.
            assertEquals("1346", ids(con));
        }
        finally
        {
            TestUtil.execute(con, "drop table core_tx");
            con.close();
        }
    }

    @Test
    public void isolationLevel() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, con.getTransactionIsolation());
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, con.getTransactionIsolation());
        }
        finally
        {
            con.close();
        }
    }

    @Test
    public void commitUnderRepeatableReadAndReadUncommitted() throws SQLException
    {
        Connection con = prepare(new Properties());
        try
        {
            con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            con.setAutoCommit(false);
            TestUtil.execute(con, "insert into core_tx values (1)");
            con.commit();
            // The level changes between transactions, right after a commit; both inserts must
            // still be committed, giving "12".
            con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            TestUtil.execute(con, "insert into core_tx values (2)");
            con.commit();
            con.setAutoCommit(true);
            assertEquals("12", ids(con));
        }
        finally
        {
            TestUtil.execute(con, "drop table core_tx");
            con.close();
        }
    }

    @Test
    public void statementRollbackLevelKeepsTransaction() throws SQLException
    {
        Properties info = new Properties();
        // With statement-level rollback, a failed statement is expected to undo only itself and
        // leave the open transaction usable.
        info.setProperty("RollbackLevel", "statement");
        Connection con = prepare(info);
        try
        {
            con.setAutoCommit(false);
            TestUtil.execute(con, "insert into core_tx values (1)");
            try
            {
                // Inserting 'x' into an int column fails; the empty catch accepts the expected
                // error.
                TestUtil.execute(con, "insert into core_tx values ('x')");
                fail("bad value accepted");
            }
            catch (SQLException e)
            {
            }
            // This insert runs in the same transaction after the failure and must succeed, so the
            // commit keeps rows 1 and 2.
            TestUtil.execute(con, "insert into core_tx values (2)");
            con.commit();
            // after a failed statement, rollback still undoes the whole transaction
            TestUtil.execute(con, "insert into core_tx values (3)");
            try
            {
                TestUtil.execute(con, "insert into core_tx values ('x')");
                fail("bad value accepted");
            }
            catch (SQLException e)
            {
            }
            con.rollback();
            con.setAutoCommit(true);
            // Row 3 was undone by the full rollback, so the table still reads "12".
            assertEquals("12", ids(con));
        }
        finally
        {
            TestUtil.execute(con, "drop table core_tx");
            con.close();
        }
    }
}
