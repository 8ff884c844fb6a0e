/*
 * Reads a character large object as a byte stream and works like the binary reader. Up to bsize
 * bytes are fetched per call into buffer and returned one by one as unsigned values, with -1 once
 * a fetch comes back empty. checkState opens the object through openCharLargeObject when it is
 * missing or invalid, starting a transaction if none is active. close commits only that
 * transaction. mark and reset work through absolute offsets from tell and seek.
 */
package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class ClobInputStream extends InputStream
{
    /**
     * 要读取的大对象
     */
    private CharLargeObject lo;
    /**
     * 用于存储大对象数据的数组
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
	 * 大对象的标示符
	 */
	private Oid oid;

	private LargeObjectManager largeObjectManager;

    private boolean beginBySelf = false;

    private boolean isDBLink = false;

	public ClobInputStream(CharLargeObject lo,AbstractJdbc2Connection conn,Oid oid) throws SQLException
	{
		this(lo, conn.getLoBuffer(),conn ,oid);
	}

	public ClobInputStream(CharLargeObject lo,AbstractJdbc2Connection conn,Oid oid,boolean isDBLink) throws SQLException
	{
		this(lo, conn.getLoBuffer(),conn ,oid,isDBLink);
	}

	/**
	 * Delegates with conn.getLoBuffer() as the buffer size, then sets the DBLink flag used when
	 * checkState opens the object.
	 */
	public ClobInputStream(CharLargeObject lo, int bsize,AbstractJdbc2Connection conn,Oid oid,boolean isDBLink) throws SQLException
	{
		this(lo,conn.getLoBuffer(), conn, oid);
		this.isDBLink = isDBLink;
	}

	public ClobInputStream(CharLargeObject lo, int bsize,AbstractJdbc2Connection conn,Oid oid) throws SQLException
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

	public int read() throws IOException
	{
		try
		{
			// Unlike mark and reset, this method is not synchronized; a checkState failure reaches
			// the caller as an IOException carrying the SQL error text.
			if (buffer == null || bpos >= buffer.length)
			{
                checkState();
                //一次只取出一个单位（bsize）的大对象数据
				buffer = lo.read(bsize);
				bpos = 0;
			}
			if (bpos >= buffer.length)
			{
				return -1;
			}

			// Yields the byte as an unsigned value; byte -1 (0xFF) becomes 255, so only end of
			// stream returns -1.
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
            // Returns before the commit check when the object is already closed, so a second close
            // does nothing.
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
                lo.setFd(-1);
            }
			throw new IOException(se.toString());
		}
	}

	/**
	 * 标记位置
	 */
	public synchronized void mark(int readlimit)
	{
		try
		{
            if(lo == null || lo.getFd() == -1)
                return;
			// Example: tell() of 4096, a buffer length of 4096 and bpos 10 give mpos 10, the
			// offset of the next byte read() returns.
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
            // Runs under the connection lock; begin is issued only outside a transaction, and
            // beginBySelf records that for close.
            if (lo==null ||  lo.getFd() == -1) {
                if(!conn.getIsBegin()){
                    conn.execSQL("begin;");
					beginBySelf = true;
                }
                lo = largeObjectManager.openCharLargeObject(oid,isDBLink);
            }
        }

    }
}
