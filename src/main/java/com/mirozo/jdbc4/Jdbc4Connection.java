/*
 * Hands out statements for one connection and keeps each of them in the shared stmts list, which
 * also serves as a reuse cache. Plain statements are reused only when the list has reached
 * maxStmts and a matching statement has no open result set. Prepared statements are reused by SQL
 * text and result-set settings while getSavePreparedNum() is positive, and the oldest prepared
 * entry is released when the list grows past that number. The first SQL keyword decides whether a
 * new statement uses server prepare. close() releases every listed statement, sets stmts to null,
 * then calls the parent close.
 */
package com.mirozo.jdbc4;

import com.mirozo.Driver;
import com.mirozo.core.BaseStatement;
import com.mirozo.util.KSQLException;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Iterator;
import java.util.StringTokenizer;

public class Jdbc4Connection extends AbstractJdbc4Connection {
    /**
     * Delegates to the three-argument form with the connection's current holdability.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency, holdability);
    }

    /**
     * Reuse only starts once the cache is full. With maxStmts 10 and ten entries, a matching idle
     * statement is returned; with nine entries a new one is always built. With maxStmts 0, reuse
     * is off.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        if (maxStmts > 0 && stmts != null && stmts.size() >= maxStmts) {
            Iterator it = stmts.iterator();
            while (it.hasNext()) {
                Object stmtObj = it.next();
                if (stmtObj instanceof Jdbc4Statement) {
                    // A statement whose result set is still open is in use and is not handed out.
                    ResultSet open = ((Jdbc4Statement) stmtObj).getResultSet();
                    if (((Jdbc4Statement) stmtObj).IsSameStatement(resultSetType, resultSetConcurrency,
                            resultSetHoldability) && (open == null || open.isClosed())) {
                        // just return the cached statement
                        Statement st = (Jdbc4Statement) stmtObj;
                        if (Driver.isInfo) {
                            Driver.info("Old SQL: " + st.toString());
                            Driver.infoStream.flush();
                        }

                        // reset statement
                        stmts.remove(st);
                        ResultSet rs = st.getResultSet();
                        if (rs != null)
                            rs.close();
                        stmts.add(st);
                        return st;
                    }
                }
            }
        }

        // Only new statements reach these checks; the reuse branch above has already returned.
        checkConcurrencyAndHoldability(resultSetConcurrency, resultSetHoldability);

        // The requested holdability becomes the connection default, so later calls to the shorter
        // overloads use it.
        setHoldability(resultSetHoldability);

        Jdbc4Statement s = new Jdbc4Statement(this);

        s.setResultSetType(resultSetType);
        s.setResultSetConcurrency(resultSetConcurrency);
        s.setResultSetHoldability(resultSetHoldability);
        // Registering the statement lets close() release it and lets later calls find it for
        // reuse.
        stmts.add(s);
        return s;
    }

    /**
     * A cached match is returned as is. Otherwise a new statement is built, server prepare is
     * chosen from the first keyword, one cached prepared statement may be evicted, and parameter
     * metadata is fetched when server prepare is enabled on both statement and connection.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        if (getSavePreparedNum() > 0 && stmts != null && stmts.size() > 0) {
            // if savepreparednum , find if preparestatement is in stmts,
            // if yes return it
            Iterator it = stmts.iterator();
            while (it.hasNext()) {
                Object stmtObj = it.next();
                if (stmtObj instanceof Jdbc4PreparedStatement) {
                    if (((Jdbc4PreparedStatement) stmtObj).IsSameSQLStatement(sql, resultSetType, resultSetConcurrency,
                            resultSetHoldability)) {
                        // just return the preparedStatement
                        return (Jdbc4PreparedStatement) stmtObj;
                    }
                }
            }
        }

        checkConcurrencyAndHoldability(resultSetConcurrency, resultSetHoldability);

        setHoldability(resultSetHoldability);

        Jdbc4PreparedStatement s = new Jdbc4PreparedStatement(this, sql);
        StringTokenizer strToken = new StringTokenizer(sql);
        // StringTokenizer splits on whitespace, so "  select * from t" yields "select". Text
        // beginning with "(" or a comment yields another token and turns server prepare off. Blank
        // SQL makes nextToken throw NoSuchElementException.
        String str = strToken.nextToken();
        // server prepare only for SELECT, INSERT, UPDATE, DELETE
        
        if (str.equalsIgnoreCase("insert") || str.equalsIgnoreCase("delete")
                || str.equalsIgnoreCase("update") || str.equalsIgnoreCase("select") ) {
            s.setUseServerPrepare(true);
        } else {
            s.setUseServerPrepare(false);
        }

        s.setResultSetType(resultSetType);
        s.setResultSetConcurrency(resultSetConcurrency);
        s.setResultSetHoldability(resultSetHoldability);

        // Release the oldest cached prepared statement if the number of
        // statements was greater than savepreparedNum
        if (getSavePreparedNum() > 0 && stmts.size() > getSavePreparedNum()) {
            for (int i = 0; i < stmts.size(); i++) {
                Object obj = stmts.get(i);
                if (obj instanceof Jdbc4PreparedStatement) {
                    ((Jdbc4PreparedStatement) obj).deallocateStatement();
                    stmts.remove(i);
                    break;
                }
            }
        }

        // Fetch parameter metadata if server prepare is enabled
        try {
            // If the metadata fetch throws, the exception propagates and the new statement is
            // never added to stmts.
            if (s.isUseServerPrepare() && getIsUseServerPrepare()) {
                s.getParameterMetaData();
            }

            stmts.add(s);
            return s;
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Uses the connection's current holdability.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, holdability);
    }

    /**
     * Callable statements skip the cache: each call builds a new one and adds it to stmts. The
     * keyword check runs only when the call is neither a function nor a procedure; otherwise the
     * server-prepare flag keeps its constructor value.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        checkConcurrencyAndHoldability(resultSetConcurrency, resultSetHoldability);

        setHoldability(resultSetHoldability);

        Jdbc4CallableStatement s = new Jdbc4CallableStatement(this, sql);
        if (!(s.isFunction || s.isProcedure)) {
            StringTokenizer strToken = new StringTokenizer(sql);

            String str = strToken.nextToken();
            if (str.equalsIgnoreCase("insert") || str.equalsIgnoreCase("delete")
                    || str.equalsIgnoreCase("update") || str.equalsIgnoreCase("select") ) {
                s.setUseServerPrepare(true);
            } else {
                s.setUseServerPrepare(false);
            }
        } 
        

        s.setResultSetType(resultSetType);
        s.setResultSetConcurrency(resultSetConcurrency);
        s.setResultSetHoldability(resultSetHoldability);

        stmts.add(s);
        return s;
    }

    /**
     * Uses the connection's current holdability.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareCall(sql, resultSetType, resultSetConcurrency, holdability);
    }

    /**
     * Created on the first request and then shared for the life of the connection.
     */
    public DatabaseMetaData getMetaData() throws SQLException {
        if (metadata == null)
            metadata = new Jdbc4DatabaseMetaData(this);
        return metadata;
    }

