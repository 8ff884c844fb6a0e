/*
 * Creates large objects and opens them read-write through the connection's fastpath interface,
 * which the constructor fetches once. create and create_clob make the same kind of server object;
 * the two open methods differ only in the wrapper class they return.
 */
package com.mirozo.largeobject;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * 大对象接口：创建和打开服务器上的大对象。二进制大对象和字符大对象都是服务器的大对象，
 * 字符大对象的字节是连接编码的文本。大对象的操作需要在事务中进行。
 */
public class LargeObjectManager
{
    /**
     * 打开方式：写
     */
    public static final int WRITE = 0x00020000;

    /**
     * 打开方式：读
     */
    public static final int READ = 0x00040000;

    /**
     * 打开方式：读写
     */
    public static final int READWRITE = READ | WRITE;

    private Fastpath fp;

    public LargeObjectManager(AbstractJdbc2Connection conn) throws SQLException
    {
        this.fp = conn.getFastpathAPI();
    }

    public Fastpath getFp()
    {
        return fp;
    }

    /**
     * 创建一个二进制大对象，返回它的 OID
     */
    public Oid create() throws SQLException
    {
        FastpathArg[] args = new FastpathArg[1];
        args[0] = new FastpathArg(READWRITE);
        // lo_creat gets READWRITE as its mode and answers with the new OID.
        return fp.getOid("lo_creat", args);
    }

    /**
     * 创建一个字符大对象，返回它的 OID
     */
    public Oid create_clob() throws SQLException
    {
        // Makes the same call as create, so only opening it with openCharLargeObject marks it as
        // character data.
        return create();
    }

    public LargeObject openLargeObject(Oid oid, boolean isDBLink) throws SQLException
    {
        // Every open uses READWRITE, 0x00060000; neither open method here opens read-only.
        return new LargeObject(fp, oid, READWRITE, isDBLink);
    }

    public CharLargeObject openCharLargeObject(Oid oid, boolean isDBLink) throws SQLException
    {
        return new CharLargeObject(fp, oid, READWRITE, isDBLink);
    }
}
