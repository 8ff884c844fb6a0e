/*
 * Holds a Hashtable created with numOfBuckets as its initial capacity and returned by
 * getCachedRSs. The sql field starts as null.
 */
package com.mirozo.util;

import java.util.Hashtable;

public class ResultSetCache
{
    public ResultSetCache(int numOfBuckets)
    {
        cachedRSs = new Hashtable(numOfBuckets);
        sql = null;
    }

    public Hashtable getCachedRSs()
    {
        return cachedRSs;
    }

    Hashtable cachedRSs;
    String sql;
}
