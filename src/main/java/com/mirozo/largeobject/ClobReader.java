/*
 * Streams a character large object as chars by fetching bsize-byte chunks from lo, decoding them
 * with the given charset into cbuffer, and handing chars out one at a time. Bytes of a char that
 * is cut at a chunk end carry over in pending to the next chunk. When lo is null or its fd is -1,
 * checkState reopens it before the next chunk and first starts a transaction if none is open;
 * close commits only that transaction. mark records a byte offset in the object, and reset seeks
 * back to it.
 */
package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.sql.SQLException;

/**
 * 基于字符大对象的 java.io.Reader 实现，支持标记和重置读取位置
 * <p>
 * 按缓存大小分块读取 LOB 数据并按指定编码转换为字符
 * <p>
 */

public class ClobReader extends Reader {
	/**
	 * Null after close; checkState reopens it when it is null or its fd is -1.
	 */
	private CharLargeObject lo;// Kingbase的大对象

	/**
	 * Decoded chars of the last chunk; null until the first read and after reset.
	 */
	private String cbuffer;// 字符操作缓存

	private int cpos = 0;// CBUFFER指针

	/**
	 * Byte offset in the large object, not a char index; it starts at 0, so reset without a mark
	 * goes back to the start.
	 */
	private int mpos = 0;// 标记指针记录

	private int bsize;// 缓存字符大小

	private String encoding;// 编码方式

	private CharsetDecoder decoder;

	private byte[] pending = new byte[0];// 未解码完的字节

	private AbstractJdbc2Connection conn;

	private Oid oid;

	private LargeObjectManager largeObjectManager;

	/**
	 * True only when checkState issued the begin, so close commits just transactions this reader
	 * opened.
	 */
	private boolean beginBySelf = false;

	private boolean isDBLink = false;

	public ClobReader(CharLargeObject lo, String encoding,
					  AbstractJdbc2Connection conn, Oid oid) throws SQLException {
		// Takes the chunk size from the connection's large object buffer setting.
		this(lo, conn.getLoBuffer(), encoding, conn, oid);
	}

	public ClobReader(CharLargeObject lo, String encoding,
					  AbstractJdbc2Connection conn, Oid oid, boolean isDBLink)
										throws SQLException {
		this(lo, conn.getLoBuffer(), encoding, conn, oid, isDBLink);
	}

	public ClobReader(CharLargeObject lo, int bsize, String encoding,
					  AbstractJdbc2Connection conn, Oid oid, boolean isDBLink)
										throws SQLException {
		this(lo, conn.getLoBuffer(), encoding, conn, oid);
		this.isDBLink = isDBLink;
	}

	public ClobReader(CharLargeObject lo, int bsize, String encoding,
					  AbstractJdbc2Connection conn, Oid oid) throws SQLException {
		this.lo = lo;
		this.cbuffer = null;
		this.cpos = 0;
		this.bsize = bsize;
		this.encoding = encoding;
		// REPLACE turns malformed or unmappable bytes into the charset's replacement char instead
		// of raising an error.
		this.decoder = Charset.forName(encoding).newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		this.conn = conn;
		this.oid = oid;
		// Holds the connection monitor, the same one checkState takes, while fetching the large
		// object API.
		synchronized (conn) {
			this.largeObjectManager = conn.getLargeObjectAPI();
		}
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		try {
			if (cbuf == null) {
				throw new NullPointerException();
			} else if ((off < 0) || (off + len > cbuf.length) || (len < 0)) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return 0;
			}

			for (int i = 0; i < len; i++) {

				// Refills only when cbuffer is missing or used up, so one chunk feeds many calls.
				if (this.cbuffer == null || cpos >= cbuffer.length()) {
					checkState();
					// The bytes of a character split across chunks wait in pending for the
					// next chunk.
					byte[] b = lo.read(bsize);
					ByteBuffer in = ByteBuffer.allocate(pending.length + b.length);
					in.put(pending).put(b).flip();
					// Sized to the byte count, which fits the output when each decoded char takes
					// at least one byte.
					CharBuffer out = CharBuffer.allocate(in.remaining());
					// endOfInput is true only for an empty chunk, so a trailing partial char is
					// kept in pending until the data runs out.
					decoder.decode(in, out, b.length == 0);
					pending = new byte[in.remaining()];
					in.get(pending);
					out.flip();
					this.cbuffer = out.toString();
					this.cpos = 0;
				}

				// An empty cbuffer after a refill ends the loop: it returns -1 when nothing was
				// copied, else the number of chars copied so far.
				if (this.cbuffer != null && this.cbuffer.length() != 0) {
					cbuf[off + i] = this.cbuffer.charAt(cpos);
					cpos++;
				} else {
					if (i == 0)
						return -1;
					else
						return i;
				}
			}

			return len;
		} catch (SQLException se) {
			// SQL errors reach Reader callers as an IOException carrying the error text.
			throw new IOException(se.toString());
		}
	}

	public void close() throws IOException {
		try {
			if (this.lo == null)
				return;

			lo.close();
			lo = null;

			// Commits only a transaction this reader began; a transaction the caller opened is
			// left alone.
			if (conn.getIsBegin() && beginBySelf) {
				conn.execSQL("commit;");
				beginBySelf = false;
			}
		} catch (SQLException se) {
			// If lo.close failed, the fd is set to -1 so the next read makes checkState reopen the
			// object.
			if (lo!=null) lo.setFd(-1);
			throw new IOException(se.toString());
		}
	}

	/**
	 * readlimit is ignored, and a failed tell keeps the previous mpos. For example, tell 100, 2
	 * pending bytes and 10 bytes for the unread chars give mpos 88.
	 */
	public synchronized void mark(int readlimit) {
		try {
			if (this.lo == null || this.lo.getFd() == -1)
				return;
			// The byte position of the large object less the bytes of the chars still in cbuffer
			// and of those waiting in pending.
			mpos = this.lo.tell() - pending.length
					- (cbuffer == null ? 0 : cbuffer.substring(cpos).getBytes(decoder.charset()).length);
		} catch (SQLException se) {
		}
	}

	public synchronized void reset() throws IOException {
		try {
			if (this.lo == null || this.lo.getFd() == -1)
				throw new IOException("The Reader has been closed");
			// Drops cbuffer and pending, so reading resumes at the marked char.
			this.lo.seek(mpos);
			// Clearing cbuffer forces the next read to fetch bytes from the marked offset, and
			// resetting the decoder drops any state left from the old position.
			this.cbuffer = null;
			this.pending = new byte[0];
			this.decoder.reset();
		} catch (SQLException se) {
			throw new IOException(se.toString());
		}
	}

	public boolean markSupported() {
		return true;
	}

	// 验证并打开关闭的文件描述(仅在没有打开时操作)
	protected void checkState() throws SQLException {
		synchronized (conn) {
			// Starts a transaction first when the connection has none, and records that it did so.
			if (this.lo == null || this.lo.getFd() == -1) {
				if (!conn.getIsBegin()) {
					conn.execSQL("begin;");
					beginBySelf = true;
				}
				this.lo = largeObjectManager.openCharLargeObject(oid, isDBLink);
			}
		}
	}
}
