package com.mirozo.util;

import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2Connection;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The result set cache that UseResultSetCache=N turns on: the rows of a prepared query are kept
 * for N seconds, under the connection's URL and user with the query's SQL text (a ResultSetCache
 * each) and its bind values (Params), and a repeat of the same query with the same values on a
 * connection to the same URL as the same user within that time is answered from them.
 */
public class CachedResultSet
{
    /**
     * With 0, any kept entry is dropped at its first lookup, because the elapsed time is always at
     * least 0.
     */
    private static int cacheSecond = 0;

    // URL, user and SQL text to the ResultSetCache of its bind values
    private static Hashtable cachedSQLs = new Hashtable();

    private Field[] fields;
    private Vector tuples;
    private boolean binaryCursor;
    private long time;

    private CachedResultSet(Field[] fields, Vector tuples, boolean binaryCursor)
    {
        this.fields = fields;
        this.tuples = tuples;
        this.binaryCursor = binaryCursor;
        this.time = System.currentTimeMillis();
    }

    public static void setCacheSecond(int second)
    {
        cacheSecond = second;
    }

    private static String key(BaseStatement statement, String sql) throws SQLException
    {
        AbstractJdbc2Connection c = (AbstractJdbc2Connection) statement.getKBConnection();
        // The parts are joined with newlines, for example URL, user and SQL on three lines.
        return c.getURL() + "\n" + c.getUserName() + "\n" + sql;
    }

    /**
     * Keeps a copy of the rows. A query without SQL text, or with a null value bound, is not
     * kept, because Params reads every value's text.
     */
    public static void addResultSetCached(BaseStatement statement, String sql, Object[] binds,
            Field[] fields, Vector tuples, boolean binaryCursor) throws SQLException
    {
        // Nothing is kept without SQL, binds or rows.
        if (sql == null || binds == null || tuples == null)
            return;
        for (int i = 0; i < binds.length; i++)
        {
            if (binds[i] == null)
                return;
        }
        ResultSetCache cache;
        String key = key(statement, sql);
        // Two threads adding the same SQL share one ResultSetCache instead of one replacing the
        // other.
        synchronized (cachedSQLs)
        {
            cache = (ResultSetCache) cachedSQLs.get(key);
            if (cache == null)
            {
                cache = new ResultSetCache(16);
                cache.sql = sql;
                cachedSQLs.put(key, cache);
            }
        }
        // The row list is copied, so later changes to the caller's Vector do not reach the cache;
        // the rows in it are shared.
        cache.getCachedRSs().put(new Params(binds),
                new CachedResultSet(fields, new Vector(tuples), binaryCursor));
    }

    /**
     * Gives a new result set over the kept rows, or null when none are kept or they are older
     * than the cache time (they are then dropped).
     */
    public static BaseResultSet getResultSetCached(BaseStatement statement, String sql, Object[] binds)
            throws SQLException
    {
        if (sql == null || binds == null)
            return null;
        ResultSetCache cache = (ResultSetCache) cachedSQLs.get(key(statement, sql));
        if (cache == null)
            return null;
        for (int i = 0; i < binds.length; i++)
        {
            if (binds[i] == null)
                return null;
        }
        Params key = new Params(binds);
        CachedResultSet cached = (CachedResultSet) cache.getCachedRSs().get(key);
        if (cached == null)
            return null;
        // For example, with 5 seconds an entry kept exactly 5000 ms ago is already expired.
        if (System.currentTimeMillis() - cached.time >= cacheSecond * 1000L)
        {
            cache.getCachedRSs().remove(key);
            return null;
        }
        // Each result set gets its own list, so moving through or changing it leaves the kept list
        // alone.
        return statement.createResultSet(cached.fields, new Vector(cached.tuples), "SELECT",
                0, 0, cached.binaryCursor);
    }
}
