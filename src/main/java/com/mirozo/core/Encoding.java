package com.mirozo.core;

import java.nio.charset.Charset;

/**
 * The character set that the connection's text travels in, with the mapping between the
 * database's encoding names and Java's charsets.
 */
public class Encoding
{
    // database encoding name, Java charset name
    private static final String[][] encodings = {
            {"UTF8", "UTF-8"},
            {"UNICODE", "UTF-8"},
            {"SQL_ASCII", "US-ASCII"},
            {"LATIN1", "ISO-8859-1"},
            {"LATIN2", "ISO-8859-2"},
            {"LATIN9", "ISO-8859-15"},
            {"ISO_8859_5", "ISO-8859-5"},
            {"WIN1250", "windows-1250"},
            {"WIN1251", "windows-1251"},
            {"WIN1252", "windows-1252"},
            {"KOI8R", "KOI8-R"},
            {"GBK", "GBK"},
            {"GB18030", "GB18030"},
            {"EUC_CN", "GB2312"},
            {"EUC_JP", "EUC-JP"},
            {"EUC_KR", "EUC-KR"},
            {"EUC_TW", "x-EUC-TW"},
            {"BIG5", "Big5"},
            {"SJIS", "Shift_JIS"}
    };

    /**
     * Fixed when the class initializes; a later change to the JVM default charset is not seen.
     */
    private static final Encoding DEFAULT_ENCODING = new Encoding(Charset.defaultCharset());

    private final Charset charset;

    private Encoding(Charset charset)
    {
        this.charset = charset;
    }

    /**
     * The encoding of the JVM's default charset.
     */
    public static Encoding defaultEncoding()
    {
        return DEFAULT_ENCODING;
    }

    /**
     * The Java charset named by javaEncoding when it is given and known, else the one that
     * matches the database encoding, else the default.
     */
    public static Encoding getEncoding(String databaseEncoding, String javaEncoding)
    {
        // A javaEncoding the JVM does not support is ignored without error, and the database
        // encoding decides.
        if (javaEncoding != null && Charset.isSupported(javaEncoding))
            return new Encoding(Charset.forName(javaEncoding));
        if (databaseEncoding != null)
        {
            for (int i = 0; i < encodings.length; i++)
            {
                // Names match ignoring case; an entry whose charset the JVM lacks is skipped,
                // which can end at the default encoding.
                if (encodings[i][0].equalsIgnoreCase(databaseEncoding)
                        && Charset.isSupported(encodings[i][1]))
                    return new Encoding(Charset.forName(encodings[i][1]));
            }
        }
        return defaultEncoding();
    }

    /**
     * The database encoding name for a Java charset; SQL_ASCII, which the server passes through
     * unconverted, when there is none.
     */
    public static String getDatabaseEncoding(String javaEncoding)
    {
        String name = javaEncoding;
        // Aliases map to the canonical name first, so "utf8" becomes "UTF-8" and then "UTF8"; the
        // first row wins, so UTF-8 never maps back to UNICODE.
        if (javaEncoding != null && Charset.isSupported(javaEncoding))
            name = Charset.forName(javaEncoding).name();
        for (int i = 0; i < encodings.length; i++)
        {
            if (encodings[i][1].equalsIgnoreCase(name))
                return encodings[i][0];
        }
        // Also reached for a null javaEncoding.
        return "SQL_ASCII";
    }

    public byte[] encode(String s)
    {
        // Characters the charset cannot map become its replacement bytes; this never throws.
        return s.getBytes(charset);
    }

    public String decode(byte[] b)
    {
        return new String(b, charset);
    }

    /**
     * The Java charset name.
     */
    public String name()
    {
        return charset.name();
    }
}
