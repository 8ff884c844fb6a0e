/*
 * Wraps a copy of bind values so they can act as a hash key. Both hashCode and equals use each
 * element's toString(), so two binds match when their text matches. A null element throws
 * NullPointerException in either method.
 */
package com.mirozo.util;

public class Params
{
    private Object m_binds[] = null;
    private int code = -1;
    public Params(Object binds[])
    {
        // Copies the references into a new array, so later changes to the caller's array do not
        // affect the key. A null argument throws NullPointerException.
        m_binds = new Object[binds.length];
        for(int i = 0; i < binds.length; i++)
            m_binds[i] = binds[i];
    }

    public int hashCode()
    {
        // -1 marks "not yet computed". A sum that really is -1 is reported as 1 and recomputed on
        // each call, which keeps the result consistent.
        if(code != -1)
            return code;
        if(m_binds == null)
            return 0;
        code = 0;
        for(int i = 0; i < m_binds.length; i++)
            code += m_binds[i].toString().hashCode();
        if(code == -1)
            return 1;
        else
            return code;
    }

    public boolean equals(Object other)
    {
        if(other == this)
            return true;
        if(!(other instanceof Params))
            return false;
        if(m_binds == null || ((Params)other).m_binds == null)
            return false;
        if(m_binds.length != ((Params)other).m_binds.length)
            return false;
        // The lengths already match, so the second bound never cuts the loop short. A mismatch
        // prints a line to standard output before returning false.
        for(int i = 0; i < m_binds.length && i < ((Params)other).m_binds.length; i++)
        {
            if(!m_binds[i].toString().equals(((Params)other).m_binds[i].toString()))
            {
                System.out.println("Compare two key, bad hash code.");
                return false;
            }
  		}

        return true;
    }


}
