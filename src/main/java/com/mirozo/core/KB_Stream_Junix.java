package com.mirozo.core;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import java.io.File;
import java.io.IOException;

/**
 * The stream over a Unix domain socket, whose path socketFactoryArg gives. It goes on as the
 * TCP/IP stream does over that socket.
 */
public class KB_Stream_Junix extends KB_Stream_Tcpip
{
    public KB_Stream_Junix(String socketFactoryArg) throws IOException
    {
        // Connects here, so a socket path that cannot be reached fails the constructor.
        super(AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(new File(socketFactoryArg))));
    }
}
