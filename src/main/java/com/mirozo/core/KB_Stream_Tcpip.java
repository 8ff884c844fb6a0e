package com.mirozo.core;

import java.io.IOException;
import java.net.Socket;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The stream over a TCP/IP socket. Once compression is on, each side sends one deflate stream
 * whose frames end at every flush (a sync flush), and inflates the other side's.
 */
public class KB_Stream_Tcpip extends KB_Stream
{
    private Socket connection;
    private int pid;
    private boolean useCompress = false;
    private int zipLevel = 5;
    private boolean zipEncrypt = false;
    private Deflater deflater;

    public KB_Stream_Tcpip(String host, int port) throws IOException
    {
        setSocket(new Socket(host, port));
    }

    /**
     * The stream over a socket that is already connected.
     */
    protected KB_Stream_Tcpip(Socket socket) throws IOException
    {
        setSocket(socket);
    }

    public Socket getSocket()
    {
        return connection;
    }

    /**
     * Moves the stream onto the given socket, for example an SSL socket over the first one.
     */
    public void setSocket(Socket socket) throws IOException
    {
        connection = socket;
        // Without Nagle's delay, the small protocol messages go out as soon as they are flushed.
        connection.setTcpNoDelay(true);
        setStreams(connection.getInputStream(), connection.getOutputStream());
    }

    public void setPID(int pid)
    {
        this.pid = pid;
    }

    /**
     * Turns compression on: from now on what is sent is deflated and what is received inflated.
     */
    public void setUseCompress(boolean useCompress) throws IOException
    {
        this.useCompress = useCompress;
        // The streams are switched only the first time compression is turned on.
        if (useCompress && deflater == null)
        {
            deflater = new Deflater(zipLevel);
            // Built on the current socket, so after makeSSL the deflated bytes travel inside SSL;
            // bytes already buffered are dropped.
            setStreams(new InflaterInputStream(connection.getInputStream()),
                    new DeflaterOutputStream(connection.getOutputStream(), deflater, true));
        }
    }

    public void setZipLevel(int zipLevel)
    {
        this.zipLevel = zipLevel;
        // Before compression starts the level is only kept for the Deflater; afterwards it applies
        // to data deflated from then on.
        if (deflater != null)
            deflater.setLevel(zipLevel);
    }

    public void setZipEncrypt(boolean zipEncrypt)
    {
        this.zipEncrypt = zipEncrypt;
    }

    public void close() throws IOException
    {
        super.close();
        connection.close();
    }
}
