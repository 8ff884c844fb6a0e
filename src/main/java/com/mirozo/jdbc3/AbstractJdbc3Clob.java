/*
 * Edits a character large object whose bytes are stored in the connection's encoding. Each edit
 * reads the whole text with getText(), encodes a character prefix to find the byte offset, then
 * seeks, writes or truncates lo and calls close(). setCharacterStream uses the same prefix
 * conversion to position a ClobWriter.
 */
package com.mirozo.jdbc3;

import com.mirozo.KBConnection;
import com.mirozo.jdbc2.AbstractJdbc2Clob;
import com.mirozo.largeobject.ClobOutputStream;
import com.mirozo.largeobject.ClobWriter;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.SQLException;

/**
 * 字符大对象的写入部分，位置和长度按字符计
 */
public abstract class AbstractJdbc3Clob extends AbstractJdbc2Clob
{
    public AbstractJdbc3Clob(KBConnection conn, Oid oid) throws SQLException
    {
        super(conn, oid);
    }

    public AbstractJdbc3Clob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException
    {
        super(conn, oid, isDBLink);
    }

    public int setString(long pos, String str) throws SQLException
    {
        return setString(pos, str, 0, str.length());
    }

    /**
     * 从字符位置 pos 起用 str 中从 offset 开始的 len 个字符替换原有字符。多字节编码下替换前后
     * 的字节数可能不同，所以其后的文本一并重写。
     */
    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
        if (pos < 1)
            throw new KSQLException("kingbase.stat.illegalpara");
        String s = getText();
        // A pos past the end of the text is clamped to its length, so the write appends.
        int from = (int) Math.min(pos - 1, s.length());
        String tail = from + len < s.length() ? s.substring(from + len) : "";
        // Example: text "abcdef", pos 3, str "XY", len 2 gives from 2, tail "ef", start 2, and
        // bytes "XYef" written at byte 2, which yields "abXYef".
        int start = bytesBefore(s, pos);
        byte[] b = conn.getEncoding().encode(str.substring(offset, offset + len) + tail);
        checkState();
        lo.seek(start);
        lo.write(b);
        // Drops leftover old bytes when the rewritten part encodes shorter than the bytes it
        // replaced.
        lo.truncate(start + b.length);
        close();
        return len;
    }

    /**
     * 文本 s 中字符位置 pos 之前的字符在连接编码下的字节数
     */
    protected int bytesBefore(String s, long pos) throws SQLException
    {
        // A pos beyond the text counts the whole text's bytes.
        return conn.getEncoding().encode(s.substring(0, (int) Math.min(pos - 1, s.length()))).length;
    }

    public OutputStream setAsciiStream(long pos) throws SQLException
    {
        ClobOutputStream os = new ClobOutputStream(null, conn, oid, isDBLink);
        // The character position is not converted to bytes here, unlike setCharacterStream.
        os.setWritePos((int) pos);
        return os;
    }

    public Writer setCharacterStream(long pos) throws SQLException
    {
        int start = bytesBefore(getText(), pos);
        ClobWriter writer = new ClobWriter(null, conn.getEncoding().name(), conn, oid, isDBLink);
        // start is a zero-based byte count, so adding 1 gives the 1-based byte position just after
        // the prefix.
        writer.setWritePos(start + 1);
        return writer;
    }

    /**
     * 截断为 len 个字符
     */
    public void truncate(long len) throws SQLException
    {
        String s = getText();
        // Example under UTF-8: text "héllo" with len 2 keeps "hé", which is 3 bytes. A len past
        // the end keeps the whole text.
        int n = conn.getEncoding().encode(s.substring(0, (int) Math.min(len, s.length()))).length;
        checkState();
        lo.truncate(n);
        close();
    }
}
