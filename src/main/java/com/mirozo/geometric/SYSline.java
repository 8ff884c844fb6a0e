/*
 * Holds a line by its three coefficients, read from and written as {A,B,C}.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;
import com.mirozo.util.KBtokenizer;

import java.sql.SQLException;

/**
 * The line type, the line Ax + By + C = 0 written {A,B,C}.
 */
public class SYSline extends KBobject
{
    public double a;
    public double b;
    public double c;

    public SYSline()
    {
        setType("line");
    }

    public void setValue(String s) throws SQLException
    {
        KBtokenizer t = new KBtokenizer(KBtokenizer.remove(s.trim(), "{", "}"), ',');
        // After the braces are stripped, the three tokens are parsed as doubles. A token that is
        // not a number makes parseDouble throw NumberFormatException rather than SQLException.
        a = Double.parseDouble(t.getToken(0));
        b = Double.parseDouble(t.getToken(1));
        c = Double.parseDouble(t.getToken(2));
    }

    public String getValue()
    {
        return "{" + a + "," + b + "," + c + "}";
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof SYSline)
        {
            SYSline l = (SYSline) obj;
            // Coefficients are compared exactly, so {1,1,1} and {2,2,2}, which describe the same
            // line, are not equal.
            return a == l.a && b == l.b && c == l.c;
        }
        return false;
    }
}
