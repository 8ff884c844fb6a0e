/*
 * Adds the JDBC 4 factory and status methods to the connection. New Blob and Clob objects are
 * backed by freshly created large objects, createSQLXML returns a new Jdbc4SQLXML, and getSchema
 * asks the server for current_schema(). isValid probes the server with select 1, optionally
 * bounded by a timer task that cancels the query. Client info is not stored: the setters do
 * nothing, and the getters return an empty Properties or null. Array, NClob and Struct creation,
 * wrapping, abort, network timeout and setSchema throw a KSQLException.
 */
package com.mirozo.jdbc4;

import com.mirozo.jdbc3.AbstractJdbc3Connection;
import com.mirozo.jdbc3.AbstractJdbc3Statement;
import com.mirozo.util.KSQLException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.Executor;

public abstract class AbstractJdbc4Connection extends AbstractJdbc3Connection
{

	/**
	 * Returns true if any registered statement has its isDeclare flag set. Returns false when there
	 * are none.
	 */
	protected boolean isMultipleDeclaredCursors(){
		boolean result = false;
		if( stmts != null )
		{
			for( int i=0; i<stmts.size(); i++ )
			{
				// Each entry of stmts is cast to AbstractJdbc3Statement, so any other element type
				// raises a ClassCastException. The loop stops at the first declared statement.
				if( ((AbstractJdbc3Statement) stmts.elementAt(i)).isDeclare )
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public Array createArrayOf(String typeName, Object[] elements)
		throws SQLException {
		throw new KSQLException("kingbase.unimplemented"); 
	}
	
	public Blob createBlob() throws SQLException
    {
        // Each call creates a new large object on the server through the large-object API before
        // wrapping it; createClob does the same with create_clob.
        return new Jdbc4Blob(this, getLargeObjectAPI().create());
    }
	
    public Clob createClob() throws SQLException {
        return new Jdbc4Clob(this, getLargeObjectAPI().create_clob()); 
    }
	
	public NClob createNClob() throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public SQLXML createSQLXML() throws SQLException {
		return new Jdbc4SQLXML();
	}

	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public Properties getClientInfo() throws SQLException {
		return new Properties();
	}

	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	public boolean isValid(int timeout) throws SQLException {
		// A closed connection returns false before the timeout is checked, so isValid(-1) on a
		// closed connection gives false rather than throwing.
		if(isClosed())
			return false;
		
		if (timeout < 0)
			throw new KSQLException("[08003]Invalid timeout ({0}<0).", Integer.valueOf(timeout));
		
		boolean isvalid = false;
		TimerTask cancelTask = null;
		try
		{
			if(!isClosed())
			{
				// A positive timeout cancels the probe query once it has run that many seconds,
				// as a statement's query timeout does.
				if (timeout > 0)
				{
					cancelTask = new TimerTask()
					{
						public void run()
						{
							try
							{
								cancelQuery();
							}
							catch (Exception e)
							{
								// the probe ends by itself
							}
						}
					};
					// Seconds become milliseconds in long arithmetic: a timeout of 3 schedules the
					// cancel after 3000 ms, and large values do not overflow int.
					addTimerTask(cancelTask, timeout * 1000L);
				}
				execSQL("select 1");
				isvalid = true;
			}
			return isvalid;
		}
		catch (SQLException e)
		{
			// A failed or cancelled probe means the connection is not valid.
			return false;
		}
		finally
		{
			// The task is cancelled and purged whether the probe succeeded, failed or was
			// cancelled, so a task that has not run yet will not cancel a later query.
			if (cancelTask != null)
			{
				cancelTask.cancel();
				purgeTimerTasks();
			}
		}
	}

	public void setClientInfo(Properties properties ) throws SQLClientInfoException {
		
	}

	public void setClientInfo(String name, String value)throws SQLClientInfoException {
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void abort(Executor executor) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public int getNetworkTimeout() throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public String getSchema() throws SQLException {
    	Statement stmt = createStatement();
    	try {
    		ResultSet rs = stmt.executeQuery("select current_schema()");
    		try {
    			// An empty result gives null. The nested finally blocks close the result set and
    			// then the statement on every path, including exceptions.
    			if (!rs.next())
    				return null;
  			  		return rs.getString(1);
    		} finally {
    			rs.close();
    		}
    	} finally {
    		stmt.close();
    	}
	}

	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void setSchema(String schema) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}
}
