/*
 * Buffers bytes for a character large object and writes them in chunks of at most bsize bytes.
 * writePos tracks the next write position, counting from 1. checkState reopens the object when it
 * is missing or its descriptor is -1, starting a transaction if none is active and seeking to
 * writePos-1. close flushes pending bytes, closes the object and commits only a transaction this
 * stream began.
 */
package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class ClobOutputStream extends OutputStream
{
    /**
     * 大对象对应的类
     */
    private CharLargeObject lo;
    /**
     * 用于存储字节的数组
     */
    private byte[] buffer;
    /**
     * 数组大小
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
     * oid大对象标示符
     */
    private Oid oid;

    private LargeObjectManager largeObjectManager;

    /**
     * 写数据的起始位置，默认为1
     */
    private int writePos = 1;

    /**
     * Set to true only when checkState issued begin itself; close commits only in that case.
     */
    private boolean beginBySelf = false;

    private boolean isDBLink = false;

    public ClobOutputStream(CharLargeObject lo, AbstractJdbc2Connection conn, Oid oid) throws SQLException
    {
        this(lo, conn.getLoBuffer(), conn, oid);
    }

    public ClobOutputStream(CharLargeObject lo, AbstractJdbc2Connection conn, Oid oid,boolean isDBLink) throws SQLException
    {
        this(lo, conn.getLoBuffer(), conn, oid,isDBLink);
    }

    /**
     * Delegates with conn.getLoBuffer() as the buffer size, then sets the DBLink flag passed to
     * openCharLargeObject.
     */
    public ClobOutputStream(CharLargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid,boolean isDBLink) throws
            SQLException
    {
        this(lo, conn.getLoBuffer(), conn, oid);
        this.isDBLink = isDBLink;
    }

    public ClobOutputStream(CharLargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid) throws SQLException
    {
        this.lo = lo;

        this.bsize = bsize;
        // Allocated once and reused; bpos counts the buffered bytes waiting to be sent.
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
            // A full buffer is sent only when the next byte arrives, in a single write call whose
            // returned count advances writePos.
            if (bpos >= bsize)
            {
                checkState(getWritePos());
                writePos += lo.write(buffer);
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
     *                via ClobOutputStream
     */
    public void write(byte[] buf, int off, int len) throws IOException
    {
        if (buf == null)
            throw new NullPointerException();

        if (off < 0 || len + off > buf.length || len < 0)
            throw new IndexOutOfBoundsException();

        // Copies in pieces that never overrun the buffer. Example: bsize 4, bpos 0 and len 9 copy
        // 4 bytes and flush, copy 4 more and flush, then copy 1, leaving bpos 1.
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
     *                via ClobOutputStream
     */
    public void flush() throws IOException
    {
        try
        {
            // Sends only the buffered bytes; with bpos 0 the object is not opened.
            if (bpos > 0)
            {
                // A failure to begin or open surfaces as an IOException carrying the SQL error
                // text.
                checkState(getWritePos());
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
     *                via ClobOutputStream
     *
     */
    public void close() throws IOException
    {
        try
        {
            // Flushing first writes any buffered bytes; if lo was already released, flush reopens
            // it through checkState, and close then closes it again.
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
            // Setting the descriptor to -1 makes the next checkState open the object afresh.
            if (lo!=null) {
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
                lo = largeObjectManager.openCharLargeObject(oid,isDBLink);
                // Example: after 50 bytes written from the start, writePos is 51 and the reopened
                // object is positioned at offset 50.
                lo.seek(pos-1);
            }
        }

    }

    public int getWritePos() {
        return writePos;
    }

    /**
     * Changes only where checkState positions the object on its next open; an object that is
     * already open keeps its position.
     */
    public void setWritePos(int writePos) {
        this.writePos = writePos;
    }
}
