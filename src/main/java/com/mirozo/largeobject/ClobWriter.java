/*
 * Buffers chars in cbuffer and, when the buffer fills or on flush, encodes them with the given
 * charset and writes the bytes to a character large object. writePos is a 1-based byte position
 * that each write advances. When lo is null or its fd is -1, checkState reopens the object and
 * seeks to that position, first starting a transaction if none is open. close flushes, closes the
 * object and commits only a transaction the writer began itself.
 */
package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * 基于字符大对象的 java.io.Writer 实现
 * <p>
 * 字符先写入缓存，缓存满或刷新时按指定编码转换后写入 LOB
 */
public class ClobWriter extends Writer {
    private CharLargeObject lo;// Kingbase 的LO对象

    /**
     * Holds csize chars; cpos counts the filled ones.
     */
    private char[] cbuffer;// 字符操作缓存

    private int csize;// 缓存字符大小

    private int cpos;// CBUFFER 指针

    /**
     * 1-based byte position where the next encoded bytes land, used to seek when the object is
     * reopened.
     */
    private int writePos = 1;// 写入位置

    private String encoding;// 编码方式

    private AbstractJdbc2Connection conn;

    private Oid oid;

    private LargeObjectManager largeObjectManager;

    private boolean beginBySelf = false;

    private boolean isDBLink = false;

    public ClobWriter(CharLargeObject lo, String encoding,
                      AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        // The buffer size comes from the connection's large object buffer setting.
        this(lo, conn.getLoBuffer(), encoding, conn, oid);
    }

    public ClobWriter(CharLargeObject lo, String encoding,
                      AbstractJdbc2Connection conn, Oid oid, boolean isDBLink)
            throws SQLException {
        this(lo, conn.getLoBuffer(), encoding, conn, oid, isDBLink);
    }

    public ClobWriter(CharLargeObject lo, int csize, String encoding,
                      AbstractJdbc2Connection conn, Oid oid, boolean isDBLink)
            throws SQLException {
        this(lo, conn.getLoBuffer(), encoding, conn, oid);
        this.isDBLink = isDBLink;
    }

    public ClobWriter(CharLargeObject lo, int csize, String encoding,
                      AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this.lo = lo;
        this.csize = csize;
        this.encoding = encoding;
        this.cbuffer = new char[csize];
        this.cpos = 0;
        this.conn = conn;
        this.oid = oid;
        // Takes the connection monitor, as checkState does, while fetching the large object API.
        synchronized (conn) {
            this.largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    public void write(int c) throws IOException {
        try {
            // A full buffer is written out before the new char is stored, so cbuffer can stay full
            // between calls.
            if (cpos >= csize) {
                checkState(getWritePos());
                // getBytes(String) throws UnsupportedEncodingException for an unknown encoding; it
                // is an IOException, so it passes out of this method uncaught.
                writePos += lo.write(new String(cbuffer).getBytes(encoding));
                cpos = 0;
            }
            cbuffer[cpos++] = (char) c;
        } catch (SQLException se) {
            throw new IOException(se.toString());
        }
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        if (cbuf == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off + len > cbuf.length) || (len < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        do {
            // Copies as much as fits and flushes each time the buffer fills. With csize 4, cpos 3
            // and len 6, it copies 1 char and flushes, then 4 chars and flushes, then 1 char,
            // leaving cpos 1.
            int min = Math.min(csize - cpos, len);

            System.arraycopy(cbuf, off, cbuffer, cpos, min);
            off += min;
            len -= min;
            cpos += min;

            // Have we reached the end of the buffer?
            if (cpos >= csize)
                flush();
        } while (len > 0);

    }

    public void flush() throws IOException {
        try {
            if (cpos > 0) {
                checkState(getWritePos());
                // Encodes only the cpos filled chars, so stale chars past cpos are never written.
                writePos += lo.write(new String(cbuffer, 0, cpos).getBytes(encoding));
            }
            cpos = 0;
        } catch (SQLException se) {
            throw new IOException(se.toString());
        }
    }

    public void close() throws IOException {
        try {
            // Flushes first so buffered chars are written before the object closes; the flush may
            // reopen lo if it had been closed.
            flush();
            if (lo == null) {
                return;
            }
            lo.close();
            lo = null;
            cbuffer = null;

            // Commits only a transaction begun by checkState.
            if (conn.getIsBegin() && beginBySelf) {
                conn.execSQL("commit;");
                beginBySelf = false;
            }

        } catch (SQLException se) {
            // When lo.close fails, the fd is set to -1 so a later checkState reopens the object.
            if (lo != null) lo.setFd(-1);
            throw new IOException(se.toString());
        }
    }

    /**
     * Reopening seeks to pos - 1; each write advances writePos by the bytes written, so after a
     * reopen writes continue where the last one ended.
     */
    protected void checkState(int pos) throws SQLException {
        synchronized (conn) {
            if (this.lo == null || this.lo.getFd() == -1) {
                if (!conn.getIsBegin()) {
                    conn.execSQL("begin;");
                    beginBySelf = true;
                }
                this.lo = largeObjectManager.openCharLargeObject(this.oid,
                        isDBLink);
                // With writePos 1 and nothing written yet, this seeks to offset 0.
                this.lo.seek(pos - 1);
            }
        }
    }

    public int getWritePos() {
        return writePos;
    }

    /**
     * Changes where writing resumes, but only when the next checkState reopens the object; an open
     * object keeps its current position.
     */
    public void setWritePos(int writePos) {
        this.writePos = writePos;
    }

}
