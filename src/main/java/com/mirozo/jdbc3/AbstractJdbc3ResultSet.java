/*
 * Maps each column's SQL type to a Java object in getObject, accepts Blob and Clob values for row
 * updates, and rejects URL, Ref and Array columns with a not-implemented error. The two
 * large-object fields at the end of the class are state shared with closeBlobAndClob, which
 * releaseSource calls. Every cursor move (next, first, last, previous, absolute, relative,
 * beforeFirst, afterLast), insertRow and updateRow call releaseSource, so both fields are dropped,
 * when the list has entries, whenever the current row changes.
 */
package com.mirozo.jdbc3;

import com.mirozo.Driver;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2ResultSet;
import com.mirozo.util.KBTypeInfo;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Vector;

public abstract class AbstractJdbc3ResultSet extends AbstractJdbc2ResultSet
{

	public AbstractJdbc3ResultSet( BaseStatement statement, Field[] fields, Vector tuples, String status, int updateCount, long insertOID, boolean binaryCursor )
	{
		super(statement, fields, tuples, status, updateCount, insertOID, binaryCursor);
	}

	public URL getURL( int columnIndex ) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public URL getURL( String columnName ) throws SQLException
	{
		throw Driver.notImplemented();
	}

	// no updateXXX methods for these

	public void updateRef( int columnIndex, Ref x ) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateRef( String columnName, Ref x ) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateBlob( int columnIndex, Blob x ) throws SQLException
	{
		if( Driver.isDebug ) Driver.debug("in update String " + fields[columnIndex - 1].getName() + " = " + x);
		updateValue(columnIndex, x);
	}

	public void updateBlob( String columnName, Blob x ) throws SQLException
	{
		updateBlob(findColumn(columnName), x);
	}

	public void updateClob( int columnIndex, Clob x ) throws SQLException
	{
		// Servers reporting a version below 40100 get a not-implemented error. The name-based
		// overload runs the same check before findColumn, so on those servers an unknown column
		// name also gives that error instead of a lookup failure.
		if( connection.getDatabaseVersion() < 40100 )
			throw Driver.notImplemented();
		
		if( Driver.isDebug ) Driver.debug("in update String " + fields[columnIndex - 1].getName() + " = " + x);
		updateValue(columnIndex, x);
	}

	public void updateClob( String columnName, Clob x ) throws SQLException
	{
		if( connection.getDatabaseVersion() < 40100 )
			throw Driver.notImplemented();
		
		updateClob(findColumn(columnName), x);
	}

	public void updateArray( int columnIndex, Array x ) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public void updateArray( String columnName, Array x ) throws SQLException
	{
		throw Driver.notImplemented();
	}

	public Object getObject( int columnIndex ) throws SQLException
	{
		// Nullness is read from the raw row value before any conversion. wasNullFlag is set on
		// every path, so a later wasNull call reflects this column.
		wasNullFlag = (this_row[columnIndex - 1] == null);
		if( wasNullFlag ) return null;

		Field field = fields[columnIndex - 1];
		// A missing Field for a non-null value is also reported as SQL NULL.
		if( field == null )
		{
			wasNullFlag = true;
			return null;
		}

		// Map the column's SQL type to the matching Java object
		switch( field.getSQLType() )
		{
			case Types.BIT:
				return getBitString(columnIndex);

			case Types.BOOLEAN:
				return getBoolean(columnIndex) ? Boolean.TRUE : Boolean.FALSE;

			case Types.TINYINT:
				return new Byte(getByte(columnIndex));

			case Types.SMALLINT:
				return new Short(getShort(columnIndex));

			case Types.INTEGER:
				return new Integer(getInt(columnIndex));

			case Types.BIGINT:
				return new Long(getLong(columnIndex));

			case Types.REAL:
				return new Float(getFloat(columnIndex));

			// The scale comes from the type modifier: -1 stays -1, otherwise the header size is
			// subtracted and only the low 16 bits are kept. For a modifier of 655366 and a header
			// size of 4, 655362 & 0xffff gives scale 2.
			case Types.NUMERIC:
				return getBigDecimal(columnIndex,
					field.getMod() == -1 ?
						-1 :
						((field.getMod() - connection.getVarhdrsz()) & 0xffff));

			case Types.DOUBLE:
				return new Double(getDouble(columnIndex));

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case KBTypeInfo.TSVECTOR:
			case KBTypeInfo.TSQUERY:
				return getString(columnIndex);

			case Types.DATE:
				return getDate(columnIndex);

			case Types.TIME:
				return getTime(columnIndex);

			case Types.TIMESTAMP:
				return getTimestamp(columnIndex);

			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
				return getBytes(columnIndex);

			case Types.ARRAY:
				return getArray(columnIndex);

			case Types.BLOB:
				return getBlob(columnIndex);

			case Types.CLOB:
				return getClob(columnIndex);

			default:
				// Types outside the switch are handled here. A trimmed type name starting with
				// upper-case INTERVAL, a null name, unknown in any case, a name starting with an
				// underscore, or refcursor all come back as plain strings. Any other name goes to
				// the connection's getObject together with the column's string value.
				String type = field.getPGType();
				if(type != null)
					if(type.trim().startsWith("INTERVAL"))
						return getString(columnIndex);
						
				// if we don't have an OID for the type,
				// we can't do any other conversion
				if( type == null || type.equalsIgnoreCase("unknown") || type.startsWith("_") || type.equalsIgnoreCase("refcursor"))
					return getString(columnIndex);

				return connection.getObject(field.getPGType(), getString(columnIndex));				
		}
	}


