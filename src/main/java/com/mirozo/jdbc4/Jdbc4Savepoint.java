package com.mirozo.jdbc4;

import com.mirozo.util.KSQLException;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A savepoint of a transaction: an unnamed one carries the number that the connection gave it,
 * a named one its name.
 */
public class Jdbc4Savepoint implements Savepoint
{
    private int id;
    private String name;

    /**
     * A null name marks the savepoint as unnamed. id is stored either way but can only be read
     * when name is null.
     */
    public Jdbc4Savepoint(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getSavepointId() throws SQLException
    {
        if (name != null)
            throw new KSQLException("Cannot retrieve the id of a named savepoint.");
        return id;
    }

    public String getSavepointName() throws SQLException
    {
        if (name == null)
            throw new KSQLException("Cannot retrieve the name of an unnamed savepoint.");
        return name;
    }
}
