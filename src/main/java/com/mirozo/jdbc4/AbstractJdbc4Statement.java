/*
 * Binds JDBC 4 stream, LOB and SQLXML parameters for a statement, and throws
 * "kingbase.unimplemented" for most N-type, RowId, pooling and wrapper calls. For a parameter
 * declared CLOB or BLOB, a stream is copied into a new server large object, and the parameter is
 * then bound to that large object's Oid. For any other parameter, the stream is read fully into
 * memory and bound as a plain value. The large-object paths run inside a transaction: they open
 * one with "begin" when none is active. Each stored Oid is also recorded in
 * UpdatedOrInsertedLargeObjOID. Name-based overloads resolve the name with nameToIndex and
 * delegate to the index-based overloads.
 */
package com.mirozo.jdbc4;

import com.mirozo.Driver;
import com.mirozo.jdbc2.Parameter;
import com.mirozo.jdbc3.AbstractJdbc3Statement;
import com.mirozo.largeobject.BlobOutputStream;
import com.mirozo.largeobject.CharLargeObject;
import com.mirozo.largeobject.ClobOutputStream;
import com.mirozo.largeobject.ClobWriter;
import com.mirozo.largeobject.LargeObject;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;

public abstract class AbstractJdbc4Statement extends AbstractJdbc3Statement {
    /**
     * SQLXML values are caught here, before the superclass handles them, so they go through the
     * XML serialization paths below rather than generic object binding.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        // The value is cast to the driver's Jdbc4SQLXML type. setSQLXML casts it again and reads
        // that class's internal state to choose between character and binary serialization.
        if (x instanceof SQLXML) {
            setSQLXML(parameterIndex, (Jdbc4SQLXML) x);
            return;
        }
        super.setObject(parameterIndex, x);
    }

    /**
     * <p>
     * Constructor for driver extension.
     * </p>
     * 
     * @param c
     *            the connection creating the statement.
     */
    public AbstractJdbc4Statement(AbstractJdbc4Connection c) {
        super(c);
    }

    /**
     * <p>
     * Constructor used by driver.
     * </p>
     * 
     * @param connection
     *            the connection creating the statement.
     * @param sql
     *            the SQL to be executed.
     * @throws SQLException
     *             if a database access error occurs.
     */
    public AbstractJdbc4Statement(AbstractJdbc4Connection connection, String sql) throws SQLException {
        super(connection, sql);
    }

