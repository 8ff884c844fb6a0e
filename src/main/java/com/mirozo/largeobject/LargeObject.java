/*
 * Wraps one server-side descriptor. The constructor opens the object by OID and keeps the
 * descriptor, and the later read, write, seek, tell and truncate calls send it as their first
 * fastpath argument. close sets it to -1, so a second close sends nothing; the other methods do
 * not check it.
 */
package com.mirozo.largeobject;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * 一个打开的大对象，通过服务器的大对象函数读写。经数据库链接访问的大对象调用这些函数的
 * DBLINK_ 形式。
 */
public class LargeObject
{
    public static final int SEEK_SET = 0;

    public static final int SEEK_CUR = 1;

    public static final int SEEK_END = 2;

    private Fastpath fp;

    /**
     * 服务器上的描述符，关闭后为 -1
     */
    private int fd;

    private boolean isDBLink;

    public LargeObject(Fastpath fp, Oid oid, int mode, boolean isDBLink) throws SQLException
    {
        this.fp = fp;
        this.isDBLink = isDBLink;
        FastpathArg[] args = new FastpathArg[2];
        // The OID is sent as a long when it reports 8 bytes, otherwise as an int.
        if (oid.getOidBytes() == 8)
            args[0] = new FastpathArg(oid.getLongValue());
        else
            args[0] = new FastpathArg(oid.getIntValue());
        args[1] = new FastpathArg(mode);
        this.fd = call("lo_open", args);
    }

    private int call(String name, FastpathArg[] args) throws SQLException
    {
        // Over a database link the name gets a prefix, for example "lo_open" becomes
        // "DBLINK_lo_open".
        return fp.getInteger(isDBLink ? "DBLINK_" + name : name, args);
    }

    private FastpathArg[] fdArgs(int n)
    {
        FastpathArg[] args = new FastpathArg[n];
        args[0] = new FastpathArg(fd);
        return args;
    }

    public int getFd()
    {
        return fd;
    }

    public void setFd(int fd)
    {
        this.fd = fd;
    }

    public void close() throws SQLException
    {
        if (fd != -1)
        {
            call("lo_close", fdArgs(1));
            fd = -1;
        }
    }

    /**
     * 从当前位置读最多 len 个字节，到结尾时返回的数组较短
     */
    public byte[] read(int len) throws SQLException
    {
        FastpathArg[] args = fdArgs(2);
        args[1] = new FastpathArg(len);
        // read builds its own function name instead of using call. A null reply becomes an empty
        // array, so callers at the end see length 0, not null.
        byte[] b = fp.getData(isDBLink ? "DBLINK_loread" : "loread", args);
        return b == null ? new byte[0] : b;
    }

    /**
     * 写入整个数组，返回写入的字节数
     */
    public int write(byte[] buf) throws SQLException
    {
        return write(buf, 0, buf.length);
    }

    public int write(byte[] buf, int off, int len) throws SQLException
    {
        FastpathArg[] args = fdArgs(2);
        args[1] = new FastpathArg(buf, off, len);
        // Returns the count the server reports.
        return call("lowrite", args);
    }

    /**
     * 移动到 pos，ref 为 SEEK_SET、SEEK_CUR 或 SEEK_END
     */
    public void seek(int pos, int ref) throws SQLException
    {
        FastpathArg[] args = fdArgs(3);
        args[1] = new FastpathArg(pos);
        args[2] = new FastpathArg(ref);
        call("lo_lseek", args);
    }

    public void seek(int pos) throws SQLException
    {
        seek(pos, SEEK_SET);
    }

    public int tell() throws SQLException
    {
        return call("lo_tell", fdArgs(1));
    }

    /**
     * 大对象的字节数，当前位置不变
     */
    public int size() throws SQLException
    {
        // Takes four round trips. At position 10 of a 100-byte object it reads 10, seeks to the
        // end, reads 100, seeks back to 10 and returns 100. A failure midway can leave the
        // position at the end.
        int cp = tell();
        seek(0, SEEK_END);
        int sz = tell();
        seek(cp, SEEK_SET);
        return sz;
    }

    /**
     * 截断为 len 个字节
     */
    public void truncate(int len) throws SQLException
    {
        FastpathArg[] args = fdArgs(2);
        args[1] = new FastpathArg(len);
        call("lo_truncate", args);
    }
}
