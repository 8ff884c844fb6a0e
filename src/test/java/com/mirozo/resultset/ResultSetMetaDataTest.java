package com.mirozo.resultset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirozo.TestUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

/*
 * ResultSetMetaData of a query over two tables: names, types, type names, precision and
 * scale, table names, and an auto-increment column.
 */
public class ResultSetMetaDataTest
{
    @Test
    public void describesColumnsOfTwoTables() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            TestUtil.execute(con, "DROP TABLE IF EXISTS rs_md_b");
            TestUtil.execute(con, "DROP TABLE IF EXISTS rs_md_a");
            TestUtil.execute(con, "CREATE TABLE rs_md_a (id serial PRIMARY KEY, amount numeric(8,3))");
            TestUtil.execute(con, "CREATE TABLE rs_md_b (a_id int, label varchar(15))");
            TestUtil.execute(con, "INSERT INTO rs_md_a (amount) VALUES (1.5)");
            TestUtil.execute(con, "INSERT INTO rs_md_b VALUES (1, 'x')");

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT a.id, a.amount, b.label FROM rs_md_a a JOIN rs_md_b b ON b.a_id = a.id");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(3, md.getColumnCount());
            assertEquals("id", md.getColumnName(1));
            assertEquals("label", md.getColumnLabel(3));
            assertEquals(Types.INTEGER, md.getColumnType(1));
            assertEquals(Types.NUMERIC, md.getColumnType(2));
            assertEquals(Types.VARCHAR, md.getColumnType(3));
            assertTrue(md.getColumnTypeName(2).toLowerCase().startsWith("numeric"));
            assertTrue(md.getColumnTypeName(3).toLowerCase().startsWith("varchar"));
            assertEquals(8, md.getPrecision(2));
            assertEquals(3, md.getScale(2));
            assertEquals(15, md.getPrecision(3));
            assertEquals("rs_md_a", md.getTableName(1));
            assertEquals("rs_md_b", md.getTableName(3));
            assertTrue(md.isAutoIncrement(1));
            assertFalse(md.isAutoIncrement(2));
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(3));
            assertEquals("java.math.BigDecimal", md.getColumnClassName(2));
            st.close();
            TestUtil.execute(con, "DROP TABLE rs_md_b");
            TestUtil.execute(con, "DROP TABLE rs_md_a");
        }
        finally
        {
            con.close();
        }
    }

    @Test
    public void tableNamesFollowColumnsOfAJoin() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            TestUtil.execute(con, "DROP TABLE IF EXISTS rs_md_d");
            TestUtil.execute(con, "DROP TABLE IF EXISTS rs_md_c");
            TestUtil.execute(con, "CREATE TABLE rs_md_c (id serial, n int)");
            TestUtil.execute(con, "CREATE TABLE rs_md_d (c_id int, label text)");
            Statement st = con.createStatement();
            // an expression first, then the tables' columns against their order in the catalog
            ResultSetMetaData md = st.executeQuery("SELECT 1 + 1, d.label, c.n, c.id "
                    + "FROM rs_md_c c JOIN rs_md_d d ON d.c_id = c.id").getMetaData();
            assertEquals("", md.getTableName(1));
            assertEquals("rs_md_d", md.getTableName(2));
            assertEquals("rs_md_c", md.getTableName(3));
            assertFalse(md.isAutoIncrement(3));
            assertTrue(md.isAutoIncrement(4));
            st.close();
            TestUtil.execute(con, "DROP TABLE rs_md_d");
            TestUtil.execute(con, "DROP TABLE rs_md_c");
        }
        finally
        {
            con.close();
        }
    }
}
