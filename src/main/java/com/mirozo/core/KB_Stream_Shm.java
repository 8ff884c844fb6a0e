package com.mirozo.core;

import java.io.IOException;

/**
 * The stream over shared memory, set up from the option string that the connection builds.
 */
public class KB_Stream_Shm extends KB_Stream
{
    public KB_Stream_Shm(String shmOption) throws IOException
    {
        throw new IOException("The shared_memory connection mode is not available yet.");
    }
}
