/*
 * Holds a path as a list of points plus a flag telling open from closed. It uses the point-list
 * reading and writing of SYSpolygon.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;
import com.mirozo.util.KBtokenizer;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * The path type: an open path is written [(x1,y1),...], a closed one ((x1,y1),...).
 */
public class SYSpath extends KBobject
{
    public boolean open;
    public SYSpoint[] points;

    public SYSpath()
    {
        setType("path");
    }

    public void setValue(String s) throws SQLException
    {
        s = s.trim();
        // A leading [ marks an open path. Any other text is treated as closed and has its outer
        // parentheses removed.
        open = s.startsWith("[");
        points = SYSpolygon.readPoints(open ? KBtokenizer.remove(s, "[", "]") : KBtokenizer.removePara(s));
    }

    public String getValue()
    {
        String s = SYSpolygon.writePoints(points);
        // The flag chooses the brackets, so a parsed path writes back in the form it was read in.
        return open ? "[" + s + "]" : "(" + s + ")";
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof SYSpath)
        {
            SYSpath p = (SYSpath) obj;
            // An open and a closed path over the same points differ. Arrays.equals compares the
            // points pairwise with SYSpoint.equals.
            return open == p.open && Arrays.equals(points, p.points);
        }
        return false;
    }
}