    /**
     * Reads the whole stream. The large-object branch is taken only when the parameter slot
     * already exists and is typed CLOB or BLOB; otherwise the bytes are decoded as ASCII text.
     */
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        // A null stream binds SQL NULL typed as Types.OTHER. No large object is created.
        if (x == null) {
            setNull(parameterIndex, Types.OTHER);
            return;
        }
        // parameterIndex is 1-based, so slot parameterIndex - 1 is checked. A null parameters
        // array or an unset slot falls through to the text branch.
        if ((parameters != null) && (parameters[parameterIndex - 1] != null) && ((parameters[parameterIndex - 1].parSQLType == Types.CLOB) || (parameters[parameterIndex - 1].parSQLType == Types.BLOB))) {
            // Unlike the other stream setters, this one keys off autocommit rather than
            // getIsBegin. The explicit begin and end bracket the large-object writes in one
            // transaction.
            if (connection.getAutoCommit()) {
                connection.execSQL("begin/*setAsciiStream(int parameterIndex, InputStream x)*/");
            }

            try {
                LargeObjectManager lom = connection.getLargeObjectAPI();
                // create_clob is used even when the parameter is typed BLOB, so ASCII input always
                // lands in a character large object.
                Oid oid = lom.create_clob();
                CharLargeObject lob = lom.openCharLargeObject(oid, false);
                OutputStream os = new ClobOutputStream(lob, connection, oid);
                byte[] buf = new byte[8192];
                int len = -1;
                // The copy uses 8192-byte chunks until the stream reports -1. An empty stream
                // still yields an empty large object whose Oid is bound.
                while ((len = x.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.flush();
                os.close();
                buf = null;
                // The parameter is bound to the Oid rather than the data.
                // UpdatedOrInsertedLargeObjOID keeps the last large object this statement wrote.
                setOid(parameterIndex, oid);
                UpdatedOrInsertedLargeObjOID = oid;
                if (connection.getAutoCommit()) {
                    connection.execSQL("end;/*setAsciiStream(int parameterIndex, InputStream x)*/");
                }
            } catch (Exception se) {
                // Under autocommit the begin opened above is rolled back; otherwise the caller's
                // transaction is left to the caller.
                if (connection.getAutoCommit()) {
                    connection.execSQL("rollback;/*setAsciiStream(int parameterIndex, InputStream x)*/");
                }
                // Any failure, including a SQLException from the driver, is rethrown as a plain
                // SQLException carrying only the message. The original cause is dropped.
                throw new SQLException(se.getMessage());
            }
        } else {
            try {
                // The bytes are decoded with the ASCII charset and appended until end of stream.
                // The result is bound as a string with the type name "text".
                InputStreamReader inStream = new InputStreamReader(x, "ASCII");
                // The stream is read to its end.
                StringBuffer buf = new StringBuffer();
                char[] chars = new char[1024];
                int charsRead;
                while ((charsRead = inStream.read(chars, 0, chars.length)) != -1)
                    buf.append(chars, 0, charsRead);
                setString(parameterIndex, buf.toString(), "text");
            } catch (UnsupportedEncodingException e) {
                // Both decoding and read failures surface as the same "kingbase.unusual" error.
                throw new KSQLException("kingbase.unusual");
            } catch (IOException e) {
                throw new KSQLException("kingbase.unusual");
            }
        }
    }

    /**
     * The long length is narrowed to int before delegating. Lengths above Integer.MAX_VALUE wrap,
     * for example 2^32 + 5 becomes 5.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        setAsciiStream(parameterIndex, x, (int) length);
    }

    /**
     * Uses the same CLOB/BLOB routing as setAsciiStream. Here the large object is binary, created
     * with create, and non-LOB input is bound as a byte array.
     */
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        if (x == null) {
            setNull(parameterIndex, Types.OTHER);
            return;
        }
        if ((parameters != null) && (parameters[parameterIndex - 1] != null) && ((parameters[parameterIndex - 1].parSQLType == Types.CLOB) || (parameters[parameterIndex - 1].parSQLType == Types.BLOB))) {
            // A begin is issued only when no transaction is active. setBeginByLob marks that
            // large-object handling opened it. The transaction is not ended in this method.
            if (!connection.getIsBegin()) {
                connection.execSQL("begin/*setBinaryStream(int parameterIndex, InputStream x)*/");
                connection.setBeginByLob(true);
            }
            LargeObjectManager lom = connection.getLargeObjectAPI();
            // A BLOB-style object is created even for a CLOB-typed parameter.
            Oid oid = lom.create();
            LargeObject lob = lom.openLargeObject(oid, false);
            try {
                OutputStream los = new BlobOutputStream(lob, connection, oid);
                byte[] buf = new byte[8192];
                int len = -1;
                while ((len = x.read(buf)) != -1) {
                    los.write(buf, 0, len);
                }
                los.flush();
                los.close();
                buf = null;
                // The Oid is bound only after the whole stream was written, flushed and closed, so
                // a mid-stream failure leaves the parameter unbound.
                setOid(parameterIndex, oid);
                UpdatedOrInsertedLargeObjOID = oid;
            } catch (IOException se) {
                throw new KSQLException("kingbase.unusual");
            }
        } else {
            try {
                // Bytes accumulate by reallocating the array on every read. For example, reads of
                // 1024 and then 300 bytes give a 1024-byte array, then a 1324-byte copy.
                byte[] result = null;
                byte[] buf = new byte[1024];
                int realLength = -1;
                while ((realLength = x.read(buf, 0, buf.length)) != -1) {
                    byte[] bufTemp = null;
                    if (result != null) {
                        bufTemp = new byte[result.length];
                        System.arraycopy(result, 0, bufTemp, 0, result.length);
                        result = new byte[bufTemp.length + realLength];
                        System.arraycopy(bufTemp, 0, result, 0, bufTemp.length);
                        System.arraycopy(buf, 0, result, bufTemp.length, realLength);
                    } else {
                        result = new byte[realLength];
                        System.arraycopy(buf, 0, result, 0, realLength);
                    }
                }
                // An empty stream leaves result null, so setObject receives null rather than an
                // empty array.
                setObject(parameterIndex, result);
            } catch (IOException e) {
                throw new KSQLException("kingbase.unusual");
            }
        }
    }

