package com.mirozo.util;

import java.util.Vector;

/**
 * Splits the text form of a composite value at a delimiter, leaving alone the delimiters that
 * stand inside (), [], <> or {}; for example "(1,2),(3,4)" split at ',' gives "(1,2)" and
 * "(3,4)".
 */
public class KBtokenizer
{
    private Vector tokens = new Vector();

    public KBtokenizer(String string, char delim)
    {
        // depth counts open brackets; a delimiter splits only at depth 0.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < string.length(); i++)
        {
            char c = string.charAt(i);
            if (c == '(' || c == '[' || c == '<' || c == '{')
                depth++;
            else if (c == ')' || c == ']' || c == '>' || c == '}')
                depth--;
            else if (c == delim && depth == 0)
            {
                tokens.addElement(string.substring(start, i));
                start = i + 1;
            }
        }
        // The last piece is always added: "" gives one empty token, and "a," gives "a" and "".
        tokens.addElement(string.substring(start));
    }

    public int getSize()
    {
        return tokens.size();
    }

    public String getToken(int n)
    {
        return (String) tokens.elementAt(n);
    }

    /**
     * Drops the leading l and the trailing t when the string has both, so "[1,2]" with "[" and
     * "]" gives "1,2"; any other string is returned as it is.
     */
    public static String remove(String s, String l, String t)
    {
        // The length test keeps a string made of one shared character: remove("\"", "\"", "\"")
        // returns it unchanged.
        if (s.startsWith(l) && s.endsWith(t) && s.length() >= l.length() + t.length())
            return s.substring(l.length(), s.length() - t.length());
        return s;
    }

    public static String removePara(String s)
    {
        return remove(s, "(", ")");
    }
}
