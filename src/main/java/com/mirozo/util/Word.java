package com.mirozo.util;

/**
 * Tells statements apart by their first word.
 */
public class Word
{
    private static final String[] ddlWords = {
            "CREATE", "ALTER", "DROP", "TRUNCATE", "GRANT", "REVOKE", "COMMENT"
    };

    /**
     * Whether the SQL is a DDL statement.
     */
    public static boolean isDDl(String sql)
    {
        if (sql == null)
            return false;
        String s = sql.trim();
        int end = 0;
        // The word ends at the first non-letter, so "alter;" counts. Blank text, or text that
        // begins with a comment, gives a different word and false.
        while (end < s.length() && Character.isLetter(s.charAt(end)))
            end++;
        String word = s.substring(0, end);
        for (int i = 0; i < ddlWords.length; i++)
        {
            if (ddlWords[i].equalsIgnoreCase(word))
                return true;
        }
        return false;
    }
}
