/*
 * Holds a point's two coordinates, read from (x,y) and written back the same way. The other
 * geometric types build their points through the String constructor.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;
import com.mirozo.util.KBtokenizer;

import java.sql.SQLException;

/**
 * The point type, written (x,y).
 */
public class SYSpoint extends KBobject
{
    public double x;
    public double y;

    public SYSpoint()
    {
        setType("point");
    }

    public SYSpoint(String value) throws SQLException
    {
        this();
        setValue(value);
    }

    public void setValue(String s) throws SQLException
    {
        // Outer parentheses are removed, then token 0 is x and token 1 is y; "(1.5,-2)" gives x
        // 1.5 and y -2.0.
        KBtokenizer t = new KBtokenizer(KBtokenizer.removePara(s.trim()), ',');
        x = Double.parseDouble(t.getToken(0));
        y = Double.parseDouble(t.getToken(1));
    }

    public String getValue()
    {
        return "(" + x + "," + y + ")";
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof SYSpoint)
        {
            SYSpoint p = (SYSpoint) obj;
            // Coordinates are compared with ==, so 0.0 equals -0.0 and a NaN coordinate never
            // matches.
            return x == p.x && y == p.y;
        }
        return false;
    }
}
