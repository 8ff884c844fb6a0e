package com.mirozo.util;

/**
 * The crypt(3) answer to a crypt password request, handed on to commons-codec.
 */
public class UnixCrypt
{
    public static String crypt(String salt, String original)
    {
        // commons-codec takes the password first and the salt second.
        return org.apache.commons.codec.digest.UnixCrypt.crypt(original, salt);
    }
}