	/**
	 * Clears and drops both large-object fields only when the list exists and has entries; an
	 * empty list is left as it is. Any exception during clearing is swallowed, so cursor moves and
	 * close do not fail here.
	 */
	public void closeBlobAndClob(){
		try{
			if( largeObjectList != null && largeObjectList.size() > 0){
				largeObjectList.clear();
				largeObjectBit.clear();
				largeObjectList = null;
				largeObjectBit = null;
			}
		} catch (Exception e) {
		}
	}
	
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return super.getAsciiStream(columnIndex);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException{
		return super.getBinaryStream(columnIndex);
	}
	
	public InputStream getUnicodeStream(int columnIndex) throws SQLException{
		return super.getUnicodeStream(columnIndex);
	}
	
	public Reader getCharacterStream(final int columnIndex) throws SQLException{
		return super.getCharacterStream(columnIndex);
	}
	
	
	/**
	 * ResultSet 释放资源
	 */
	protected void releaseSource(){
		// Every cursor move, insertRow, updateRow and the close path for version 40100 and later
		// go through this hook, so an override changes what all of them release.
		closeBlobAndClob();
	};
	
	public boolean next() throws SQLException {
		// The release runs before the move, so the fields are emptied even when super.next finds
		// no further row or throws.
		releaseSource();
		return super.next();
	}
	
	public void close() throws SQLException {
		// The version decides the close path. At 40100 or higher the large-object fields are
		// released and then the parent closes; lower versions leave the whole close to closeSV3.
		int dbVersion = connection.getDatabaseVersion();
		if( dbVersion >= 40100 )
			closeSV4();
		else
			closeSV3();
	}
	
	private void closeSV4() throws SQLException {
		releaseSource();
		super.close();
	}
	
	public abstract void closeSV3() throws SQLException;

	public synchronized void updateRow() throws SQLException {
		// Unlike insertRow, the release comes after the parent call, so if super.updateRow throws,
		// the large-object fields are still held.
		super.updateRow();
		releaseSource();
	}
	
	public synchronized void insertRow() throws SQLException {
		// The fields are released first, so they are emptied even if the insert fails.
		releaseSource();
		super.insertRow();
	}
	
	public boolean first() throws SQLException {
		releaseSource();
		return super.first();
	}
	
	public void beforeFirst() throws SQLException {
		releaseSource();
		super.beforeFirst();
	}
	
	public boolean previous() throws SQLException {
		releaseSource();
		return super.previous();
	}
	
	public boolean last() throws SQLException {
		releaseSource();
		return super.last();
	}
	
	public void afterLast() throws SQLException {
		releaseSource();
		super.afterLast();
	}
	
	public boolean relative(int rows) throws SQLException {
		releaseSource();
		return super.relative(rows);
	}
	
	public boolean absolute(int index) throws SQLException {
		releaseSource();
		return super.absolute(index);
	}
	
	/**
	 * List side of the large-object state. closeBlobAndClob empties it and sets it to null, so
	 * readers must expect null after any cursor move.
	 */
	protected ArrayList largeObjectList = null;
	/**
	 * Bit set paired with largeObjectList; it is cleared and nulled only together with the list,
	 * and only when the list is non-empty.
	 */
	protected BitSet largeObjectBit = null;
}
