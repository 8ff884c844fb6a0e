package com.mirozo.util;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A value of a server type that the driver has no Java type for: the type's name and its text
 * form. Subclasses registered with the connection read the text into fields of their own.
 */
public class KBobject implements Serializable, Cloneable
{
    protected String type;
    protected String value;

    public KBobject()
    {
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public void setValue(String value) throws SQLException
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Only the text is compared, so values of different types with the same text are equal.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof KBobject)
        {
            String v = ((KBobject) obj).getValue();
            return v == null ? getValue() == null : v.equals(getValue());
        }
        return false;
    }

    public String toString()
    {
        // This is null when no value was set.
        return getValue();
    }
}
