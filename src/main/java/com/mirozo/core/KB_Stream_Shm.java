/*
 * Carries the protocol stream over shared memory through native calls, identified by the handle
 * that shmConnect returns. Two anonymous streams adapt shmReceive and shmSend into InputStream and
 * OutputStream, and the base class buffers them. A negative handle or return value means failure,
 * and a zero-byte receive means end of stream.
 */
package com.mirozo.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The stream over shared memory, set up from the option string that the connection builds. The
 * server's native client library does the connect, send, receive and close.
 */
public class KB_Stream_Shm extends KB_Stream
{
    private static native long shmConnect(String shmOption);
    private static native int shmSend(long handle, byte[] buf, int off, int len);
    private static native int shmReceive(long handle, byte[] buf, int off, int len);
    private static native void shmClose(long handle);

    static
    {
        // If the library cannot be found, loading fails when the class is initialized, before any
        // connection is tried.
        System.loadLibrary("jdbcshm");
    }

    private final long handle;

    public KB_Stream_Shm(String shmOption) throws IOException
    {
        handle = shmConnect(shmOption);
        if (handle < 0)
            throw new IOException("The shared memory connection could not be made.");
        setStreams(new InputStream()
        {
            public int read() throws IOException
            {
                byte[] b = new byte[1];
                // Masking with 0xff maps the byte to 0 to 255, so a byte of 0xFF is not mistaken
                // for the end-of-stream value -1.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                int n = shmReceive(handle, b, off, len);
                if (n < 0)
                    throw new IOException("The shared memory connection failed.");
                // Zero bytes received becomes -1, which the base class's reads report as end of
                // stream.
                return n == 0 ? -1 : n;
            }
        }, new OutputStream()
        {
            public void write(int b) throws IOException
            {
                write(new byte[]{(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                if (shmSend(handle, b, off, len) < 0)
                    throw new IOException("The shared memory connection failed.");
            }
        });
    }

    public void close() throws IOException
    {
        // Closing the buffered streams first flushes pending output while the handle is still
        // open; closing the handle first would make that flush fail.
        super.close();
        shmClose(handle);
    }
}
