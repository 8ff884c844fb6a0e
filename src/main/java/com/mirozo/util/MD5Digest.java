/*
 * Builds the hashed password answer for a salted digest login. The public encode fixes the
 * algorithm to MD5 with prefix "md5", while the package-level encode takes any algorithm and
 * prefix. It hashes the password bytes and then the user bytes, turns that digest into lowercase
 * hex, and hashes the hex again together with the salt. The result is the prefix followed by the
 * second digest as hex, in ASCII bytes.
 */
package com.mirozo.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

/**
 * The password answer to an MD5 request: "md5" followed by the hex digest of the hex digest of
 * password and user, then the server's salt.
 */
public class MD5Digest
{
    public static byte[] encode(String user, String password, byte[] salt) throws SQLException
    {
        return encode("MD5", "md5", user, password, salt);
    }

    static byte[] encode(String algorithm, String prefix, String user, String password,
                         byte[] salt) throws SQLException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(password.getBytes(StandardCharsets.UTF_8));
            md.update(user.getBytes(StandardCharsets.UTF_8));
            // digest() resets the MessageDigest, so the same instance begins the second round here
            // without the password and user bytes still counted in.
            byte[] inner = hex(md.digest()).getBytes(StandardCharsets.US_ASCII);
            md.update(inner);
            md.update(salt);
            return (prefix + hex(md.digest())).getBytes(StandardCharsets.US_ASCII);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Reached only when the platform has no provider for the named algorithm; the original
            // exception is kept as the cause.
            throw new KSQLException("kingbase.con.failed", e);
        }
    }

    private static String hex(byte[] digest)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++)
        {
            // Each byte gives two lowercase hex digits, high nibble first; masking with 0xf after
            // the shift drops the sign bits of a negative byte, so the byte 0xAB gives "ab".
            sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(digest[i] & 0xf, 16));
        }
        return sb.toString();
    }
}
