package com.mirozo.tableBuffer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One buffered row of a COPY in: column name to value, in the order the columns were set.
 */
public class RowData
{
    /**
     * Setting a column again keeps its first position in the order.
     */
    private final LinkedHashMap values = new LinkedHashMap();

    public void setColumnValue(String columnName, Object value)
    {
        values.put(columnName, value);
    }

    public Object getColumnValue(String columnName)
    {
        return values.get(columnName);
    }

    /**
     * The column names in the order they were first set.
     */
    public String[] getKeys()
    {
        return (String[]) values.keySet().toArray(new String[values.size()]);
    }

    /**
     * Empties the values and keeps the columns, so the row can be filled again.
     */
    public void reset()
    {
        // Each entry's value is replaced in place, so the keys and their order stay; unset values
        // then read as null.
        for (Iterator it = values.entrySet().iterator(); it.hasNext();)
            ((Map.Entry) it.next()).setValue(null);
    }

    public void clear()
    {
        // Unlike reset, this drops the columns too.
        values.clear();
    }
}