    /**
     * Narrows the length to int and delegates to the int-length overload, with the same wrapping
     * as setAsciiStream.
     */
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        setBinaryStream(parameterIndex, x, (int) length);
    }

    /**
     * Always stores the stream as a binary large object, whatever the parameter's declared type.
     * There is no null check, so inputStream must be non-null.
     */
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        if (!connection.getIsBegin()) {
            connection.execSQL("begin;/*setBlob(int parameterIndex, InputStream inputStream)*/");
            connection.setBeginByLob(true);
        }
        LargeObjectManager lom = connection.getLargeObjectAPI();
        Oid oid = lom.create();
        LargeObject lob = lom.openLargeObject(oid, false);
        try {
            OutputStream los = new BlobOutputStream(lob, connection, oid);
            byte[] buf = new byte[8192];
            int len = -1;
            while ((len = inputStream.read(buf)) != -1) {
                los.write(buf, 0, len);
            }
            los.flush();
            buf = null;
            los.close();
            // The caller's stream is closed here after a successful copy.
            inputStream.close();
        } catch (IOException se) {
            // On a write failure the large object is closed before the error is raised. The
            // created Oid is not bound.
            lob.close();
            throw new KSQLException("kingbase.unusual");
        }
        // Binding happens outside the try, so it runs only when the copy fully succeeded.
        setOid(parameterIndex, oid);
        UpdatedOrInsertedLargeObjOID = oid;
    }

    /**
     * Writes at most length bytes. With length 0 or less, one read still consumes a chunk from the
     * stream, the loop exits, and an empty large object is bound.
     */
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        if (!connection.getIsBegin()) {
            connection.execSQL("begin;/*setBlob(int parameterIndex, InputStream inputStream, long length)*/");
            connection.setBeginByLob(true);
        }
        LargeObjectManager lom = connection.getLargeObjectAPI();
        Oid oid = lom.create();
        LargeObject lob = lom.openLargeObject(oid, false);
        try {
            int p, c, remaining;
            OutputStream los = new BlobOutputStream(lob, connection, oid);
            p = 0;
            c = -1;
            byte[] data = new byte[8192];
            // Worked example: length 10000 with 8192-byte reads writes 8192, then remaining is 1808 and
            // only 1808 bytes of the second read are written before breaking.
            while (((c = inputStream.read(data)) != -1) && (p < length)) {
                // The (int) cast means lengths above Integer.MAX_VALUE wrap before the remaining
                // count is computed.
                remaining = (int) length - p;
                if (remaining <= c) {
                    los.write(data, 0, remaining);
                    break;
                } else {
                    los.write(data, 0, c);
                    p += c;
                }
            }
            los.flush();
            los.close();
            inputStream.close();
        } catch (IOException se) {
            lob.close();
            throw new KSQLException("kingbase.unusual");
        }
        setOid(parameterIndex, oid);
        UpdatedOrInsertedLargeObjOID = oid;
    }

    /**
     * Character counterpart of setBinaryStream. CLOB/BLOB-typed parameters get a character large
     * object written through ClobWriter; other parameters are buffered into a char array.
     */
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        if (reader == null) {
            setNull(parameterIndex, Types.OTHER);
            return;
        }
        if ((parameters != null) && (parameters[parameterIndex - 1] != null) && ((parameters[parameterIndex - 1].parSQLType == Types.CLOB) || (parameters[parameterIndex - 1].parSQLType == Types.BLOB))) {
            if (!connection.getIsBegin()) {
                connection.execSQL("begin/*setCharacterStream(int parameterIndex, Reader reader)*/");
                connection.setBeginByLob(true);
            }
            LargeObjectManager lom = connection.getLargeObjectAPI();
            Oid oid = lom.create_clob();
            CharLargeObject lob = lom.openCharLargeObject(oid, false);
            try {
                // Characters are encoded with the connection's current encoding name when written
                // into the large object.
                ClobWriter writer = new ClobWriter(lob, connection.getEncoding().name(), connection, oid);
                char[] data = new char[8192];
                int i;
                while ((i = reader.read(data)) != -1) {
                    writer.write(data, 0, i);
                }
                writer.flush();
                writer.close();
                data = null;
                UpdatedOrInsertedLargeObjOID = oid;
                setOid(parameterIndex, oid);
            } catch (Exception se) {
                throw new SQLException(se.getMessage());
            }
        } else {
            try {
                // Same grow-and-copy accumulation as the byte case. An empty reader leaves result
                // null, and null is passed to setObject.
                char[] result = null;
                char[] buf = new char[1024];
                int realLength = -1;
                while ((realLength = reader.read(buf, 0, buf.length)) != -1) {
                    char[] bufTemp = null;
                    if (result != null) {
                        bufTemp = new char[result.length];
                        System.arraycopy(result, 0, bufTemp, 0, result.length);
                        result = new char[bufTemp.length + realLength];
                        System.arraycopy(bufTemp, 0, result, 0, bufTemp.length);
                        System.arraycopy(buf, 0, result, bufTemp.length, realLength);
                    } else {
                        result = new char[realLength];
                        System.arraycopy(buf, 0, result, 0, realLength);
                    }
                }
                // A char array, not a String, is handed to setObject. The superclass's handling of
                // char[] therefore decides the bound type.
                setObject(parameterIndex, result);
            } catch (IOException e) {
                throw new KSQLException("kingbase.unusual");
            }
        }
    }

    /**
     * Narrows the length to int and delegates to the int-length overload.
     */
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        setCharacterStream(parameterIndex, reader, (int) length);
    }

    /**
     * Always creates a character large object, regardless of the parameter's declared type. The
     * copy uses 4096-char chunks and closes the reader on success.
     */
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        // Servers reporting a database version below 40100 get a not-implemented error before any
        // transaction or large object is touched.
        if (connection.getDatabaseVersion() < 40100) {
            throw Driver.notImplemented();
        }
        if (!connection.getIsBegin()) {
            connection.execSQL("begin/*setClob(int parameterIndex, Reader reader)*/");
            connection.setBeginByLob(true);
        }
        LargeObjectManager lom = connection.getLargeObjectAPI();
        Oid oid = lom.create_clob();
        CharLargeObject lob = lom.openCharLargeObject(oid, false);
        try {
            // Uses the same connection-encoding ClobWriter as setCharacterStream. An IOException
            // leaves the created large object unbound and unclosed here.
            ClobWriter los = new ClobWriter(lob, connection.getEncoding().name(), connection, oid);
            int len = -1;
            char[] data = new char[4096];
            while ((len = reader.read(data)) != -1) {
                los.write(data, 0, len);
            }
            los.flush();
            los.close();
            reader.close();
        } catch (IOException se) {
            throw new KSQLException("kingbase.unusual");
        }
        setOid(parameterIndex, oid);
        UpdatedOrInsertedLargeObjOID = oid;
    }

    /**
     * Length-bounded form of setClob(int, Reader). length counts characters, not bytes.
     */
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        if (connection.getDatabaseVersion() < 40100) {
            throw Driver.notImplemented();
        }
        if (!connection.getIsBegin()) {
            connection.execSQL("begin/*setClob(int parameterIndex, Reader reader, long length)*/");
            connection.setBeginByLob(true);
        }
        LargeObjectManager lom = connection.getLargeObjectAPI();
        Oid oid = lom.create_clob();
        CharLargeObject lob = lom.openCharLargeObject(oid, false);
        try {
            ClobWriter los = new ClobWriter(lob, connection.getEncoding().name(), connection, oid);
            int i, p, remaining;
            p = 0;
            i = -1;
            char[] data = new char[8192];
            // Same truncation rule as the byte-limited setBlob. For example, length 9000 writes
            // 8192 chars, then 808 of the next read, then stops.
            while (((i = reader.read(data)) != -1) && (p < length)) {
                remaining = (int) length - p;
                if (remaining <= i) {
                    los.write(data, 0, remaining);
                    break;
                } else {
                    los.write(data, 0, i);
                    p += i;
                }
            }

            los.flush();
            los.close();
            reader.close();
        } catch (IOException se) {
            throw new KSQLException("kingbase.unusual");
        }
        setOid(parameterIndex, oid);
        UpdatedOrInsertedLargeObjOID = oid;
    }

    /**
     * Every N-type setter and RowId setter throws "kingbase.unimplemented" regardless of its
     * arguments.
     */
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    /**
     * A null value binds SQL NULL typed as Types.SQLXML. Otherwise the value must be a
     * Jdbc4SQLXML.
     */
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        if (xmlObject == null) {
            setNull(parameterIndex, Types.SQLXML);
        } else {
            Jdbc4SQLXML sqlxml = (Jdbc4SQLXML) xmlObject;
            // Content held as a string, a writer or a DOM result is sent as characters. Otherwise
            // it is sent as bytes. Either route then follows the CLOB/BLOB routing of the stream
            // setters.
            if ((sqlxml.getString() != null) || (sqlxml.getStringWriter() != null) || (sqlxml.getDomResult() != null)) {
                setCharacterStream(parameterIndex, sqlxml.serializeAsCharacterStream());
            } else {
                setBinaryStream(parameterIndex, sqlxml.serializeAsBinaryStream());
            }
        }
    }

    /**
     * Reports the isClosed flag held by the superclass; this call never throws.
     */
    public boolean isClosed() throws SQLException {
        return isClosed;
    }

    /**
     * Pooling hints and the wrapper methods below throw unconditionally.
     */
    public boolean isPoolable() throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setPoolable(boolean poolable) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");

    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public Object unwrap(Class iface) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    /**
     * Validates the index through checkIndex, then reads the column from result, the row returned
     * by the call.
     */
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        int columnIndex = checkIndex(parameterIndex);
        return result.getCharacterStream(columnIndex);
    }

    /**
     * The name is mapped to an index and routed through the int overload, so checkIndex still
     * applies.
     */
    public Reader getCharacterStream(String parameterName) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        return getCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public NClob getNClob(String parameterName) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public String getNString(int parameterIndex) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public String getNString(String parameterName) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public RowId getRowId(String parameterName) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    /**
     * Same index-check-then-read pattern as getCharacterStream, returning result's SQLXML for the
     * column.
     */
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        int columnIndex = checkIndex(parameterIndex);
        return result.getSQLXML(columnIndex);
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        return getSQLXML(columnIndex);
    }

    /**
     * Name-based setters resolve the name once with nameToIndex and delegate. The long-length
     * forms are narrowed to int first.
     */
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        setAsciiStream(nameToIndex(parameterName), x);
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        setAsciiStream(nameToIndex(parameterName), x, (int) length);
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        setBinaryStream(columnIndex, x);
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        setBinaryStream(nameToIndex(parameterName), x, (int) length);
    }

    /**
     * Delegates to the index-based setBlob taking a Blob, which this class does not override.
     */
    public void setBlob(String parameterName, Blob x) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        setBlob(columnIndex, x);
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        setBlob(columnIndex, inputStream);
    }

    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        setBlob(columnIndex, inputStream, length);
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        setCharacterStream(columnIndex, reader);
    }

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        setCharacterStream(columnIndex, reader, (int) length);
    }

    /**
     * Delegates to the synchronized setClob(int, Clob) override below.
     */
    public void setClob(String parameterName, Clob x) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        setClob(columnIndex, x);
    }

    public void setClob(String parameterName, Reader reader) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        setClob(columnIndex, reader);
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        setClob(columnIndex, reader, (int) length);
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setNClob(String parameterName, NClob value) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setNString(String parameterName, String value) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        int columnIndex = nameToIndex(parameterName);
        setSQLXML(columnIndex, xmlObject);
    }

    /**{@inheritDoc}.*/
    @Override
    public synchronized void setClob(int i, Clob x) throws SQLException {
        // This parameter list comes from getParameter() and shadows the parameters field used by
        // the stream setters.
        Parameter[] parameters = getParameter();
        // A parameter whose server type is XML receives the Clob's characters through
        // setCharacterStream. It is therefore never bound as a Clob.
        if (parameters[i - 1].parKDBType == KBTypeInfo.KDB_XML) {
            Reader reader = x.getCharacterStream();
            this.setCharacterStream(i, reader);
            return;
        }
        // All other parameter types fall back to the superclass's Clob binding.
        super.setClob(i, x);
    }

    /**
     * Close-on-completion is not supported; both calls throw.
     */
    public void closeOnCompletion() throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public boolean isCloseOnCompletion() throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }
    
    /**
     * Type-directed getObject is not supported for either index or name; both throw
     * "kingbase.unimplemented".
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }
}
