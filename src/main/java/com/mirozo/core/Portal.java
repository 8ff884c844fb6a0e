package com.mirozo.core;

/**
 * A named portal of the extended query protocol; the name is sent as its bytes.
 */
public class Portal
{
    private final byte[] encodedName;

    public Portal(String portalName)
    {
        // getBytes() uses the JVM default charset, not the connection's encoding.
        this.encodedName = portalName.getBytes();
    }

    public byte[] getEncodedPortalName()
    {
        return encodedName;
    }
}
