package com.mirozo.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.junit.Test;

import com.mirozo.TestUtil;
import com.mirozo.jdbc2.AbstractJdbc2Connection;

/*
 * Connecting: with no Protocol property the driver asks for the newest protocol, is told the
 * server's range (08K99) and reconnects with 3.1; with Protocol=3.0 it asks for 3.0 at once.
 */
public class ConnectTest
{
    @Test
    public void defaultUrlFallsBackToServerRange() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            assertEquals(30100, ((AbstractJdbc2Connection) con).getKBProtocolVersion());
            checkQuery(con);
        }
        finally
        {
            con.close();
        }
    }

    @Test
    public void protocol30() throws SQLException
    {
        Properties p = new Properties();
        p.setProperty("Protocol", "3.0");
        Connection con = TestUtil.connect(p);
        try
        {
            assertEquals(30000, ((AbstractJdbc2Connection) con).getKBProtocolVersion());
            checkQuery(con);
        }
        finally
        {
            con.close();
        }
    }

    private static void checkQuery(Connection con) throws SQLException
    {
        ResultSet rs = con.createStatement().executeQuery(
                "SELECT 7::int4, 'ab'::varchar, 3::tinyint UNION ALL SELECT 8, 'cd', 4::tinyint ORDER BY 1");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(Types.INTEGER, md.getColumnType(1));
        assertEquals(Types.VARCHAR, md.getColumnType(2));
        assertEquals(Types.TINYINT, md.getColumnType(3));
        assertTrue(rs.next());
        assertEquals(7, rs.getInt(1));
        assertEquals("ab", rs.getString(2));
        assertEquals(3, rs.getByte(3));
        assertTrue(rs.next());
        assertEquals(8, rs.getInt(1));
        assertEquals("cd", rs.getString(2));
        assertEquals(4, rs.getByte(3));
        rs.close();
    }
}
