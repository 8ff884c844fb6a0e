/*
 * Checks what getGeneratedKeys returns after inserts into a table whose serial id is its primary
 * key, through both plain and prepared statements. In the first test two connections share one
 * table. The default connection returns every column for RETURN_GENERATED_KEYS. The one with
 * GeneratedKeyOptimize naming the table returns only the key column. The ids asserted depend on
 * the serial starting at 1 in a freshly created table and on the inserts running in this order.
 */
package com.mirozo.statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirozo.TestUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/*
 * getGeneratedKeys gives the key of the inserted row: the whole row for
 * RETURN_GENERATED_KEYS, the named columns, and the primary key alone with GeneratedKeyOptimize;
 * a prepared INSERT gives them the same way.
 */
public class GeneratedKeysTest
{
    @Test
    public void keysOfInsertedRows() throws Exception
    {
        Properties props = new Properties();
        // The value names stmt_keys, the table whose inserts on this connection return only the
        // primary key.
        props.setProperty("GeneratedKeyOptimize", "(stmt_keys)");
        Connection con = TestUtil.connect();
        Connection optimized = TestUtil.connect(props);
        try
        {
            Statement st = con.createStatement();
            st.execute("drop table if exists stmt_keys");
            // id is the second column, so a whole-row key result has 2 columns and the key is read
            // by name.
            st.execute("create table stmt_keys (name text, id serial primary key)");
            // The SQL ends with a semicolon, and the key row must still come back.
            assertEquals(1, st.executeUpdate("insert into stmt_keys (name) values ('a');",
                    Statement.RETURN_GENERATED_KEYS));
            ResultSet keys = st.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(1, keys.getInt("id"));
            assertEquals(2, keys.getMetaData().getColumnCount());

            // A two-row insert returns one key row per inserted row, ids 2 and 3, since row 'a'
            // took 1.
            assertEquals(2, st.executeUpdate("insert into stmt_keys (name) values ('b'), ('c')",
                    new String[]{"id"}));
            keys = st.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(2, keys.getInt(1));
            assertTrue(keys.next());
            assertEquals(3, keys.getInt(1));

            Statement ost = optimized.createStatement();
            assertEquals(1, ost.executeUpdate("insert into stmt_keys (name) values ('d')",
                    Statement.RETURN_GENERATED_KEYS));
            keys = ost.getGeneratedKeys();
            assertTrue(keys.next());
            // Row 'd' gets id 4 after three earlier rows, and the result has a single column,
            // unlike the two-column result at the start.
            assertEquals(1, keys.getMetaData().getColumnCount());
            assertEquals(4, keys.getInt(1));
            st.execute("drop table stmt_keys");
        }
        finally
        {
            optimized.close();
            con.close();
        }
    }

    @Test
    public void keysOfPreparedInsert() throws Exception
    {
        Connection con = TestUtil.connect();
        try
        {
            TestUtil.execute(con, "drop table if exists stmt_pkeys");
            TestUtil.execute(con, "create table stmt_pkeys (name text, id serial primary key)");
            // Keys are asked for when the statement is prepared, because the executeUpdate of a
            // PreparedStatement takes no such argument.
            PreparedStatement ps = con.prepareStatement("insert into stmt_pkeys (name) values (?)",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, "a");
            assertEquals(1, ps.executeUpdate());
            ResultSet keys = ps.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(1, keys.getInt("id"));

            ps = con.prepareStatement("insert into stmt_pkeys (name) values (?)", new String[]{"id"});
            ps.setString(1, "b");
            assertEquals(1, ps.executeUpdate());
            keys = ps.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(2, keys.getInt(1));
            // Naming only id gives a one-column key result; id is 2 because row 'a' took 1.
            assertEquals(1, keys.getMetaData().getColumnCount());
            TestUtil.execute(con, "drop table stmt_pkeys");
        }
        finally
        {
            con.close();
        }
    }
}
