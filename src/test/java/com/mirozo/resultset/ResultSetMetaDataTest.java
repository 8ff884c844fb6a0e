/*
 * Builds two small tables and joins them, with a computed value first and then the tables' columns
 * in a different order from their definitions. It then checks that each column's metadata matches
 * the column's own type and table. Everything runs on one connection, which is closed in the
 * finally block; the tables are dropped at the start if they exist and dropped again at the end.
 */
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
 * scale, table names and nullability, and an auto-increment column, each on its own column.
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
            // serial makes id an integer filled from a sequence, and PRIMARY KEY makes it NOT
            // NULL. Together these give the auto-increment and columnNoNulls results checked for
            // column 4.
            TestUtil.execute(con, "CREATE TABLE rs_md_a (id serial PRIMARY KEY, amount numeric(8,3))");
            TestUtil.execute(con, "CREATE TABLE rs_md_b (a_id int, label varchar(15))");
            TestUtil.execute(con, "INSERT INTO rs_md_a (amount) VALUES (1.5)");
            TestUtil.execute(con, "INSERT INTO rs_md_b VALUES (1, 'x')");

            Statement st = con.createStatement();
            // an expression first, then the tables' columns against their order in the catalog
            ResultSet rs = st.executeQuery("SELECT 1 + 1, b.label, a.amount, a.id FROM rs_md_a a JOIN rs_md_b b ON b.a_id = a.id");
            // Indexes follow the select list: 1 is "1 + 1", 2 is b.label, 3 is a.amount and 4 is
            // a.id.
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(4, md.getColumnCount());
            assertEquals("id", md.getColumnName(4));
            assertEquals("label", md.getColumnLabel(2));
            assertEquals(Types.INTEGER, md.getColumnType(4));
            assertEquals(Types.NUMERIC, md.getColumnType(3));
            assertEquals(Types.VARCHAR, md.getColumnType(2));
            assertTrue(md.getColumnTypeName(3).toLowerCase().startsWith("numeric"));
            assertTrue(md.getColumnTypeName(2).toLowerCase().startsWith("varchar"));
            // numeric(8,3) gives precision 8 and scale 3, and varchar(15) gives precision 15 from
            // its declared length.
            assertEquals(8, md.getPrecision(3));
            assertEquals(3, md.getScale(3));
            assertEquals(15, md.getPrecision(2));
            // A computed column has no source table, so its table name is the empty string.
            assertEquals("", md.getTableName(1));
            assertEquals("rs_md_b", md.getTableName(2));
            assertEquals("rs_md_a", md.getTableName(3));
            assertTrue(md.isAutoIncrement(4));
            assertFalse(md.isAutoIncrement(3));
            // label has no NOT NULL constraint, so it reports columnNullable, while the primary
            // key column reports columnNoNulls.
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(4));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
            // NUMERIC maps to BigDecimal as its Java class.
            assertEquals("java.math.BigDecimal", md.getColumnClassName(3));
            st.close();
            TestUtil.execute(con, "DROP TABLE rs_md_b");
            TestUtil.execute(con, "DROP TABLE rs_md_a");
        }
        finally
        {
            con.close();
        }
    }
}
