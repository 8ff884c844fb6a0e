/*
 * Pool data source that wraps each given connection in a Jdbc4PooledConnection with the given
 * auto-commit setting; getParentLogger returns null.
 */
package com.mirozo.jdbc4;

import com.mirozo.ds.KBConnectionPoolDataSource;

import java.sql.Connection;
import java.util.logging.Logger;

import javax.sql.PooledConnection;

public abstract class AbstractJdbc4ConnectionPool extends KBConnectionPoolDataSource {
	public PooledConnection getPooledConnection(Connection con,
			boolean autoCommit) {
		return new Jdbc4PooledConnection(con, autoCommit);
	}

	public Logger getParentLogger() {
		return null;
	}
}
