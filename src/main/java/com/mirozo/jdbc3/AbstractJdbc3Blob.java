/*
 * Writes into a binary large object through the inherited handle lo. Each setBytes and truncate
 * call runs checkState(), seeks or truncates, writes, then calls close(). setBinaryStream instead
 * returns a BlobOutputStream that writes to the same oid from the given position. Positions start
 * at 1 and are cast to int before use.
 */
package com.mirozo.jdbc3;

import com.mirozo.KBConnection;
import com.mirozo.jdbc2.AbstractJdbc2Blob;
import com.mirozo.largeobject.BlobOutputStream;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.OutputStream;
import java.sql.SQLException;

/**
 * 二进制大对象的写入部分
 */
public abstract class AbstractJdbc3Blob extends AbstractJdbc2Blob
{
    public AbstractJdbc3Blob(KBConnection conn, Oid oid) throws SQLException
    {
        super(conn, oid);
    }

    public AbstractJdbc3Blob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException
    {
        super(conn, oid, isDBLink);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException
    {
        // Writes the whole array, from offset 0 to its end.
        return setBytes(pos, bytes, 0, bytes.length);
    }

    /**
     * 从位置 pos（从 1 开始）写入 bytes 中从 offset 开始的 len 个字节
     */
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
    {
        if (pos < 1)
            throw new KSQLException("kingbase.stat.illegalpara");
        checkState();
        // The cast applies to pos before the subtraction, so pos 1 seeks to byte 0.
        lo.seek((int) pos - 1);
        lo.write(bytes, offset, len);
        close();
        // Returns the requested len, not a count read back from the object.
        return len;
    }

    public OutputStream setBinaryStream(long pos) throws SQLException
    {
        BlobOutputStream os = new BlobOutputStream(null, connection, oid, isDBLink);
        // pos is passed as given, without the subtraction of 1 that setBytes makes.
        os.setWritePos((int) pos);
        return os;
    }

    public void truncate(long len) throws SQLException
    {
        checkState();
        lo.truncate((int) len);
        close();
    }
}
