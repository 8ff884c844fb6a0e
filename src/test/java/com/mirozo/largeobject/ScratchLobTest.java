package com.mirozo.largeobject;

import static org.junit.Assert.*;
import com.mirozo.TestUtil;
import java.io.*;
import java.sql.*;
import org.junit.Test;

public class ScratchLobTest
{
    @Test
    public void extra() throws Exception
    {
        Connection con = TestUtil.connect();
        TestUtil.execute(con, "drop table if exists lobs_s"); TestUtil.execute(con, "create table lobs_s (id int, b blob)");
        TestUtil.execute(con, "insert into lobs_s values (1, '123456')");
        ResultSet rs = con.createStatement().executeQuery("select b from lobs_s");
        rs.next();
        try { rs.getBlob(1).getBytes(1, 5); fail(); } catch (SQLException e) { System.out.println("E: " + e.getMessage() + " " + e.getSQLState()); }
        try { TestUtil.execute(con, "select 1"); System.out.println("usable"); } catch (SQLException e) { System.out.println("after: " + e.getMessage()); }
        con.rollback();
        con.setAutoCommit(false); con.setAutoCommit(true);
        TestUtil.execute(con, "rollback");
        TestUtil.execute(con, "drop table lobs_s");
        con.close();
    }
}
