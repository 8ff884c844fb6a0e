/*
 * Holds a box as its two corner points, parsed from text and written back through the setValue and
 * getValue pair of KBobject.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;
import com.mirozo.util.KBtokenizer;

import java.sql.SQLException;

/**
 * The box type, written (x1,y1),(x2,y2) by two opposite corners.
 */
public class SYSbox extends KBobject
{
    public SYSpoint[] point = new SYSpoint[2];

    public SYSbox()
    {
        setType("box");
    }

    public void setValue(String s) throws SQLException
    {
        KBtokenizer t = new KBtokenizer(s.trim(), ',');
        // Token 0 and token 1 become the corners; any further token is ignored.
        point[0] = new SYSpoint(t.getToken(0));
        point[1] = new SYSpoint(t.getToken(1));
    }

    public String getValue()
    {
        // Written without outer brackets, as (1.0,2.0),(3.0,4.0), since the point coordinates
        // print as doubles.
        return point[0].getValue() + "," + point[1].getValue();
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof SYSbox)
        {
            SYSbox b = (SYSbox) obj;
            // Corners are compared in order, so a box with its corners swapped is not equal.
            return point[0].equals(b.point[0]) && point[1].equals(b.point[1]);
        }
        return false;
    }
}
