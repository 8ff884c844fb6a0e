/*
 * Reads point, polygon, money and uuid columns back through getObject and checks which come back
 * as driver objects and which need a registered type. It then checks that a type name holding a
 * backslash maps to its type id and back while the server treats backslashes in string literals as
 * escapes. One connection creates and drops both the table and the custom type.
 */
package com.mirozo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mirozo.KBConnection;
import com.mirozo.TestUtil;
import com.mirozo.geometric.SYSpoint;
import com.mirozo.geometric.SYSpolygon;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.KBmoney;
import com.mirozo.util.KBobject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class ObjectTypeTest
{
    private static final String UUID = "a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11";

    @Test
    public void registeredTypesComeBackAsObjects() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            TestUtil.execute(con, "drop table if exists core_obj");
            TestUtil.execute(con, "create table core_obj (p point, g polygon, m money, u uuid)");
            // The point's -2 and the polygon's integer coordinates are expected back rendered as
            // doubles, such as -2.0 and 0.0.
            TestUtil.execute(con, "insert into core_obj values ('(1.5,-2)', '((0,0),(1,1),(2,0))', 1234.5, '" + UUID + "')");
            ResultSet rs = con.createStatement().executeQuery("select p, g, m, u, m * -1 from core_obj");
            rs.next();
            assertEquals("(1.5,-2.0)", ((SYSpoint) rs.getObject(1)).getValue());
            SYSpolygon g = (SYSpolygon) rs.getObject(2);
            assertEquals("((0.0,0.0),(1.0,1.0),(2.0,0.0))", g.getValue());
            assertEquals(3, g.points.length);
            // Money is read as text and turned into a KBmoney through the connection's getObject;
            // the fifth column, m * -1, checks the negative value -1234.5.
            KBmoney m = (KBmoney) ((BaseConnection) con).getObject("money", rs.getString(3));
            assertEquals(1234.5, m.val, 0);
            m = (KBmoney) ((BaseConnection) con).getObject("money", rs.getString(5));
            assertEquals(-1234.5, m.val, 0);
            // Before uuid is registered, getObject on that column is expected to yield null.
            assertNull(rs.getObject(4));

            ((KBConnection) con).addDataType("uuid", KBobject.class.getName());
            // A new query runs after addDataType so that the uuid column is read with the
            // registered KBobject class.
            rs = con.createStatement().executeQuery("select u from core_obj");
            rs.next();
            KBobject u = (KBobject) rs.getObject(1);
            assertEquals("uuid", u.getType());
            assertEquals(UUID, u.getValue());

            // a type name with a backslash, where the server reads backslashes in literals
            TestUtil.execute(con, "create type \"core_obj\\\" as (a int)");
            TestUtil.execute(con, "set standard_conforming_strings = off");
            AbstractJdbc2Connection kb = (AbstractJdbc2Connection) con;
            // Name to type id and back: the round trip must give the backslashed name again while
            // standard_conforming_strings is off.
            assertEquals("core_obj\\", kb.getPGType(kb.getPGType("core_obj\\")));
        }
        finally
        {
            TestUtil.execute(con, "drop type if exists \"core_obj\\\"");
            TestUtil.execute(con, "drop table core_obj");
            con.close();
        }
    }
}
