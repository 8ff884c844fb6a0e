/*
 * Writes the session-opening packet and picks the protocol 3 or 2 layout by the major version.
 * Strings are sent as UTF-8, and user and database must not be null. writeTo does not flush, so
 * the caller must flush before waiting for a reply.
 */
package com.mirozo.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * The packet that opens a session. Protocol 3 sends its length, the version and name/value pairs
 * (user, database, and application_name and auto_shutdown when given); protocol 2 sends the
 * fixed 296-byte form with database, user, options, unused and tty fields.
 */
public class StartupPacket
{
    private int protocolMajor;
    private int protocolMinor;
    private String user;
    private String database;
    /**
     * Only the protocol 3 form sends auto_shutdown and application_name; protocol 2 ignores both.
     */
    private boolean autoShutdown;
    private String appName;

    public StartupPacket(int protocolMajor, int protocolMinor, String user, String database)
    {
        this(protocolMajor, protocolMinor, user, database, false, null);
    }

    public StartupPacket(int protocolMajor, int protocolMinor, String user, String database,
                         boolean autoShutdown)
    {
        this(protocolMajor, protocolMinor, user, database, autoShutdown, null);
    }

    public StartupPacket(int protocolMajor, int protocolMinor, String user, String database,
                         boolean autoShutdown, String appName)
    {
        this.protocolMajor = protocolMajor;
        this.protocolMinor = protocolMinor;
        this.user = user;
        this.database = database;
        this.autoShutdown = autoShutdown;
        this.appName = appName;
    }

    public void writeTo(KB_Stream stream) throws IOException
    {
        if (protocolMajor >= 3)
            writeV3(stream);
        else
            writeV2(stream);
    }

    private void writeV3(KB_Stream stream) throws IOException
    {
        Vector params = new Vector();
        params.add("user");
        params.add(user);
        params.add("database");
        params.add(database);
        if (appName != null)
        {
            params.add("application_name");
            params.add(appName);
        }
        if (autoShutdown)
        {
            params.add("auto_shutdown");
            params.add("1");
        }
        byte[][] encoded = new byte[params.size()][];
        // The count is the 4-byte length, the 4-byte version and the final NUL. Each string adds
        // its bytes plus its own NUL. Example: user "bob" and database "test" add 5+4+9+5, for a
        // total of 32.
        int length = 4 + 4 + 1;
        for (int i = 0; i < encoded.length; i++)
        {
            encoded[i] = bytes((String) params.elementAt(i));
            length += encoded[i].length + 1;
        }
        stream.SendInteger(length, 4);
        // The major version goes in the high 16 bits: 3.0 gives 0x00030000.
        stream.SendInteger((protocolMajor << 16) | protocolMinor, 4);
        for (int i = 0; i < encoded.length; i++)
        {
            stream.Send(encoded[i]);
            stream.SendChar(0);
        }
        stream.SendChar(0);
    }

    private void writeV2(KB_Stream stream) throws IOException
    {
        // 296 = 4 + 4 + 64 + 32 + 64 + 64 + 64. Each field is truncated or zero-padded to its
        // width, so a 64-byte database name is sent with no NUL after it.
        stream.SendInteger(296, 4);
        stream.SendInteger((protocolMajor << 16) | protocolMinor, 4);
        stream.Send(bytes(database), 64);
        stream.Send(bytes(user), 32);
        stream.Send(new byte[0], 64); // options
        stream.Send(new byte[0], 64); // unused
        stream.Send(new byte[0], 64); // tty
    }

    private static byte[] bytes(String s) throws UnsupportedEncodingException
    {
        return s.getBytes("UTF-8");
    }
}
