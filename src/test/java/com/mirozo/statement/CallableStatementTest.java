/*
 * Runs one shared sequence of calls twice: once on a default connection and once with
 * UseServerPrepare set to false, so both ways of sending parameters must give the same OUT values.
 * The helper creates four server routines and calls each through a JDBC call escape. It checks the
 * values read back by index and by name, then drops the routines, and its finally block closes the
 * connection. The routines are made with create or replace, so a run that stopped part way does
 * not block the next one.
 */
package com.mirozo.statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.KBRefCursorResultSet;
import com.mirozo.TestUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.junit.Test;

/*
 * Calls of a function with IN and OUT parameters, of a function's return value, of a
 * procedure with an INOUT parameter, and of a function that returns a cursor read as a result set.
 */
public class CallableStatementTest
{
    @Test
    public void outParametersAndCursor() throws Exception
    {
        // TestUtil.connect with no arguments gives the default connection; calls closes it in its
        // finally block, so this test does not close it itself.
        calls(TestUtil.connect());
    }

    // the same calls with the values put into the SQL text, where an OUT placeholder has no value
    @Test
    public void outParametersWithoutServerPrepare() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("UseServerPrepare", "false");
        calls(TestUtil.connect(props));
    }

    /**
     * Takes over con and closes it even when a call or an assertion fails. The drops at the end
     * run only when every step passes, which is why the creates use create or replace.
     */
    private void calls(Connection con) throws Exception
    {
        try
        {
            TestUtil.execute(con, "create or replace function stmt_f(a int, out b int, out c text) as "
                    + "$$ begin b := a * 2; c := 'x' || a; end $$ language plpgsql");
            TestUtil.execute(con, "create or replace function stmt_add(a int, b int) returns int as "
                    + "'select a + b' language sql");
            TestUtil.execute(con, "create or replace procedure stmt_p(a int, inout b int) as "
                    + "$$ begin b := a + b; end $$ language plpgsql");
            TestUtil.execute(con, "create or replace function stmt_cur(n int) returns refcursor as "
                    + "$$ declare r refcursor; begin open r for select g from generate_series(1, n) g; "
                    + "return r; end $$ language plpgsql");

            // stmt_f has one IN and two OUT parameters, so the escape has three placeholders:
            // index 1 is a, 2 is b and 3 is c.
            CallableStatement cs = con.prepareCall("{call stmt_f(?, ?, ?)}");
            cs.setInt(1, 21);
            cs.registerOutParameter(2, Types.INTEGER);
            // an unregistered OUT parameter is refused by its own index and the connection goes on
            try
            {
                cs.execute();
                fail("parameter 3 is unregistered");
            }
            catch (SQLException e)
            {
                // The text checked ends with a period, so a message naming index 30 would not
                // match, since it holds "parameter 30." and not "parameter 3.".
                assertTrue(e.getMessage(), e.getMessage().contains("parameter 3."));
            }
            cs.registerOutParameter(3, Types.VARCHAR);
            cs.execute();
            // stmt_f doubles a, giving 21 * 2 = 42, and builds c as 'x' || 21 = 'x21'; c is read
            // by its parameter name rather than its index.
            assertEquals(42, cs.getInt(2));
            assertEquals("x21", cs.getString("c"));
            // wasNull refers to the last getter, getString on c, which returned a value.
            assertFalse(cs.wasNull());
            cs.close();

            // With a return placeholder, index 1 is the result and the arguments a and b move to
            // indexes 2 and 3.
            cs = con.prepareCall("{? = call stmt_add(?, ?)}");
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 5);
            // Sets b by name, which must resolve to index 3; the sum 5 + 6 = 11 comes back through
            // index 1.
            cs.setInt("b", 6);
            cs.execute();
            assertEquals(11, cs.getInt(1));
            cs.close();

            // For a procedure, the INOUT parameter b needs both a value and a registration on the
            // same index; the result 3 + 4 = 7 replaces the input 4.
            cs = con.prepareCall("{call stmt_p(?, ?)}");
            cs.setInt(1, 3);
            cs.setInt(2, 4);
            cs.registerOutParameter(2, Types.INTEGER);
            cs.execute();
            assertEquals(7, cs.getInt(2));
            cs.close();

            cs = con.prepareCall("{? = call stmt_cur(?)}");
            // With REF_CURSOR, getObject returns the cursor as a ResultSet. The cast below checks
            // that the driver's own class came back and that it keeps the cursor.
            cs.registerOutParameter(1, Types.REF_CURSOR);
            cs.setInt(2, 3);
            cs.execute();
            ResultSet rs = (ResultSet) cs.getObject(1);
            assertNotNull(((KBRefCursorResultSet) rs).getRefCursor());
            // generate_series(1, 3) yields 1, 2 and 3 in order, after which the set must end.
            for (int i = 1; i <= 3; i++)
            {
                assertTrue(rs.next());
                assertEquals(i, rs.getInt(1));
            }
            assertFalse(rs.next());
            rs.close();
            cs.close();
            // DROP names only the input argument types, and OUT parameters are not part of the
            // signature it matches, hence stmt_f(int).
            TestUtil.execute(con, "drop function stmt_f(int)");
            TestUtil.execute(con, "drop function stmt_add(int, int)");
            TestUtil.execute(con, "drop procedure stmt_p(int, int)");
            TestUtil.execute(con, "drop function stmt_cur(int)");
        }
        finally
        {
            con.close();
        }
    }
}
