/*
 * Reads a large object, found by its oid, for a Blob. Each read opens the object through
 * checkState, which first sends begin when the connection is not in a transaction. The read then
 * does its work and calls close, which shuts the object and commits only a transaction checkState
 * began. getBinaryStream hands the reading to a separate BlobInputStream instead.
 */
package com.mirozo.jdbc2;

import com.mirozo.KBConnection;
import com.mirozo.largeobject.BlobInputStream;
import com.mirozo.largeobject.LargeObject;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * 二进制大对象的读取部分。大对象在需要时打开，连接不在事务中时自行开始事务，
 * 在 close 时提交。
 */
public abstract class AbstractJdbc2Blob
{
    protected AbstractJdbc2Connection connection;

    protected Oid oid;

    /**
     * Passed on both when opening the object and to the stream.
     */
    protected boolean isDBLink = false;

    /**
     * The open object, or null between operations.
     */
    protected LargeObject lo;

    protected LargeObjectManager largeObjectManager;

    /**
     * 事务是否由 checkState 开始
     */
    private boolean beginBySelf = false;

    public AbstractJdbc2Blob(KBConnection conn, Oid oid) throws SQLException
    {
        this(conn, oid, false);
    }

    public AbstractJdbc2Blob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException
    {
        this.connection = (AbstractJdbc2Connection) conn;
        this.oid = oid;
        this.isDBLink = isDBLink;
        this.largeObjectManager = connection.getLargeObjectAPI();
    }

    public long length() throws SQLException
    {
        // Opens, reads the size, then closes and commits, so each call is its own open and close.
        checkState();
        long len = lo.size();
        close();
        return len;
    }

    public byte[] getBytes(long pos, int length) throws SQLException
    {
        // Positions are 1-based. The arguments are checked before opening, so invalid ones start
        // no transaction.
        if (pos < 1 || length < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        checkState();
        lo.seek((int) pos - 1);
        byte[] b = lo.read(length);
        close();
        return b;
    }

    public InputStream getBinaryStream() throws SQLException
    {
        return new BlobInputStream(null, connection, oid, isDBLink);
    }

    /**
     * 从 start 开始查找 pattern，返回从 1 开始的位置，找不到时返回 -1
     */
    public long position(byte[] pattern, long start) throws SQLException
    {
        checkState();
        // The whole object is read into memory, then searched byte by byte from start - 1.
        byte[] b = lo.read(lo.size());
        close();
        // For the bytes abcabc, pattern ca and start 1, the match is found at i = 2, so 3 is
        // returned. A start below 1 makes i negative, ending the loop at once with -1.
        for (int i = (int) start - 1; i >= 0 && i + pattern.length <= b.length; i++)
        {
            int j = 0;
            while (j < pattern.length && b[i + j] == pattern[j])
                j++;
            if (j == pattern.length)
                return i + 1;
        }
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException
    {
        // The whole pattern Blob is read from its position 1 and searched for as bytes.
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public boolean getIsDBLink()
    {
        return isDBLink;
    }

    /**
     * 大对象未打开时打开它
     */
    protected void checkState() throws SQLException
    {
        // The transaction check and the begin run under the connection's monitor, so no other
        // caller that locks the connection can run between them.
        synchronized (connection)
        {
            // Opens when the object was never opened or its descriptor is -1.
            if (lo == null || lo.getFd() == -1)
            {
                if (!connection.getIsBegin())
                {
                    connection.execSQL("begin;");
                    // Records that this blob started the transaction, so close commits it and not
                    // one the caller began.
                    beginBySelf = true;
                }
                lo = largeObjectManager.openLargeObject(oid, isDBLink);
            }
        }
    }

    /**
     * 关闭大对象，只提交 checkState 开始的事务
     */
    public void close() throws SQLException
    {
        if (lo != null)
        {
            lo.close();
            lo = null;
        }
        // A transaction the caller opened is left open. Resetting beginBySelf lets the next
        // checkState decide again.
        if (connection.getIsBegin() && beginBySelf)
        {
            connection.execSQL("commit;");
            beginBySelf = false;
        }
    }
}
