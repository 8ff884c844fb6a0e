/*
 * Holds a line segment as its two end points, read from and written as [(x1,y1),(x2,y2)].
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;
import com.mirozo.util.KBtokenizer;

import java.sql.SQLException;

/**
 * The lseg type, a line segment written [(x1,y1),(x2,y2)].
 */
public class SYSlseg extends KBobject
{
    public SYSpoint[] point = new SYSpoint[2];

    public SYSlseg()
    {
        setType("lseg");
    }

    public void setValue(String s) throws SQLException
    {
        // The square brackets are stripped, then tokens 0 and 1 become the end points.
        KBtokenizer t = new KBtokenizer(KBtokenizer.remove(s.trim(), "[", "]"), ',');
        point[0] = new SYSpoint(t.getToken(0));
        point[1] = new SYSpoint(t.getToken(1));
    }

    public String getValue()
    {
        return "[" + point[0].getValue() + "," + point[1].getValue() + "]";
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof SYSlseg)
        {
            SYSlseg l = (SYSlseg) obj;
            // Ends are compared in order, so a segment and its reverse are not equal.
            return point[0].equals(l.point[0]) && point[1].equals(l.point[1]);
        }
        return false;
    }
}
