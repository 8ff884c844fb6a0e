package com.mirozo.jdbc4;

import com.mirozo.KBConnection;
import com.mirozo.jdbc3.AbstractJdbc3Clob;
import com.mirozo.largeobject.ClobReader;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.SQLException;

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
        
        if(pos <1 || len<0){
            throw new KSQLException("kingbase.stat.illegalpara");
        }
        String s = getText();
        checkState();
        // The reader decodes using the connection's character encoding.
        ClobReader reader = new ClobReader(lo, conn.getEncoding().name(), conn, this.oid, this.isDBLink);
        
        if(pos == 1) {
            // Read errors are swallowed, and a short read leaves the rest of the array as '\0'
            // characters, always len long.
            c = new char[len];
            try{
                reader.read(c, 0, len);
            }catch(Exception e){}
        }
        else {
            // The seek offset is the byte length of the first pos - 1 characters in the
            // connection's encoding.
            lo.seek(bytesBefore(s, pos));
            CharArrayWriter out = new CharArrayWriter();
            try{
                for(int i=0; i<len; i++){
                    int ch = reader.read();
                    // A result of 0 or -1 stops the read, so an embedded NUL ends the text early.
                    if(ch <= 0)
                        break;
                    out.write(ch);               
                }          
                // If the read fails before this line, c stays null and the CharArrayReader
                // constructor throws.
                c = out.toCharArray();
            }catch(Exception e){} 
        }
        close();
        return new CharArrayReader(c);
    }
}
