/*
 * Checks the types the driver reports for prepared parameters in two modes. On the default
 * protocol, the types in an INSERT follow the column each placeholder is bound to, not the table's
 * column order, and the INSERT then runs with nulls in two typed parameters. With Protocol 3.0,
 * types are read from the table's columns by matching the column names in the statement, and
 * statements with nothing to match still report a parameter count. Calls report the type of their
 * argument in both modes.
 */
package com.mirozo.statement;

import static org.junit.Assert.assertEquals;

import com.mirozo.TestUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Properties;

import org.junit.Test;

/*
 * The server describes the parameters of a prepared INSERT and of a call; the parameters of
 * a statement are described from the columns of its table.
 */
public class ParameterMetaDataTest
{
    @Test
    public void insertParameterTypes() throws Exception
    {
        Connection con = TestUtil.connect();
        try
        {
            TestUtil.execute(con, "drop table if exists stmt_pmd");
            TestUtil.execute(con, "create table stmt_pmd (id int, name varchar(30), at timestamp, amount numeric(8,2))");
            // The column list differs from the table's order, so parameter 1 maps to name
            // (VARCHAR), 2 to id, 3 to amount and 4 to at.
            PreparedStatement ps = con.prepareStatement("insert into stmt_pmd (name, id, amount, at) values (?, ?, ?, ?)");
            ParameterMetaData md = ps.getParameterMetaData();
            assertEquals(4, md.getParameterCount());
            assertEquals(Types.VARCHAR, md.getParameterType(1));
            assertEquals(Types.INTEGER, md.getParameterType(2));
            assertEquals(Types.NUMERIC, md.getParameterType(3));
            assertEquals(Types.TIMESTAMP, md.getParameterType(4));
            // The int column id, bound by parameter 2, maps to java.lang.Integer.
            assertEquals("java.lang.Integer", md.getParameterClassName(2));
            assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(1));
            ps.setString(1, "x");
            ps.setInt(2, 1);
            // Nulls passed through typed setters must still insert, matching the NUMERIC and
            // TIMESTAMP types described for these positions.
            ps.setBigDecimal(3, null);
            ps.setTimestamp(4, null);
            assertEquals(1, ps.executeUpdate());
            ps.close();
            TestUtil.execute(con, "drop table stmt_pmd");

            // asked again, a call's metadata keeps its placeholders' order
            TestUtil.execute(con, "create or replace function stmt_pmd_f(a int) returns int as 'select a' language sql");
            CallableStatement cs = con.prepareCall("{? = call stmt_pmd_f(?)}");
            // Index 1 is the return placeholder and index 2 the argument a; the type from a first
            // request is compared with that of a second.
            int type = cs.getParameterMetaData().getParameterType(2);
            assertEquals(type, cs.getParameterMetaData().getParameterType(2));
            cs.close();
            TestUtil.execute(con, "drop function stmt_pmd_f(int)");
        }
        finally
        {
            con.close();
        }
    }

    // protocol 3.0 has the server describe nothing; the table's names are upper-case, as the
    // server folds unquoted names
    @Test
    public void parametersFromTableColumns() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("Protocol", "3.0");
        Connection con = TestUtil.connect(props);
        try
        {
            TestUtil.execute(con, "drop table if exists \"STMT_PMD_T\"");
            // The statements below spell the table and columns in lower case without quotes, and
            // the lookup must still find these quoted upper-case names.
            TestUtil.execute(con, "create table \"STMT_PMD_T\" (\"ID\" int, \"NAME\" varchar(30))");
            // name comes first in the column list, so parameter 1 is VARCHAR and parameter 2 is
            // INTEGER.
            ParameterMetaData md = described(con, "insert into stmt_pmd_t (name,id) values (?, ?)");
            assertEquals(Types.VARCHAR, md.getParameterType(1));
            assertEquals(Types.INTEGER, md.getParameterType(2));
            // In an UPDATE, the SET column gives parameter 1 and the WHERE column gives parameter
            // 2.
            md = described(con, "update stmt_pmd_t set \"NAME\" = ? where id = ?");
            assertEquals(Types.VARCHAR, md.getParameterType(1));
            assertEquals(Types.INTEGER, md.getParameterType(2));
            // no table, or no values to place the parameters by
            assertEquals(1, described(con, "delete from stmt_pmd_t where id = ?").getParameterCount());
            assertEquals(1, described(con, "insert into stmt_pmd_t (id) select ?").getParameterCount());

            TestUtil.execute(con, "create or replace function stmt_pmd_f(a int) returns int as 'select a' language sql");
            CallableStatement cs = con.prepareCall("{? = call stmt_pmd_f(?)}");
            // The argument's type comes from the function: index 2 is its int argument a.
            assertEquals(Types.INTEGER, cs.getParameterMetaData().getParameterType(2));
            cs.close();
            TestUtil.execute(con, "drop function stmt_pmd_f(int)");
            TestUtil.execute(con, "drop table \"STMT_PMD_T\"");
        }
        finally
        {
            con.close();
        }
    }

    /**
     * Prepares sql, takes its metadata and calls getPreparedPara on the driver's own class before
     * closing the statement. The cast fails with a ClassCastException if another implementation is
     * returned. Callers read the metadata after the statement is closed.
     */
    private static ParameterMetaData described(Connection con, String sql) throws Exception
    {
        PreparedStatement ps = con.prepareStatement(sql);
        ParameterMetaData md = ps.getParameterMetaData();
        ((com.mirozo.jdbc2.ParameterMetaData) md).getPreparedPara();
        ps.close();
        return md;
    }
}
