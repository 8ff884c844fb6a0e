package com.mirozo.statement;

import static org.junit.Assert.assertEquals;

import com.mirozo.TestUtil;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Types;

import org.junit.Test;

/*
 * The server describes the parameters of a prepared INSERT.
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
            PreparedStatement ps = con.prepareStatement("insert into stmt_pmd (name, id, amount, at) values (?, ?, ?, ?)");
            ParameterMetaData md = ps.getParameterMetaData();
            assertEquals(4, md.getParameterCount());
            assertEquals(Types.VARCHAR, md.getParameterType(1));
            assertEquals(Types.INTEGER, md.getParameterType(2));
            assertEquals(Types.NUMERIC, md.getParameterType(3));
            assertEquals(Types.TIMESTAMP, md.getParameterType(4));
            assertEquals("java.lang.Integer", md.getParameterClassName(2));
            assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(1));
            ps.setString(1, "x");
            ps.setInt(2, 1);
            ps.setBigDecimal(3, null);
            ps.setTimestamp(4, null);
            assertEquals(1, ps.executeUpdate());
            ps.close();
            TestUtil.execute(con, "drop table stmt_pmd");
        }
        finally
        {
            con.close();
        }
    }
}
