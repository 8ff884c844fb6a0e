package com.mirozo.core;

import java.io.IOException;
import java.net.Socket;

/**
 * The stream over a TCP/IP socket.
 */
public class KB_Stream_Tcpip extends KB_Stream
{
    private Socket connection;
    private int pid;
    private boolean useCompress = false;
    private int zipLevel = 5;
    private boolean zipEncrypt = false;

    public KB_Stream_Tcpip(String host, int port) throws IOException
    {
        setSocket(new Socket(host, port));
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
        connection.setTcpNoDelay(true);
        setStreams(connection.getInputStream(), connection.getOutputStream());
    }

    public void setPID(int pid)
    {
        this.pid = pid;
    }

    public void setUseCompress(boolean useCompress)
    {
        this.useCompress = useCompress;
    }

    public void setZipLevel(int zipLevel)
    {
        this.zipLevel = zipLevel;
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
