package com.mirozo.fastpath;

import com.mirozo.core.KB_Stream;
import com.mirozo.core.Notification;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * 通过协议的 FunctionCall 消息按名字调用服务器函数。函数名到 OID 的映射在第一次使用时从
 * sys_catalog.sys_proc 查得并缓存。
 */
public class Fastpath
{
    /**
     * 函数名到函数 OID 的映射
     */
    private Hashtable func = new Hashtable();

    private AbstractJdbc2Connection conn;

    private KB_Stream stream;

    public Fastpath(AbstractJdbc2Connection conn, KB_Stream stream)
    {
        this.conn = conn;
        this.stream = stream;
    }

    /**
     * 调用函数，返回结果的字节，结果为 NULL 时返回 null
     */
    public byte[] getData(String name, FastpathArg[] args) throws SQLException
    {
        return fastpath(getID(name), args);
    }

    /**
     * 调用返回 4 字节整数的函数
     */
    public int getInteger(String name, FastpathArg[] args) throws SQLException
    {
        byte[] b = getData(name, args);
        // Anything but exactly 4 bytes is an error, and so is a NULL result.
        if (b == null || b.length != 4)
            throw new KSQLException("kingbase.unexpected");
        // The value is read big-endian, so the bytes 00 00 01 02 give 258.
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /**
     * 调用返回 OID 的函数
     */
    public Oid getOid(String name, FastpathArg[] args) throws SQLException
    {
        byte[] b = getData(name, args);
        if (b == null)
            throw new KSQLException("kingbase.unexpected");
        return new Oid(b, b.length);
    }

    /**
     * 函数名对应的 OID，第一次使用时查询
     */
    public int getID(String name) throws SQLException
    {
        Integer id = (Integer) func.get(name);
        if (id == null)
        {
            // If several functions share the name, the first row returned is used.
            PreparedStatement ps = conn.prepareStatement("select oid from sys_catalog.sys_proc where proname = ?");
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            try
            {
                if (!rs.next())
                    throw new SQLException("function " + name + " not found");
                id = new Integer(rs.getInt(1));
            }
            finally
            {
                rs.close();
                ps.close();
            }
            // A name is cached only after a successful lookup, so a missing function is looked up
            // again on the next call.
            func.put(name, id);
        }
        return id.intValue();
    }

    /**
     * 发送 FunctionCall 并读回结果。手动提交而事务尚未开始时，先开始事务，
     * 与执行语句时一样。
     */
    public synchronized byte[] fastpath(int fnid, FastpathArg[] args) throws SQLException
    {
        if (!conn.getAutoCommit() && !conn.getIsBegin())
            conn.execSQL("begin;");
        byte[] result = null;
        String error = null;
        String state = null;
        try
        {
            // The fixed part is the length word 4, the function OID 4, the format count 2, the
            // format 2, the argument count 2 and the result format 2. The 'F' byte is not counted.
            // For example, one int argument adds 4 + 4, giving 24.
            int msgLen = 4 + 4 + 2 + 2 + 2 + 2;
            for (int i = 0; i < args.length; i++)
                msgLen += args[i].sendSize();
            stream.SendChar('F');
            stream.SendInteger(msgLen, 4);
            stream.SendInteger(fnid, 4);
            stream.SendInteger(1, 2); // 所有参数都是二进制
            stream.SendInteger(1, 2);
            stream.SendInteger(args.length, 2);
            for (int i = 0; i < args.length; i++)
                args[i].send(stream);
            stream.SendInteger(1, 2); // 二进制结果
            stream.flush();

            // Messages are read until 'Z'. The stream is in step again only after it, and the
            // result or error comes before it.
            while (true)
            {
                int c = stream.ReceiveChar();
                if (c == 'A') // 通知没有长度字，只有发送者的 pid 和名字
                {
                    int pid = stream.ReceiveInteger(4);
                    conn.addNotification(new Notification(stream.ReceiveString(conn.getEncoding()), pid));
                    continue;
                }
                // len counts its own 4 bytes, so the body is len - 4.
                int len = stream.ReceiveIntegerR(4);
                switch (c)
                {
                case 'V': // FunctionCallResponse
                    // A negative size means NULL, and result stays null.
                    int size = stream.ReceiveIntegerR(4);
                    if (size >= 0)
                        result = stream.Receive(size);
                    break;
                case 'E':
                    // 字段为一个类型字节加一个以 0 结尾的字符串
                    String[] fields = conn.getEncoding().decode(stream.Receive(len - 4)).split("\0");
                    // Only the M field (message) and the C field (SQL state) are kept.
                    for (int i = 0; i < fields.length; i++)
                    {
                        if (fields[i].startsWith("M"))
                            error = fields[i].substring(1);
                        else if (fields[i].startsWith("C"))
                            state = fields[i].substring(1);
                    }
                    break;
                case 'Z':
                    // The status byte after 'Z' is read and not used.
                    stream.ReceiveChar();
                    // The error is thrown only after 'Z' has been read, so the stream is left
                    // ready for the next message.
                    if (error != null)
                    {
                        // 出错的事务已不能再用，与执行语句出错时一样回滚
                        if (conn.getIsBegin())
                            conn.execSQL("ROLLBACK");
                        throw new SQLException(error, state);
                    }
                    return result;
                case 'N':
                case 'S':
                    // N and S messages are skipped whole by their length.
                    stream.Receive(len - 4);
                    break;
                default:
                    throw new KSQLException("kingbase.con.type", new Character((char) c));
                }
            }
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }
}
