/*
 * Adds the JDBC 4 result-set calls on top of the JDBC 3 result set: SQLXML reads, stream and
 * reader updates, and stubs for national-character, row-id, typed-object and wrapper calls.
 * Implemented label-based methods resolve the label with findColumn and call the index-based form,
 * and long-length forms cast to int and call an int-length form. Every implemented update ends in
 * updateValue, given either the stream object itself or its content copied into a byte or char
 * array. getSQLXML and getObject read the current row through this_row and set the shared
 * wasNullFlag, so wasNull reflects the most recent of these reads.
 */
package com.mirozo.jdbc4;

import com.mirozo.Driver;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.jdbc3.AbstractJdbc3ResultSet;
import com.mirozo.util.KSQLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.Vector;

public abstract class AbstractJdbc4ResultSet extends AbstractJdbc3ResultSet {
	
	public AbstractJdbc4ResultSet(BaseStatement statement, Field[] fields, Vector tuples, String status, int updateCount, long insertOID, boolean binaryCursor) {
		super(statement, fields, tuples, status, updateCount, insertOID, binaryCursor);
	}

	/**
	 * Casts the inherited connection to AbstractJdbc4Connection, so a connection of any other type
	 * makes this throw ClassCastException.
	 */
	public int getHoldability() throws SQLException {
		return ((AbstractJdbc4Connection) connection).getHoldability();
	}