    /**
     * Read-only connections still allow read-only result sets; only CONCUR_UPDATABLE is rejected.
     */
    private void checkConcurrencyAndHoldability(int concurrency, int holdability) throws SQLException {
        if (isClosed())
            throw new KSQLException("kingbase.con.closed");

        if (concurrency == ResultSet.CONCUR_UPDATABLE && readOnly)
            throw new KSQLException("kingbase.con.readOnly");
    }

    /**
     * Not supported on the connection; always returns null.
     */
    public String getKBType(int col) throws SQLException {
        return null;
    }

    /**
     * Not supported on the connection; always returns 0.
     */
    public int getKBType(String colName) throws SQLException {
        return 0;
    }

    /**
     * Lazily creates one internal statement and returns the same instance afterwards. This
     * statement is not added to stmts.
     */
    public BaseStatement createBaseStatement() throws SQLException {
        if (baseStatement == null) return baseStatement = new Jdbc4Statement(this);
        return baseStatement;
    }
    
	/**
	 * Requires server version 40100 or later, and either an open transaction or autocommit off. It
	 * then sends SAVEPOINT with the name unchanged. A name equal to JDBC_SAVEPOINT plus the next
	 * counter value counts as a numbered savepoint: with savepointCounter 2, "JDBC_SAVEPOINT3"
	 * gets id 3 and advances the counter. Any other name gets id -1. The result is stored by name,
	 * replacing an earlier entry with the same name.
	 */
	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		  if (getDatabaseVersion() < 40100)
	            throw Driver.notImplemented();
		  if(!getIsBegin())
		  {
			  if(getAutoCommit())
				  throw new SQLException("[KingbaseES JDBC Driver]you must operate in a transaction using setSavepoint");
		  }
		    execSQL("SAVEPOINT " + name);
	            Savepoint savepoint;
	            if(name.equals("JDBC_SAVEPOINT" + (savepointCounter+1)))
	            {
	            	  savepoint = new Jdbc4Savepoint(++savepointCounter, null);
	            }
	            else
	            {
	            	//非法的传递了JDBC保存点名称，但我们无法检测到这一点，所以我们只存名字。
	            	savepoint = new Jdbc4Savepoint(-1, name);
	            }

	            savePointHashMap.put(name,savepoint);
	            setHasSavepoint(true);
	        return savepoint;

	}
	@Override
    public synchronized void close() throws SQLException
    {
        if (isClosed())    return;
        // The size is read once before the loop, because closing a statement can shrink stmts.
        int size = stmts.size();
		for (int i = size - 1; i >= 0; i--) {
			// With caching, prepared statements are deallocated and the others closed, by index
			// from the end; otherwise element 0 is closed each pass, which relies on close
			// removing it from stmts.
			if (getSavePreparedNum() > 0) {
				Object obj = stmts.get(i);
				if (obj instanceof Jdbc4PreparedStatement)
					((Jdbc4PreparedStatement) obj).deallocateStatement();
				else
					((Statement) obj).close();
			} else {
				((Statement) stmts.elementAt(0)).close();
			}
		}
		// After this point the statements are no longer reachable through the connection.
		stmts = null;
		super.close();
    }

}
