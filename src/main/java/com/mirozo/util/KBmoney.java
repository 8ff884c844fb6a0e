/*
 * Holds a money amount as a public double and converts it to and from currency text. Every
 * constructor chains to the no-argument one, which sets the type name "money". setValue takes the
 * sign from a leading '(' or '-' and parses the rest with commas removed. getValue prints "$" or
 * "-$" followed by Double's own text.
 */
package com.mirozo.util;

import java.io.Serializable;
import java.sql.SQLException;

public class KBmoney extends KBobject implements Serializable,Cloneable
{
    public KBmoney(double value)
    { this();
        this.val=value;
    }
    public KBmoney(String value) throws SQLException
    { this();
        setValue(value);
    }

    public KBmoney()
    { setType("money");
    }

    /**
     * An empty string throws StringIndexOutOfBoundsException from charAt. That exception is not
     * caught here.
     */
    public void setValue(String s) throws SQLException
    { try
         {  boolean negative=s.charAt(0)=='(' || s.charAt(0)=='-';
            // A leading minus sign goes, and after removePara the first character is dropped.
            // Commas are then stripped, so "1,234.50" parses as 1234.50.
            String amount=KBtokenizer.removePara(s.charAt(0)=='-'?s.substring(1):s).substring(1);
            int pos=amount.indexOf(',');
            while(pos!=-1)
            {	amount=amount.substring(0,pos)+amount.substring(pos+1);
                pos=amount.indexOf(',');
            }
            // Text that is not a number raises NumberFormatException, which is rethrown as
            // KSQLException "kingbase.money".
            val=Double.valueOf(amount).doubleValue();
            val=negative?-val:val;
         }
        catch(NumberFormatException e)
        { throw new KSQLException("kingbase.money",e);
        }
    }

    public boolean equals(Object obj)
    { if (obj instanceof KBmoney)
      { KBmoney p = (KBmoney)obj;
        return val == p.val;
      }
      return false;
    }

    public Object clone()
    {
        return new KBmoney(val);
    }

    /**
     * Example: val -1234.5 gives "-$1234.5". No comma grouping is added back.
     */
    public String getValue()
    {	if(val<0.0)
        	return "-$"+(-val);
        else
            return "$"+val;
    }

    public double val;
}
