/*
 * Adds no behaviour to LargeObject. Only the type differs, so callers can tell a character object
 * from a binary one.
 */
package com.mirozo.largeobject;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * 字符大对象：字节为连接编码的文本，由 Clob 的读写类负责编码和解码。
 */
public class CharLargeObject extends LargeObject
{
    public CharLargeObject(Fastpath fp, Oid oid, int mode, boolean isDBLink) throws SQLException
    {
        super(fp, oid, mode, isDBLink);
    }
}