	/**
	 * Like every stub in this class, this throws KSQLException with the message key for
	 * unimplemented features and never reads the row.
	 */
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public String getNString(int columnIndex) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public String getNString(String columnLabel) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}
	
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		// Columns are 1-based, so column 1 is this_row[0]; the flag is set before returning so
		// wasNull answers for this call.
		wasNullFlag = (this_row[columnIndex - 1] == null);
		if (wasNullFlag) {
			return null;
		}
		// The returned object keeps this result set and the column index rather than a copy of the
		// value.
		return new Jdbc4SQLXML(this, columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return getSQLXML(findColumn(columnLabel));
	}

	public boolean isClosed() throws SQLException {
		return isClosed;
	}

	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		
		if (Driver.isDebug) {
			Driver.debug("in update updateAsciiStream " + fields[columnIndex - 1].getName() + " = " + x);
		}
		
		// read the whole stream into memory
		int ch;
		// The whole stream lands in one array, so memory use grows with the stream's length.
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		
		try {
		// The stream is read one byte at a time until -1. An IOException fails the update.
		while ((ch = x.read()) != -1) {
			bytestream.write(ch);
		}
	
		} catch (IOException e) {
			throw new KSQLException("kingbase.updateable.ioerror");
		}
		
		// An empty stream gives a zero-length array, which is still passed on as the new value.
		byte[] imgdata = bytestream.toByteArray();
		
		try {
			bytestream.close();
		} catch (IOException e) {
			// A failure to close the byte buffer is only printed; the update still goes ahead with
			// the collected bytes.
			e.printStackTrace();
		}
		
		// The ascii form is the only no-length update here that buffers its input; the binary,
		// blob, character and clob forms pass the stream itself.
		updateValue(columnIndex, imgdata);
	}

	public void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException {
		updateAsciiStream(findColumn(columnLabel), x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
	
		if (Driver.isDebug) {
			Driver.debug("in update updateAsciiStream " + fields[columnIndex - 1].getName() + " = " + x + " length= " + length);
		}
		
		// The int cast selects the int-length overload from the JDBC 3 class instead of calling
		// this method again.
		updateAsciiStream(columnIndex, x, (int) length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length)
			throws SQLException {
		updateAsciiStream(findColumn(columnLabel), x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		if (Driver.isDebug) {
			Driver.debug("is update updateBinaryStream" + fields[columnIndex - 1].getName() + " = " + x);
		}
		// The stream is handed over unread, so the caller must keep it open until updateValue is
		// done with it.
		updateValue(columnIndex, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x)
			throws SQLException {
		updateBinaryStream(findColumn(columnLabel), x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		if (Driver.isDebug) {
			Driver.debug("is update updateBinaryStream" + fields[columnIndex - 1].getName() + " = " + x + " length= " + length);
		}
		// Casting to int sends the call to the int-length updateBinaryStream inherited from the
		// JDBC 3 class.
		updateBinaryStream(columnIndex, x, (int) length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length)
			throws SQLException {
		updateBinaryStream(findColumn(columnLabel), x, length);
	}

	public void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
		if (Driver.isDebug) {
			Driver.debug("is update updateBlob" + fields[columnIndex - 1].getName() + " = " + inputStream);
		}
		updateValue(columnIndex, inputStream);
	}

	public void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
		updateBlob(findColumn(columnLabel), inputStream);
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
		if (Driver.isDebug) {
			Driver.debug("is update updateBlob" + fields[columnIndex - 1].getName() + " = " + inputStream + " length = " + length);
		}
		// The cast selects the synchronized int-length updateBlob below, which reads a fixed
		// number of bytes.
		updateBlob(columnIndex, inputStream, (int) length);
	}

	public void updateBlob(String columnLabel, InputStream inputStream, long length)
			throws SQLException {
		updateBlob(findColumn(columnLabel), inputStream, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		if (Driver.isDebug) {
			Driver.debug("is update updateCharacterStream" + fields[columnIndex - 1].getName() + " = " + x);
		}
		updateValue(columnIndex, x);
	}

	public void updateCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		updateCharacterStream(findColumn(columnLabel), reader);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		if (Driver.isDebug) {
			Driver.debug("is update updateCharacterStream" + fields[columnIndex - 1].getName() + " = " + x + " length = " + length);
		}
		// The int cast dispatches to the inherited int-length updateCharacterStream rather than
		// back into this method.
		updateCharacterStream(columnIndex, x, (int) length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		updateCharacterStream(findColumn(columnLabel), reader, length);
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		if (Driver.isDebug) {
			Driver.debug("is update updateClob" + fields[columnIndex - 1].getName() + " = " + reader);
		}
		// The Reader goes to updateValue as is, without reading characters here.
		updateValue(columnIndex, reader);
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		updateClob(findColumn(columnLabel), reader);
	}

	public void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		if (Driver.isDebug) {
			Driver.debug("is update updateClob" + fields[columnIndex - 1].getName() + " = " + reader + " length = " + length);
		}
		// The cast selects the int-length updateClob below, which copies up to length chars into
		// an array.
		updateClob(columnIndex, reader, (int) length);
	}

	public void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		updateClob(findColumn(columnLabel), reader, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateNCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateNClob(String columnLabel, Reader reader)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateNClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateNString(int columnIndex, String nString)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateNString(String columnLabel, String nString)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
		if (Driver.isDebug) {
			Driver.debug("in update SQLXML " + fields[columnIndex - 1].getName() + " = " + xmlObject);
		}
		// The SQLXML object is stored as the new value unchanged; no content is pulled from it
		// here.
		updateValue (columnIndex, xmlObject);
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException {
		updateSQLXML(findColumn(columnLabel), xmlObject);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}
	
	/**
	 * Synchronized, so two threads cannot interleave their reads and updates of the row on this
	 * result set.
	 */
	public synchronized void updateBlob(int columnIndex, InputStream x, int length) throws SQLException {
		int len = length;
		// The buffer always has exactly length bytes; reads go on until it is full or the
		// stream ends.
		byte[] theData = new byte[len];
		try {
			int n = 0, r;
			// The loop also stops on a read that returns 0; e.g. length 5 with a stream holding 3
			// bytes gives 3 read bytes followed by 2 zero bytes.
			while (n < len && (r = x.read (theData, n, len - n)) > 0)
				n += r;
		} catch (IOException ie) {
			// Read failures become an SQLException here.
			throw new KSQLException("kingbase.updateable.ioerror");
		}
		// The full array of length bytes is stored, whatever count was actually read.
		updateValue (columnIndex, theData);
	}
	
	public synchronized void updateClob(int columnIndex, Reader x, int length) throws SQLException {
		int len = length;
		char[] theData = new char[len];
		try {	
			int n = 0, r;
			while (n < len && (r = x.read (theData, n, len - n)) > 0)
				n += r;
		} catch (IOException ie) {
			throw new KSQLException("kingbase.updateable.ioerror");
		}
		// The char array itself, not a String, is passed to updateValue.
		updateValue (columnIndex, theData);
	}
	
	public Object getObject(int columnIndex) throws SQLException
    {
        // A null value is checked before the field, so a null column never reaches the type
        // switch.
        wasNullFlag = (this_row [columnIndex - 1] == null);
        if (wasNullFlag)
            return null;

        Field field = fields [columnIndex - 1];
        if (field == null)
        {
            // A missing field description is reported as SQL NULL through wasNullFlag.
            wasNullFlag = true;
            return null;
        }
        switch (field.getSQLType())
        {
        // Only SQLXML columns are handled here, and all other types go to the JDBC 3 getObject.
        case Types.SQLXML:
            return getSQLXML(columnIndex);

        default:
            return super.getObject(columnIndex);
        }
    }

	/**
	 * Typed getObject is unsupported; both overloads throw instead of converting.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public <T> T getObject(String columnLabel, Class<T> type)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}
}
