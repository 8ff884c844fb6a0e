package com.mirozo.core;

import java.io.IOException;

/**
 * The stream over a Unix domain socket, made by the factory that socketFactoryArg names.
 */
public class KB_Stream_Junix extends KB_Stream
{
    public KB_Stream_Junix(String socketFactoryArg) throws IOException
    {
        throw new IOException("The Junix connection mode is not available yet.");
    }
}
