/*
 * Holds a circle as a center point and a radius, read from and written as <(x,y),r>.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;
import com.mirozo.util.KBtokenizer;

import java.sql.SQLException;

/**
 * The circle type, written <(x,y),r>.
 */
public class SYScircle extends KBobject
{
    public SYSpoint center;
    public double radius;

    public SYScircle()
    {
        setType("circle");
    }

    public void setValue(String s) throws SQLException
    {
        // The angle brackets are stripped before splitting, leaving the center text as token 0 and
        // the radius as token 1.
        KBtokenizer t = new KBtokenizer(KBtokenizer.remove(s.trim(), "<", ">"), ',');
        center = new SYSpoint(t.getToken(0));
        radius = Double.parseDouble(t.getToken(1));
    }

    public String getValue()
    {
        // A circle with center (1,2) and radius 3 writes as <(1.0,2.0),3.0>.
        return "<" + center.getValue() + "," + radius + ">";
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof SYScircle)
        {
            SYScircle c = (SYScircle) obj;
            // Radii are compared exactly as doubles, and the centers through SYSpoint.equals.
            return center.equals(c.center) && radius == c.radius;
        }
        return false;
    }
}
