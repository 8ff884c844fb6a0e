/*
 * Buffers bytes written to a binary large object and sends them in chunks of at most bsize bytes.
 * writePos holds the next write position, counting from 1, and grows by the count each lo.write
 * returns. checkState opens the object when it is missing or its descriptor is -1. It starts a
 * transaction if none is active, then seeks to writePos-1 so writing resumes at the right offset.
 * close flushes, closes the object and commits only a transaction this stream began.
 */
package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * 此类用于写入二进制对象
 */
public class BlobOutputStream extends OutputStream
{
    /**
     * 大对象对应的类
     */
    private LargeObject lo;
    /**
     * 存储字节的数组
     */
    private byte[] buffer;
    /**
     * 存储字节的数组大小
     */
    private int bsize;
    /**
     * 数组的当前位置
     */
    private int bpos;
    /**
     * 连接
     */
    private AbstractJdbc2Connection conn;
    /**
     * 二进制对象大对象标示符
     */
    private Oid oid;

    private LargeObjectManager largeObjectManager;

    /**
     * 写数据的起始位置，默认为1
     */
    private int writePos = 1;

    private boolean beginBySelf = false;

    private boolean isDBLink = false;

    public BlobOutputStream(LargeObject lo, AbstractJdbc2Connection conn, Oid oid) throws SQLException
    {
        this(lo, conn.getLoBuffer(), conn, oid);

    }

    public BlobOutputStream(LargeObject lo, AbstractJdbc2Connection conn, Oid oid,boolean isDBLink) throws SQLException
    {
        this(lo, conn.getLoBuffer(), conn, oid,isDBLink);

    }

    /**
     * Delegates with conn.getLoBuffer() as the buffer size, then sets the DBLink flag that
     * checkState reads when it opens the object.
     */
    public BlobOutputStream(LargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid,boolean isDBLink) throws
        SQLException
    {
        this(lo, conn.getLoBuffer(), conn, oid);
        this.isDBLink = isDBLink;
    }

    public BlobOutputStream(LargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid) throws SQLException
    {
        this.lo = lo;

        this.bsize = bsize;
        // Allocated once at bsize bytes and reused after every flush; bpos counts the bytes
        // waiting to be sent.
        this.buffer = new byte[bsize];
        this.bpos = 0;
        this.conn = conn;
        this.oid = oid;

        synchronized(conn)
        {
            this.largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    public void write(int b) throws IOException
    {
        try
        {
            // A full buffer is sent only when the next byte arrives. lo.write is called repeatedly
            // until the counts it returns add up to bsize, and each count advances writePos.
            if (bpos >= bsize)
            {
                checkState(getWritePos());
                int remainLength = bsize;
                Integer nLength;
                while(remainLength>0){
                    nLength = lo.write(buffer);
                    remainLength -= nLength.intValue();
                    writePos += nLength.intValue();
                }
                bpos = 0;
            }
            buffer[bpos++] = (byte)b;
        }
        catch (SQLException se)
        {
            throw new IOException(se.toString());
        }
    }

    /**
     * <p>
     * Writes some bytes from an array to the large object
     * </p>
     *
     * @param buf
     *            array of bytes
     * @param off
     *            offset (in the array) to start reading bytes
     * @param len
     *            number of bytes to write
     * @exception IOException
     *                via BlobOutputStream
     */
    public void write(byte[] buf, int off, int len) throws IOException
    {
        if (buf == null)
            throw new NullPointerException();

        if (off < 0 || len + off > buf.length || len < 0)
            throw new IndexOutOfBoundsException();

        // Copies in pieces that never overrun the buffer, flushing each time it fills. Example:
        // bsize 8, bpos 5 and len 10 copy 3 bytes and flush, then copy the other 7, leaving bpos
        // 7.
        for (int k = off, l = off + len; k < l;)
        {
            // don't cross a 'bsize' boundary
            int chunk = Math.min(bsize - bpos, l - k);
            System.arraycopy(buf, k, this.buffer, this.bpos, chunk);
            k += chunk;
            bpos += chunk;
            if (bpos >= bsize)
                this.flush();
        }
    }

    /**
     * <p>
     * Flushes the output
     * </p>
     *
     * @exception IOException
     *                via BlobOutputStream
     */
    public void flush() throws IOException
    {
        try
        {
            // An empty buffer sends nothing and does not open the object, so flushing a fresh
            // stream needs no transaction.
            if (bpos > 0)
            {
                try{
                    checkState(getWritePos());
                }catch (Exception e){
                    throw new IOException("Transaction exception during operate large object");
                }
                // Advancing writePos by the written count keeps the seek offset right if
                // checkState has to reopen the object later.
                writePos += lo.write(buffer, 0, bpos);
            }
            this.bpos = 0;
        }
        catch (SQLException se)
        {
            throw new IOException(se.toString());
        }
    }

    /**
     * <p>
     * Closes the output, and releases any resources (like file handles)
     * </p>
     *
     * @exception IOException
     *                via BlobOutputStream
     *
     */
    public void close() throws IOException
    {
        try
        {
            // Flushing comes before the null check, so pending bytes are still written, reopening
            // the object if needed.
            flush();
            if (lo==null) {
                return;
            }
            lo.close();
            lo = null;
            buffer = null;
            if(conn.getIsBegin() && beginBySelf){
                conn.execSQL("commit;");
                beginBySelf = false;
            }
        }
        catch (SQLException se)
        {
            if (lo!=null) {
                // Marks the descriptor invalid so a later checkState opens the object afresh
                // instead of reusing the failed handle.
                lo.setFd(-1);
            }
            throw new IOException(se.toString());
        }
    }

    protected void checkState(int pos) throws SQLException {

        synchronized(conn) {
            if (lo==null ||  lo.getFd() == -1) {
                if(!conn.getIsBegin()){
                    conn.execSQL("begin;");
                    beginBySelf = true;
                }
                lo = largeObjectManager.openLargeObject(oid,isDBLink);
                // writePos counts from 1, so pos-1 is the offset handed to seek: the default 1
                // seeks to 0, and after 100 written bytes writePos 101 seeks to 100.
                lo.seek(pos-1);
            }
        }

    }

    public int getWritePos() {
        return writePos;
    }

    /**
     * Changes only where the object is positioned the next time checkState opens it; an object
     * that is already open keeps its current position.
     */
    public void setWritePos(int writePos) {
        this.writePos = writePos;
    }
}
