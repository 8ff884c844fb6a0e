/*
 * Reads a character large object, found by an Oid on a connection, as text. The stored bytes are
 * decoded with the connection's encoding, and positions and lengths count characters of that
 * decoded text. Every whole-text read goes through getText. getText calls checkState to open the
 * object, starting a transaction first if the connection has none, then reads all bytes and calls
 * close. close commits only a transaction that checkState itself began. The stream getters pass
 * the connection and Oid to reader and stream objects of their own and leave lo untouched.
 */
package com.mirozo.jdbc2;

import com.mirozo.KBConnection;
import com.mirozo.largeobject.CharLargeObject;
import com.mirozo.largeobject.ClobInputStream;
import com.mirozo.largeobject.ClobReader;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * 字符大对象的读取部分。大对象的字节是连接编码的文本，位置和长度按字符计。
 */
public abstract class AbstractJdbc2Clob
{
    protected AbstractJdbc2Connection conn;

    protected Oid oid;

    protected boolean isDBLink = false;

    protected CharLargeObject lo;

    protected LargeObjectManager largeObjectManager;

    /**
     * 事务是否由 checkState 开始
     */
    private boolean beginBySelf = false;

    public AbstractJdbc2Clob(KBConnection conn, Oid oid) throws SQLException
    {
        this(conn, oid, false);
    }

    public AbstractJdbc2Clob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException
    {
        this.conn = (AbstractJdbc2Connection) conn;
        this.oid = oid;
        this.isDBLink = isDBLink;
        this.largeObjectManager = this.conn.getLargeObjectAPI();
    }

    /**
     * 读出全部文本
     */
    protected String getText() throws SQLException
    {
        checkState();
        // The object is read in one call of its full size and closed before decoding, so every
        // call re-opens it and reads it again.
        byte[] b = lo.read(lo.size());
        close();
        return conn.getEncoding().decode(b);
    }

    public long length() throws SQLException
    {
        // Counts decoded characters, not stored bytes, so a multi-byte encoding gives a smaller
        // number than the object's size.
        return getText().length();
    }

    public String getSubString(long pos, int length) throws SQLException
    {
        if (pos < 1 || length < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        String s = getText();
        // Positions are 1-based and clamped to the text. With text "hello", pos 2 and length 10
        // give from = 1 and substring(1, 5), which is "ello".
        int from = (int) Math.min(pos - 1, s.length());
        return s.substring(from, Math.min(s.length(), from + length));
    }

    public Reader getCharacterStream() throws SQLException
    {
        return new ClobReader(null, conn.getEncoding().name(), conn, oid, isDBLink);
    }

    public InputStream getAsciiStream() throws SQLException
    {
        return new ClobInputStream(null, conn, oid, isDBLink);
    }

    /**
     * 从 start 开始查找，返回从 1 开始的字符位置，找不到时返回 -1
     */
    public long position(String searchstr, long start) throws SQLException
    {
        // With text "abcabc", searchstr "c" and start 4, indexOf searches from index 3, finds 5
        // and returns 6.
        int i = getText().indexOf(searchstr, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException
    {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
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
        synchronized (conn)
        {
            // A descriptor of -1 marks an object that is not open, so a reused object is opened
            // again.
            if (lo == null || lo.getFd() == -1)
            {
                if (!conn.getIsBegin())
                {
                    conn.execSQL("begin;");
                    beginBySelf = true;
                }
                lo = largeObjectManager.openCharLargeObject(oid, isDBLink);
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
        if (conn.getIsBegin() && beginBySelf)
        {
            conn.execSQL("commit;");
            beginBySelf = false;
        }
    }
}
