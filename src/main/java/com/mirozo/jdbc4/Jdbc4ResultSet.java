/*
 * JDBC 4 result set that adds metadata, Clob and Blob access and a close routine. Large objects
 * are created lazily per column and kept in largeObjectList, with largeObjectBit marking filled
 * slots, so later calls on a column reuse the first object created. closeSV3 drops the rows and
 * clears the statement's result. For a declared cursor it also closes that cursor and may commit.
 */
package com.mirozo.jdbc4;

import com.mirozo.Driver;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.jdbc2.AbstractJdbc2Statement;
import com.mirozo.jdbc3.AbstractJdbc3Statement;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Vector;

public  class Jdbc4ResultSet extends AbstractJdbc4ResultSet {

    public  Jdbc4ResultSet(BaseStatement statement, Field[] fields, Vector tuples, String status, int updateCount, long insertOID, boolean binaryCursor) {
        super(statement, fields, tuples, status, updateCount, insertOID, binaryCursor);
    }

    /**
     * Return the metadata describing the columns of this ResultSet
     *
     @return the metadata of this ResultSet
     @exception SQLException if a database access error occurs
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return new Jdbc4ResultSetMetaData(rows, fields, getNumInternalKeys(), this);
    }

    public Clob getClob(int i) throws SQLException
    {
        if (connection.getDatabaseVersion() < 40100)
            throw Driver.notImplemented();

        // Columns are 1-based, so column 1 reads this_row[0]. A null value sets wasNullFlag and
        // returns null without creating a Clob.
        wasNullFlag = (this_row[i - 1] == null);
        if (wasNullFlag)
            return null;

        return (Clob)getLargeObjectFromList(i, Types.CLOB);
    }

    public Blob getBlob(int i) throws SQLException
    {
        wasNullFlag = (this_row[i - 1] == null);
        if (wasNullFlag)
            return null;

        return (Blob)getLargeObjectFromList(i, Types.BLOB);
    }

    //store AbstractJdbc4Blob instance into List
    protected Object getLargeObjectFromList(int columnIndex, int largeObjectType) throws SQLException
    {
        Object obj = null;
        // The cache is sized columnCount + 1 and filled with nulls, so the 1-based columnIndex
        // indexes it directly. With 3 columns the slots are 0 to 3 and slot 0 stays unused. An
        // empty list also triggers this rebuild.
        if (largeObjectBit == null || largeObjectList == null || largeObjectList.size() == 0)
        {
            int columnNum = getMetaData().getColumnCount();
            largeObjectBit  = new BitSet(columnNum + 1);
            largeObjectList = new ArrayList(columnNum + 1);
            for (int i = 0; i <= columnNum; i++)
            {
                largeObjectList.add(null);
            }
        }
        if (!largeObjectBit.get(columnIndex))
        {
            // The column field's dblink flag selects the constructor variant. The object is built
            // from the OID that getOid returns for the column.
            if (largeObjectType == Types.BLOB){
            	if (fields[columnIndex - 1].getIsDBLink())
                    obj = new Jdbc4Blob(connection, getOid(columnIndex), true);
                else
                    obj = new Jdbc4Blob(connection, getOid(columnIndex));
            }
            else{
            	if (fields[columnIndex - 1].getIsDBLink())
                    obj = new Jdbc4Clob(connection, getOid(columnIndex), true);
                else
                    obj = new Jdbc4Clob(connection, getOid(columnIndex));
            }

            largeObjectList.set(columnIndex, obj);
            largeObjectBit.set(columnIndex);
        }
        else obj = largeObjectList.get(columnIndex);

        return obj;
    }

	/**
	 * Does nothing unless rows is non-null, so a second call is a no-op. It clears the statement's
	 * result and closes a declared cursor by name. It resets isNeedCommit whether or not the
	 * commit ran.
	 */
	@Override
	public void closeSV3() throws SQLException {
		if (rows != null) {
			rows = null;
			this_row = null;
			if (statement != null) {
				((AbstractJdbc2Statement) statement).result = null;
				// Clearing isDeclare after the close keeps the same cursor from being closed
				// twice.
				if (((AbstractJdbc3Statement) statement).isDeclare) {
					((AbstractJdbc2Connection) (connection)).execSQL("close "
							+ ((AbstractJdbc2Statement) statement).getCursorName());
					((AbstractJdbc3Statement) statement).isDeclare = false;
				}
				// The commit is skipped while other declared cursors on the connection still need
				// the transaction; the last of them commits it.
				if (((AbstractJdbc3Statement) statement).isNeedCommit
						&& !((AbstractJdbc3Statement) statement)
								.isMultipleConDeclaredCurs()) {
					((AbstractJdbc2Connection) connection)
							.execSQL("commit;/*closeSV3*/");
				}
				((AbstractJdbc3Statement) statement).isNeedCommit = false;
			}
		}
	}

    
}
