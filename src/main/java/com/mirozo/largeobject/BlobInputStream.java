/*
 * Reads a binary large object as an InputStream. It fetches up to bsize bytes per round trip into
 * buffer and hands them out one at a time. checkState opens the object lazily whenever it is
 * missing or its descriptor is -1. If the connection was not already in a transaction, checkState
 * also starts one, which close commits later. mark records an absolute offset and reset seeks back
 * to it, discarding the buffer. available picks how to obtain the length from the database
 * version.
 */
package com.mirozo.largeobject;

import com.mirozo.fastpath.FastpathArg;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BlobInputStream extends InputStream
{
    /**
     * 要读取的大对象
     */
    private LargeObject lo;
    /**
     * 存储大对象数据的数组
     */
    private byte[] buffer;
    /**
     * 数组的当前位置
     */
    private int bpos;
    /**
     * 数组的大小
     */
    private int bsize;
    /**
     * 要标记的位置
     */
    private int mpos = 0;
    /**
     * 连接
     */
    private AbstractJdbc2Connection conn;
    /**
     * 二进制对象标示符
     */
    private Oid oid;

    private LargeObjectManager largeObjectManager;

    /**
     * Set to true only after checkState issued begin; close commits only then, so a transaction
     * the caller opened is left alone.
     */
    private boolean beginBySelf = false;

    /**
     * Passed to openLargeObject, and selects the DBLINK_BLOB_LENGTH fastpath function instead of
     * BLOB_LENGTH.
     */
    private boolean isDBLink = false;

    public BlobInputStream(LargeObject lo, AbstractJdbc2Connection conn, Oid oid) throws SQLException
    {
        this(lo, conn.getLoBuffer(), conn, oid);
    }
    public BlobInputStream(LargeObject lo, AbstractJdbc2Connection conn, Oid oid,boolean isDBLink) throws SQLException
    {
        this(lo, conn.getLoBuffer(), conn, oid,isDBLink);
    }

    /**
     * Delegates with conn.getLoBuffer() as the buffer size, then sets the DBLink flag, which
     * checkState reads when it opens the object.
     */
    public BlobInputStream(LargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid,boolean isDBLink) throws SQLException
    {
        this(lo,conn.getLoBuffer(), conn, oid);
        this.isDBLink = isDBLink;
    }

    /**
     * Neither opens nor reads the object; buffer stays null, so the first read triggers checkState
     * and a fetch.
     */
    public BlobInputStream(LargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid) throws SQLException
    {
        this.lo = lo;
        this.buffer = null;
        this.bpos = 0;
        this.bsize = bsize;
        this.conn = conn;
        this.oid = oid;

        synchronized(conn)
        {
            this.largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    public synchronized int read() throws IOException
    {
        try
        {
            if (buffer == null || bpos >= buffer.length)
            {
                try{
                    checkState();
                }catch (Exception e){
                    throw new IOException("Transaction exception during operate large object");
                }
                // A fetch that comes back empty leaves buffer.length at 0, so the check below
                // returns -1 as end of stream.
                buffer = lo.read(bsize);
                bpos = 0;
            }
            if (bpos >= buffer.length)
            {
                return -1;
            }

            // Rebuilds the byte as an unsigned value from 0 to 255 so it cannot be confused with
            // -1; for example, byte -1 (0xFF) gives 0x7F | 0x80 = 255.
            int ret = buffer[bpos] & 0x7F;
            if ((buffer[bpos] & 0x80) == 0x80)
            {
                ret |= 0x80;
            }

            bpos++;
            return ret;
        }
        catch (SQLException se)
        {
            throw new IOException(se.toString());
        }
    }


    public void close() throws IOException
    {
        try
        {
            if (lo!=null) {
                lo.close();
                lo = null;
            }
            buffer = null;
            // Commits only a transaction this stream began, leaving one the caller opened
            // untouched.
            if(conn.getIsBegin() && beginBySelf){
                conn.execSQL("commit;");
                beginBySelf = false;
            }
        }
        catch (SQLException se)
        {
            if (lo!=null) {
                // Marks the descriptor invalid so a later checkState reopens the object rather
                // than reusing the failed handle.
                lo.setFd(-1);
            }
            throw new IOException(se.toString());
        }
    }

    /**
     * 标记流位置
     */
    public synchronized void mark(int readlimit)
    {
        try
        {
            // Without an open object nothing is recorded and the previous mark stays. Example:
            // tell() of 8192 with a full 8192-byte buffer and bpos 100 gives mpos 100, the offset
            // of the next byte read() returns.
            if(lo == null || lo.getFd() == -1)
                return;
            // The server-side offset is ahead of the bytes still waiting in the local buffer.
            mpos = lo.tell() - (buffer == null ? 0 : buffer.length - bpos);
        }
        catch (SQLException se)
        {
            /* ignore */
        }
    }

    public synchronized void reset() throws IOException
    {
        try
        {
            if(lo == null || lo.getFd() == -1)
                throw new IOException("The InputStream has been closed");
            // The buffer is dropped, so the next read starts at the marked offset.
            lo.seek(mpos);
            // Dropping the buffer forces the next read to fetch from the marked offset.
            buffer = null;
        }
        catch (SQLException se)
        {
            throw new IOException(se.toString());
        }
    }

    public boolean markSupported()
    {
        return true;
    }

    protected void checkState() throws SQLException {

        synchronized(conn) {
            // Runs under the connection lock so that begin and open from different streams on one
            // session do not interleave.
            if (lo==null || lo.getFd() == -1) {
                if(!conn.getIsBegin()){
                    conn.execSQL("begin;");
                    beginBySelf = true;
                }
                lo = largeObjectManager.openLargeObject(oid,isDBLink);
            }
        }

    }

    /**
     * On servers above version 60100 the length comes from a fastpath call. Older servers read the
     * size from the object; the stream is closed again only if this call opened it, so reading
     * goes on where it was. Errors are printed and reported as 0.
     */
    public int available() throws IOException {
        int length = 0;
        if(conn.getDatabaseVersion() > 60100){
            try {
                length = length_V61();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }else{
            boolean open = lo != null && lo.getFd() != -1;
            try {
                checkState();
                length = lo.size();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (!open)
                close();
        }
        return length;
    }

    /**
     * Passes the oid as an int or a long, matching its 4- or 8-byte width, to the server-side
     * length function; the server's answer is returned as is.
     */
    private int length_V61() throws SQLException {
        FastpathArg args[] = new FastpathArg[1];
        if (oid.getOidBytes()==4) {
            args[0] = new FastpathArg(oid.getIntValue());
        } else if (oid.getOidBytes()==8) {
            args[0] = new FastpathArg(oid.getLongValue());
        }

        return largeObjectManager.getFp().getInteger(isDBLink?"DBLINK_BLOB_LENGTH":"BLOB_LENGTH",args);
    }

}
