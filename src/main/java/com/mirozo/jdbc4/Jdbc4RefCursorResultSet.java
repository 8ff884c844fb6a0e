/*
 * Result set over a named server cursor. It starts with no rows. On the first next() it fetches
 * all remaining rows of the cursor into itself, then reads them like any other result set.
 */
package com.mirozo.jdbc4;

import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.QueryExecutor;

import java.sql.SQLException;
import java.sql.Statement;

public class Jdbc4RefCursorResultSet extends Jdbc4ResultSet implements KBRefCursorResultSet {

    String refCursorHandle;

    Jdbc4RefCursorResultSet(Statement statement, String refCursorName) throws SQLException
    {
       super((BaseStatement)statement, null,
              null, null, -1, 0, false);

       refCursorHandle = refCursorName;
    }

    public String getRefCursor()
    {
        return refCursorHandle;
    }


    public boolean next() throws SQLException
    {
    	// isInitialized limits the fetch to one call; later calls only move through the rows
    	// already loaded.
    	if(isInitialized)
    		return super.next(); 
    	else{
        //First retrieve all rows from where we are to end
         String[] toExec = {"FETCH ALL IN \"" + refCursorHandle + "\";"} ;
        
        QueryExecutor.execute(toExec,
                          new String [0],
                          this);
        isInitialized = true;
        return super.next();}
    }
}
