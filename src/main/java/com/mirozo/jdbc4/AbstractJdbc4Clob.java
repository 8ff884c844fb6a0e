/*
 * Clob base whose free() closes the clob and whose getCharacterStream(pos, length) copies up to
 * length characters from a 1-based position into memory, returning them through a CharArrayReader.
 * A ClobReader over the open large object decodes the characters in the connection's encoding, and
 * the clob is closed once they are read.
 */
package com.mirozo.jdbc4;

import com.mirozo.KBConnection;
import com.mirozo.jdbc3.AbstractJdbc3Clob;
import com.mirozo.largeobject.ClobReader;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.Arrays;

public abstract class AbstractJdbc4Clob extends AbstractJdbc3Clob

{

    public AbstractJdbc4Clob(KBConnection conn, Oid oid) throws SQLException {
        super(conn, oid);
    }
    public AbstractJdbc4Clob(KBConnection conn, Oid oid, boolean isDBLink) throws SQLException {
        super(conn, oid, isDBLink);
    }

    public void free() throws SQLException {
        close();
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        char[] c = null;
        int len = (int)length;
        
        // The length is checked after narrowing to int, so a long length whose low 32 bits form a
        // negative int, such as 2147483648, is rejected too.
        if(pos <1 || len<0){
            throw new KSQLException("kingbase.stat.illegalpara");
        }
        // The whole text is fetched before checkState so that bytesBefore can turn the character
        // position into a byte offset for the seek.
        String s = getText();
        checkState();
        ClobReader reader = new ClobReader(lo, conn.getEncoding().name(), conn, this.oid, this.isDBLink);
        
        if(pos == 1) {
            // A short read, at the end of the text, gives a shorter array; read errors are thrown.
            c = new char[len];
            try{
                c = Arrays.copyOf(c, Math.max(reader.read(c, 0, len), 0));
            }catch(IOException e){
                throw new KSQLException("kingbase.unusual", e);
            }
        }
        else {
            // The seek offset is the byte length of the first pos - 1 characters in the
            // connection's encoding.
            lo.seek(bytesBefore(s, pos));
            CharArrayWriter out = new CharArrayWriter();
            try{
                // The loop stops at len characters or at the end of the text, whichever comes
                // first, so c may be shorter than len.
                for(int i=0; i<len; i++){
                    int ch = reader.read();
                    // -1 is the end of the text.
                    if(ch < 0)
                        break;
                    out.write(ch);               
                }          
                c = out.toCharArray();
            }catch(IOException e){
                throw new KSQLException("kingbase.unusual", e);
            }
        }
        close();
        return new CharArrayReader(c);
    }
}
