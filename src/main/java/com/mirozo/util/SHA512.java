package com.mirozo.util;

import java.sql.SQLException;

/**
 * The password answer to a SHA-512 request, formed as MD5Digest forms the MD5 one: "sha512"
 * followed by the hex digest of the hex digest of password and user, then the server's salt.
 */
public class SHA512
{
    public static byte[] encode_sha512(String user, String password, byte[] salt) throws SQLException
    {
        // These are the same two rounds; the answer is "sha512" plus 128 hex digits, 134 bytes.
        return MD5Digest.encode("SHA-512", "sha512", user, password, salt);
    }
}
