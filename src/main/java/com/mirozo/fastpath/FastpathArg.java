/*
 * Holds one argument of a server function call as raw bytes, taken from an int, a long or a slice
 * of an array. It writes the argument as a 4-byte length followed by those bytes.
 */
package com.mirozo.fastpath;

import com.mirozo.core.KB_Stream;

import java.io.IOException;

/**
 * 服务器函数调用的一个参数，以二进制形式（网络字节序）发送。
 */
public class FastpathArg
{
    /**
     * 参数的字节
     */
    private byte[] bytes;

    /**
     * 4 字节整数参数
     */
    public FastpathArg(int value)
    {
        bytes = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            // Most significant byte first: 0x01020304 gives the bytes 01 02 03 04, and -1 gives
            // four 0xFF bytes.
            bytes[i] = (byte) (value >>> (24 - i * 8));
        }
    }

    /**
     * 8 字节整数参数
     */
    public FastpathArg(long value)
    {
        bytes = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            bytes[i] = (byte) (value >>> (56 - i * 8));
        }
    }

    /**
     * 数组中从 off 开始的 len 个字节
     */
    public FastpathArg(byte[] buf, int off, int len)
    {
        bytes = new byte[len];
        // The slice is copied, so later changes to buf do not alter the argument.
        System.arraycopy(buf, off, bytes, 0, len);
    }

    /**
     * 发送时占用的字节数：4 字节长度加上值本身
     */
    public int sendSize()
    {
        // An int argument takes 8 bytes when sent, a long 12.
        return 4 + bytes.length;
    }

    /**
     * 发送长度和值
     */
    public void send(KB_Stream stream) throws IOException
    {
        stream.SendInteger(bytes.length, 4);
        stream.Send(bytes);
    }
}
