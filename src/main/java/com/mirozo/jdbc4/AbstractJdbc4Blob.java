/*
 * Blob base whose free() closes the blob and whose getBinaryStream(pos, length) reads a byte range
 * into memory and returns it as a stream. The read goes either through a server-side direct-read
 * call or through a seek and read on the open large object, which is then closed.
 */
package com.mirozo.jdbc4;

import com.mirozo.KBConnection;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.jdbc3.AbstractJdbc3Blob;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

public abstract class AbstractJdbc4Blob extends AbstractJdbc3Blob
{

    public AbstractJdbc4Blob(KBConnection conn, Oid oid) throws SQLException{
        super(conn, oid);
    }
    
    public AbstractJdbc4Blob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException{
        super(conn, oid, isDBLink);
    }

    public void free() throws SQLException {
        close();
    }

    public InputStream getBinaryStream(long pos, long length)
            throws SQLException {
        byte[] b = null;
        int len = (int)length;
        
        if(pos <1 || length<0){
            throw new KSQLException("kingbase.stat.illegalpara");
        }
        // Servers reporting above 60100 read from position 1 through a fastpath function, passing
        // the oid as a 4- or 8-byte value plus the length. The DBLink function name is used when
        // isDBLink is set, and this path neither checks nor closes the blob.
        if(connection.getDatabaseVersion()>60100 && pos == 1) {
            FastpathArg[] args = new FastpathArg[2];
            if(oid.getOidBytes() == 4){
                args[0] = new FastpathArg(oid.getIntValue());
            }
            else if(oid.getOidBytes() == 8){
                args[0] = new FastpathArg(oid.getLongValue());
            }
            args[1] = new FastpathArg(length);
            b = largeObjectManager.getFp().getData(isDBLink ? "DBLINK_BLOB_DIRECTREAD" : "BLOB_DIRECTREAD",args);
            return new ByteArrayInputStream(b);
        }
        checkState();
        // Positions are 1-based: pos 3 with length 10 seeks to byte 2 and reads 10 bytes.
        lo.seek(((int)pos)-1,0);
        b = lo.read(len);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(b);
        // The blob is closed after a positioned read, as after getBytes; the next call reopens it.
        close();
        return inputStream;
    }

}
