/*
 * Holds a polygon's points. It also supplies the reading and writing of a comma-separated list of
 * points that SYSpath reuses.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;
import com.mirozo.util.KBtokenizer;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * The polygon type, written ((x1,y1),...).
 */
public class SYSpolygon extends KBobject
{
    public SYSpoint[] points;

    public SYSpolygon()
    {
        setType("polygon");
    }

    public void setValue(String s) throws SQLException
    {
        // The outer parentheses are removed, leaving the point list for readPoints to split.
        points = readPoints(KBtokenizer.removePara(s.trim()));
    }

    public String getValue()
    {
        return "(" + writePoints(points) + ")";
    }

    public boolean equals(Object obj)
    {
        // Equal only with the same number of points in the same order, so a polygon started from
        // another vertex is not equal.
        if (obj instanceof SYSpolygon)
            return Arrays.equals(points, ((SYSpolygon) obj).points);
        return false;
    }

    /**
     * Reads the points of "(x1,y1),(x2,y2),...".
     */
    static SYSpoint[] readPoints(String s) throws SQLException
    {
        KBtokenizer t = new KBtokenizer(s, ',');
        // The array holds one point per token the tokenizer yields.
        SYSpoint[] p = new SYSpoint[t.getSize()];
        for (int i = 0; i < p.length; i++)
            p[i] = new SYSpoint(t.getToken(i));
        return p;
    }

    static String writePoints(SYSpoint[] p)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < p.length; i++)
        {
            // A comma goes only between points: two points give (0.0,0.0),(1.0,1.0), and an empty
            // array gives an empty string.
            if (i > 0)
                sb.append(',');
            sb.append(p[i].getValue());
        }
        return sb.toString();
    }
}
