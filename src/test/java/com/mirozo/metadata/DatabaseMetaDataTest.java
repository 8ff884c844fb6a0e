/*
 * Checks the driver's DatabaseMetaData results against objects that the tests create: tables with
 * keys and an index, SQL functions with IN, OUT and INOUT parameters, the schema, table-type and
 * type-info lists, and pattern matching with CaseSensitive=false. Most checks step through a
 * result set row by row, which fixes both the order of rows and their values. Others join one
 * column with column and compare the text. Each test opens its own connection and drops what it
 * created.
 */
package com.mirozo.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirozo.TestUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.junit.Test;

public class DatabaseMetaDataTest
{
    // One column of every row, joined by commas.
    private static String column(ResultSet rs, String label) throws SQLException
    {
        StringBuffer sb = new StringBuffer();
        while (rs.next())
            sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(label));
        rs.close();
        return sb.toString();
    }

    @Test
    public void tablesColumnsKeysAndIndexes() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            TestUtil.execute(con, "drop table if exists md_child, md_parent");
            TestUtil.execute(con, "create table md_parent (id int primary key, "
                    + "name varchar(20) not null default 'x', note text)");
            TestUtil.execute(con, "create table md_child (cid serial primary key, "
                    + "pid int references md_parent (id) on delete cascade)");
            TestUtil.execute(con, "create index md_child_pid on md_child (pid)");
            DatabaseMetaData md = con.getMetaData();

            assertEquals("md_child,md_parent",
                    column(md.getTables(null, "public", "md\\_%", new String[]{"TABLE"}), "TABLE_NAME"));
            // Filtering to views finds nothing, since only tables were created.
            assertEquals("", column(md.getTables(null, "public", "md_%", new String[]{"VIEW"}), "TABLE_NAME"));

            ResultSet rs = md.getColumns(null, "public", "md_parent", "%");
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            // id is the primary key, so it is reported as not nullable.
            assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
            assertTrue(rs.next());
            // Column 4 is COLUMN_NAME, 5 is DATA_TYPE and 6 is TYPE_NAME in the standard
            // getColumns layout.
            assertEquals("name", rs.getString(4));
            assertEquals(Types.VARCHAR, rs.getInt(5));
            assertEquals("VARCHAR", rs.getString(6));
            assertEquals(20, rs.getInt("COLUMN_SIZE"));
            // Only the leading 'x' literal of the default is checked, not the whole text the
            // server reports.
            assertTrue(rs.getString("COLUMN_DEF").startsWith("'x'"));
            assertEquals("NO", rs.getString("IS_NULLABLE"));
            assertTrue(rs.next());
            // note has neither NOT NULL nor a default, so it is nullable and COLUMN_DEF is null.
            assertEquals(DatabaseMetaData.columnNullable, rs.getInt("NULLABLE"));
            assertEquals(null, rs.getString("COLUMN_DEF"));
            assertFalse(rs.next());
            rs = md.getColumns(null, "public", "md_child", "cid");
            assertTrue(rs.next());
            // cid was declared serial, so it must be reported as auto-increment.
            assertEquals("YES", rs.getString("IS_AUTOINCREMENT"));

            rs = md.getPrimaryKeys(null, "public", "md_parent");
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
            assertEquals(1, rs.getInt("KEY_SEQ"));
            // md_parent_pkey is the name the server gave to the unnamed primary key constraint.
            assertEquals("md_parent_pkey", rs.getString("PK_NAME"));
            assertFalse(rs.next());

            // With unique=false every index is returned; the unique primary key index comes before
            // the non-unique md_child_pid.
            rs = md.getIndexInfo(null, "public", "md_child", false, false);
            assertTrue(rs.next());
            assertEquals("md_child_pkey", rs.getString("INDEX_NAME"));
            assertFalse(rs.getBoolean("NON_UNIQUE"));
            assertEquals("cid", rs.getString("COLUMN_NAME"));
            assertTrue(rs.next());
            assertEquals("md_child_pid", rs.getString("INDEX_NAME"));
            assertTrue(rs.getBoolean("NON_UNIQUE"));
            assertFalse(rs.next());
            // With unique=true only the primary key index is left.
            assertEquals("md_child_pkey",
                    column(md.getIndexInfo(null, "public", "md_child", true, false), "INDEX_NAME"));

            rs = md.getImportedKeys(null, "public", "md_child");
            assertTrue(rs.next());
            assertEquals("md_parent", rs.getString("PKTABLE_NAME"));
            assertEquals("id", rs.getString("PKCOLUMN_NAME"));
            assertEquals("pid", rs.getString("FKCOLUMN_NAME"));
            assertEquals(DatabaseMetaData.importedKeyCascade, rs.getInt("DELETE_RULE"));
            // The foreign key gave ON DELETE CASCADE but no update action, so the update rule is
            // reported as no action.
            assertEquals(DatabaseMetaData.importedKeyNoAction, rs.getInt("UPDATE_RULE"));
            assertEquals("md_parent_pkey", rs.getString("PK_NAME"));
            assertFalse(rs.next());
            assertEquals("md_child", column(md.getExportedKeys(null, "public", "md_parent"), "FKTABLE_NAME"));
            // No table references md_child, so it exports no keys.
            assertEquals("", column(md.getExportedKeys(null, "public", "md_child"), "FKTABLE_NAME"));
            TestUtil.execute(con, "drop table md_child, md_parent");
        }
        finally
        {
            con.close();
        }
    }

    @Test
    public void proceduresAndFunctions() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            // md_io takes a as IN, b as OUT and c as INOUT; md_ret has one IN parameter and a
            // declared return type.
            TestUtil.execute(con, "create or replace function md_io(a int, out b text, inout c numeric) "
                    + "language sql as $$ select a::text, c $$");
            TestUtil.execute(con, "create or replace function md_ret(x int) returns int "
                    + "language sql as $$ select x $$");
            DatabaseMetaData md = con.getMetaData();

            ResultSet rs = md.getProcedures(null, "public", "md\\_%");
            assertTrue(rs.next());
            assertEquals("md_io", rs.getString("PROCEDURE_NAME"));
            // md_io is reported as returning a result.
            assertEquals(DatabaseMetaData.procedureReturnsResult, rs.getInt("PROCEDURE_TYPE"));
            assertTrue(rs.next());
            assertEquals("md_ret", rs.getString(3));
            assertFalse(rs.next());

            // IN, OUT and INOUT parameters in order, with no return row.
            rs = md.getProcedureColumns(null, "public", "md_io", null);
            assertTrue(rs.next());
            assertEquals("a", rs.getString("COLUMN_NAME"));
            assertEquals(DatabaseMetaData.procedureColumnIn, rs.getInt("COLUMN_TYPE"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            // COLUMN_DBTYPE holds the server's own type id: 23 for the int parameter a here and 25
            // for the text parameter b below.
            assertEquals(23, rs.getInt("COLUMN_DBTYPE"));
            assertTrue(rs.next());
            assertEquals("b", rs.getString(4));
            assertEquals(DatabaseMetaData.procedureColumnOut, rs.getShort(5));
            assertEquals(25, rs.getInt("COLUMN_DBTYPE"));
            assertTrue(rs.next());
            assertEquals("c", rs.getString(4));
            assertEquals(DatabaseMetaData.procedureColumnInOut, rs.getShort(5));
            assertEquals(Types.NUMERIC, rs.getInt(6));
            assertEquals(3, rs.getInt("ORDINAL_POSITION"));
            assertFalse(rs.next());
            // A column-name pattern of "c" narrows the rows to that one parameter.
            assertEquals("c", column(md.getProcedureColumns(null, "public", "md_io", "c"), "COLUMN_NAME"));

            // For md_ret the return value comes first as a row named returnValue, followed by its
            // parameter x.
            assertEquals("returnValue,x", column(md.getProcedureColumns(null, "public", "md_ret", "%"), "COLUMN_NAME"));

            assertEquals("md_io,md_ret", column(md.getFunctions(null, "public", "md\\_%"), "FUNCTION_NAME"));
            rs = md.getFunctionColumns(null, "public", "md_ret", null);
            assertEquals("FUNCTION_NAME", rs.getMetaData().getColumnName(3));
            // The standard getFunctionColumns layout has 17 columns, and this result has one more.
            assertEquals(17 + 1, rs.getMetaData().getColumnCount());
            assertTrue(rs.next());
            assertEquals("md_ret", rs.getString("FUNCTION_NAME"));
            // The return value is reported as functionReturn and listed before the parameter,
            // which keeps ordinal position 1.
            assertEquals(DatabaseMetaData.functionReturn, rs.getInt("COLUMN_TYPE"));
            assertTrue(rs.next());
            assertEquals(DatabaseMetaData.functionColumnIn, rs.getInt("COLUMN_TYPE"));
            assertEquals(1, rs.getInt("ORDINAL_POSITION"));
            assertFalse(rs.next());
            // The drop names only the types of a and c, the IN and INOUT parameters; b is an OUT
            // parameter and is not part of the signature.
            TestUtil.execute(con, "drop function md_io(int, numeric)");
            TestUtil.execute(con, "drop function md_ret(int)");
        }
        finally
        {
            con.close();
        }
    }

    @Test
    public void schemasTableTypesAndTypeInfo() throws SQLException
    {
        Connection con = TestUtil.connect();
        try
        {
            DatabaseMetaData md = con.getMetaData();
            // Wrapping the list in commas lets contains match whole schema names, including the
            // first and the last.
            String schemas = "," + column(md.getSchemas(), "TABLE_SCHEM") + ",";
            assertTrue(schemas, schemas.contains(",public,") && schemas.contains(",sys_catalog,"));

            String types = column(md.getTableTypes(), "TABLE_TYPE");
            // These four table types must be the last four entries, in this order.
            assertTrue(types, types.endsWith(",SYSTEM TABLE,SYSTEM VIEW,TABLE,VIEW"));

            ResultSet rs = md.getTypeInfo();
            // Starting at the smallest int lets the first row pass; each later row must have a
            // DATA_TYPE no lower than the row before it.
            int last = Integer.MIN_VALUE;
            boolean integer = false;
            while (rs.next())
            {
                assertTrue(rs.getInt("DATA_TYPE") >= last);
                last = rs.getInt("DATA_TYPE");
                if (rs.getString("TYPE_NAME").equals("INTEGER"))
                {
                    integer = true;
                    assertEquals(Types.INTEGER, last);
                    // INTEGER must map to Types.INTEGER and be reported as not case-sensitive.
                    assertFalse(rs.getBoolean("CASE_SENSITIVE"));
                }
            }
            assertTrue(integer);
        }
        finally
        {
            con.close();
        }
    }

    // With CaseSensitive=false, names and patterns are upper-cased to meet upper-case names.
    @Test
    public void patternsUpperCasedWhenNotCaseSensitive() throws SQLException
    {
        Properties info = new Properties();
        info.setProperty("CaseSensitive", "false");
        Connection con = TestUtil.connect(info);
        try
        {
            TestUtil.execute(con, "drop table if exists \"MD_UPPER\"");
            // Quoted names keep their upper case, so the table and column are MD_UPPER and ID.
            TestUtil.execute(con, "create table \"MD_UPPER\" (\"ID\" int primary key)");
            DatabaseMetaData md = con.getMetaData();
            // With CaseSensitive=false the lower-case patterns are upper-cased, so they find the
            // upper-case table, column and key.
            assertEquals("MD_UPPER", column(md.getTables(null, null, "md_upper", null), "TABLE_NAME"));
            assertEquals("ID", column(md.getColumns(null, null, "md_upper", "id"), "COLUMN_NAME"));
            assertEquals("ID", column(md.getPrimaryKeys(null, null, "md_upper"), "COLUMN_NAME"));
            TestUtil.execute(con, "drop table \"MD_UPPER\"");
        }
        finally
        {
            con.close();
        }
    }
}
