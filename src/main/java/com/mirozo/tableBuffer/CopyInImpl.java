/*
 * Buffers rows for a bulk copy into one table and hands them in batches to a CopyInstruction built
 * around this instance. Callers set the table name and schema first, then for each row call
 * moveToInsertRow, setObject for each column and insertRow. The row array is sent through CopyData
 * when it fills or on commit, and finished with CopyDone or abandoned with CopyFail. setObject
 * turns values into the text the copy stream carries, and Blob or Clob values are first written to
 * new large objects so that only their Oid is buffered.
 */
package com.mirozo.tableBuffer;

import com.mirozo.core.BaseConnection;
import com.mirozo.jdbc2.AbstractJdbc2Blob;
import com.mirozo.jdbc2.AbstractJdbc2Clob;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.largeobject.BlobOutputStream;
import com.mirozo.largeobject.CharLargeObject;
import com.mirozo.largeobject.ClobWriter;
import com.mirozo.largeobject.LargeObject;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KBbytea;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Only the calls to copyOperate reach the server; everything else here changes in-memory buffer
 * state, and currentRow decides which row slot setObject writes to.
 */
public class CopyInImpl implements CopyIn {

    /**
     * 当前操作表的表名
     */
    private String strTableName = null;

    /**
     * 当前操作表的模式
     */
    private String strSchemaPattern = null;

    /**
     * copy命令中使用的分隔符，默认的分隔符为'\t'
     */
    private char delimiter = '\t';

    /**
     * 当前缓存区的大小，默认为1000行
     */
    private int bufferSize = 1000;

    private String nullIdentifier = "";


    /**
     * 缓存区数组
     */
    private RowData[] rows = null;

    /**
     * 与数据库交互的对象
     */
    private com.mirozo.tableBuffer.CopyInstruction copyOperate = null;

    /**
     * 当前的buffer是否处在新增数据的状态
     */
    private boolean isNewTuples = false;

    /**
     * 缓存区中当前的操作记录的索引值
     */
    private int currentRow = -1;

    /**
     * 与实际数据源进行交互的连接对象
     */
    private Connection connection = null;

    /**
     * 表示当前拷贝的数据中是否有大对象
     */
    private boolean isHaveLargeObject = false;

    /**
     * 特殊的字符列表，这些特殊的字符可能会影响到copy命令的后台处理
     */
    private static Vector especialChar = new Vector();

    static {
        especialChar.add(new String(new char[]{}));
        especialChar.add(new String(new char[]{}));
        especialChar.add(new String(new char[]{}));
        especialChar.add(new String(new char[]{}));
        especialChar.add(new String(new char[]{}));
        especialChar.add(new String(new char[]{}));
    }

    /**
     * The connection must be open when constructed, and the row array gets the default size of
     * 1000 before the copy instruction is created with this instance.
     */
    public CopyInImpl(Connection con) throws SQLException {
        if (con == null || con.isClosed()) {
            throw new KBCopyException("The Connection is invalid");
        }
        connection = con;
        rows = new RowData[bufferSize];
        copyOperate = new com.mirozo.tableBuffer.CopyInstruction(this);
    }

    /**
     * 获取当前缓存中的集合
     *
     * @return 如果有当前数据，则返回数据集合，否则返回null
     */
    public RowData[] getRowDatas() {
        // A currentRow of -1 means no row has been started since construction or the last reset,
        // so callers get null rather than an array of stale or empty slots.
        if (currentRow >= 0) {
            return rows;
        } else {
            return null;
        }
    }

    /**
     * 获取当前插入数据时缓存区的索引下标
     */
    public int getCurrentRowIndex() {
        return this.currentRow;
    }

    /**
     * 重置缓存区
     */
    private void reset() {
        // RowData objects are kept and only reset, so moveToInsertRow can reuse them on the next
        // batch instead of allocating new ones.
        if (this.rows != null && this.rows.length > 0) {
            for (int i = 0; i < this.rows.length; i++) {
                if (this.rows[i] != null) {
                    this.rows[i].reset();
                }
            }
        }
        isHaveLargeObject = false;
        currentRow = -1;
    }

    /**
     * 清除缓存区
     */
    public void clear() {
        // Unlike reset, this drops every RowData reference, and it leaves currentRow and
        // isHaveLargeObject as they were.
        if (rows != null && rows.length > 0) {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != null) {
                    this.rows[i].clear();
                    rows[i] = null;
                }
            }
        }
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        // Blank names count as missing, so a name of spaces fails here the same way as null.
        if (strTableName == null || strSchemaPattern == null
            || strTableName.trim().equals("") || strSchemaPattern.trim().equals("")) {
            throw new KBCopyException("Before invoke this function,you must invoke the function setTableName and setSchemaPattern");
        }

        // When the buffer is full the current batch is sent before the new row is placed; with
        // bufferSize 1000 the 1001st call commits rows 0 to 999, and reset sets currentRow to -1,
        // so it is then set to 0 and slot 0 is reused.
        currentRow = currentRow + 1;
        // 缓存区已满时先提交
        if (currentRow >= bufferSize) {
            commit();
            currentRow = 0;
        }

        // Opens the window in which setObject is allowed; insertRow closes it again.
        isNewTuples = true;
        if (rows[currentRow] == null) {
            rows[currentRow] = new RowData();
        }
    }

    @Override
    public void insertRow() {
        // The row was already written into the buffer by setObject, so finishing it only blocks
        // further setObject calls until the next moveToInsertRow.
        isNewTuples = false;
    }

    @Override
    public void cancelCopy(String errorMessage) throws SQLException {
        copyOperate.CopyFail(errorMessage);
    }

    @Override
    public void commit() throws SQLException {
        // The buffer is reset whether or not the send succeeds, so a failed batch is dropped, not
        // retried, and the exception still reaches the caller.
        try {
            copyOperate.CopyData(false);
        } catch (SQLException e) {
            reset();
            throw e;
        }
        reset();
    }

    @Override
    public void copyComplete() throws SQLException {
        // As in commit, reset runs on both success and failure, so the next batch starts with an
        // empty buffer.
        try {
            copyOperate.CopyDone();
        } catch (SQLException e) {
            reset();
            throw e;
        }
        reset();
    }


    @Override
    public void setTableName(String tableName) {
        strTableName = tableName;
        // Restarting the index does not send or reset rows already in the buffer; the next
        // moveToInsertRow starts again at slot 0.
        currentRow = -1;
    }

    @Override
    public void setSchemaPattern(String schemaPattern) {
        strSchemaPattern = schemaPattern;
        currentRow = -1;
    }

    @Override
    public String getTableName() {
        return strTableName;
    }

    @Override
    public String getSchemaPattern() {
        return strSchemaPattern;
    }

    @Override
    public void setBufferSize(int size) throws SQLException {
        // Zero leaves the current size in place, while a negative size is rejected before anything
        // is committed.
        if (size == 0) {
            return;
        } else if (size < 0) {
            throw new KBCopyException("Invalid Buffer Size : " + size);
        }

        // the buffered rows, a row under way with them, are sent before the buffer is replaced
        commit();
        isNewTuples = false;
        clear();
        // The old array is cleared and replaced, so no RowData is carried over to the new size.
        bufferSize = size;
        rows = new RowData[bufferSize];
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public void setDelimiter(char delimi) {
        delimiter = delimi;
    }

    @Override
    public char getDelimiter() {
        return delimiter;
    }

    @Override
    public void setNullIdentifier(String nullIden) {
        nullIdentifier = nullIden;
    }

    @Override
    public String getNullIdentifier() {
        return nullIdentifier;
    }

    @Override
    public void setObject(String columnName, Object obj,
                          int sqlType) throws SQLException {
        // Values can only be written to a row opened by moveToInsertRow and not yet closed by
        // insertRow.
        if (!isNewTuples) {
            throw new KBCopyException("Before invoke this function,you must invoke the function moveToInsertRow");
        }

        switch (sqlType) {
            case Types.BIT:
                if (obj == null) {
                    rows[currentRow].setColumnValue(columnName, obj);
                } else {
                    byte[] val = null;
                    // A byte array, String or single Byte is turned into a binary string form;
                    // String bytes come from the platform default charset, and any other non-null
                    // type is stored unchanged.
                    if (obj instanceof byte[]) {
                        val = (byte[]) obj;
                        obj = KBbytea.toSYSBinaryString(val, sqlType, -1, false);
                        rows[currentRow]
                            .setColumnValue(columnName, obj);
                    } else if (obj instanceof String) {
                        val = ((String) obj).getBytes();
                        obj = KBbytea.toSYSBinaryString(val, sqlType, -1, false);
                        rows[currentRow]
                            .setColumnValue(columnName, obj);
                    } else if (obj instanceof Byte) {
                        val = new byte[]{(Byte) obj};
                        obj = KBbytea.toSYSBinaryString(val, sqlType, -1, false);
                        rows[currentRow]
                            .setColumnValue(columnName, obj);
                    } else {
                        rows[currentRow]
                            .setColumnValue(columnName, obj);
                    }
                }

                break;

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                // Any non-null value of another type than byte[] fails this cast; a null or
                // zero-length array is buffered as null.
                byte[] bytea = (byte[]) obj;
                if (bytea == null || bytea.length <= 0) {
                    obj = null;
                } else {
                    obj = KBbytea.toSYSString(bytea, ((BaseConnection) connection), Types.BINARY, true);
                    // Strips the literal prefix and suffix of the second type info entry from both
                    // ends of the converted string, keeping only the encoded body.
                    obj = ((String) obj).substring(
                        KBTypeInfo.getAllTypeInfo()[1].getLiteralPrefix().length(),
                        ((String) obj).length() - KBTypeInfo.getAllTypeInfo()[1].getLiteralSuffix().length());
                    if (((AbstractJdbc2Connection) connection).getDatabaseVersion() <= 40101) {
                        obj = obj + "";
                    }
                }
                rows[currentRow]
                    .setColumnValue(columnName, obj);
                break;

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                if (obj != null) {
                    String strValue = obj.toString();
                    // Backslashes are doubled before the delimiter is escaped, so the backslashes
                    // added for delimiters are not doubled again; for example a\b becomes a\\b.
                    if (strValue.indexOf("\\") > -1) {
                        strValue = strValue.replaceAll("\\\\", "\\\\\\\\");
                    }

                    for (int i = 0; i < especialChar.size(); i++) {
                        if (strValue.indexOf(especialChar.get(i).toString()) > -1) {
                            if (especialChar.get(i).toString()
                                .equals(new String(new char[]{}))) {
                                strValue = strValue.replaceAll(
                                    especialChar.get(i).toString(), "");
                            } else if (especialChar.get(i)
                                .equals(new String(new char[]{}))) {
                                strValue = strValue.replaceAll(
                                    especialChar.get(i).toString(), "");
                            } else if (especialChar.get(i)
                                .equals(new String(new char[]{}))) {
                                strValue = strValue.replaceAll(
                                    especialChar.get(i).toString(), "");
                            } else if (especialChar.get(i).equals(new String(new char[]{}))) {
                                strValue = strValue.replaceAll(
                                    especialChar.get(i).toString(), "");
                            } else if (especialChar.get(i)
                                .equals(new String(new char[]{}))) {
                                strValue = strValue.replaceAll(
                                    especialChar.get(i).toString(), "");
                            } else if (especialChar.get(i).equals(new String(new char[]{}))) {
                                strValue = strValue.replaceAll(
                                    especialChar.get(i).toString(), "");
                            }

                        }
                    }

                    // Delimiter escaping is skipped when the delimiter, as a one-character string,
                    // is in the special-character list.
                    if (!especialChar.contains(
                        new String(new char[]{getDelimiter()}))) {
                        // With the default tab delimiter, x followed by a tab and y becomes x, a
                        // backslash, the tab and y, so the tab is read as data rather than as a
                        // column break.
                        if (strValue.indexOf(
                            new String(new char[]{getDelimiter()})) > -1) {
                            // 分隔符按字面量转义，不作为正则表达式处理
                            strValue = strValue.replace(
                                new String(new char[]{getDelimiter()}),
                                "\\"
                                    + new String(new char[]{getDelimiter()}));
                        }
                    }

                    obj = strValue;
                }

                rows[currentRow].setColumnValue(columnName, obj);
                break;
            case Types.BOOLEAN:
                if (obj != null) {
                    if ((Boolean) obj) {
                        obj = "";
                    } else {
                        obj = "";
                    }
                }
                rows[currentRow].setColumnValue(columnName, obj);
                break;
            case Types.BLOB:
                // The Blob content is copied into a new large object and only its Oid is buffered,
                // which also marks the batch as holding a large object.
                if (obj != null) {
                    obj = createBlob((Blob) obj);
                    rows[currentRow]
                        .setColumnValue(columnName, obj);
                } else {
                    rows[currentRow]
                        .setColumnValue(columnName, obj);
                }

                break;
            case Types.CLOB:
                // The Clob is handled like a Blob: its characters go into a new character large
                // object and the buffered value is that object's Oid.
                if (obj != null) {
                    obj = createClob((Clob) obj);
                    rows[currentRow]
                        .setColumnValue(columnName, obj);
                } else {
                    rows[currentRow]
                        .setColumnValue(columnName, obj);
                }

                break;

            // Numbers, dates and other types are buffered as given and are not escaped.
            default:
                rows[currentRow]
                    .setColumnValue(columnName, obj);
                break;
        }
    }

    public boolean isHaveLargeObject() {
        return isHaveLargeObject;
    }

    public Connection getConnection() {
        return connection;
    }

    private String[] columnNameArray = null;

    public String[] getColumnNameArray() throws SQLException {
        // Once the copy has begun, the names cached earlier must be used, and their absence is an
        // error; before that, the keys of the first buffered row define the column list, so every
        // row should use the same columns.
        if (copyOperate.getIsBeginCopy()) {
            if (columnNameArray == null || columnNameArray.length <= 0) {
                throw new KBCopyException("Invalid Begin Status!");
            }
        } else {
            if (rows != null && rows.length > 0 && rows[0] != null) {
                columnNameArray = rows[0].getKeys();
            }
        }

        return columnNameArray;
    }

    /**
     * Needs a transaction open for the large-object calls: checkTransaction opens one under manual
     * commit, and the next check begins one in any case if none is active.
     */
    private synchronized Oid createBlob(Blob x) throws SQLException {

        isHaveLargeObject = true;
        this.checkTransaction();
        if (!((AbstractJdbc2Connection) connection).getIsBegin()) {
            ((AbstractJdbc2Connection) connection).execSQL("begin;");
        }

        LargeObjectManager lom = ((AbstractJdbc2Connection) connection).getLargeObjectAPI();
        // The argument must be an AbstractJdbc2Blob, since its link flag is read to open the new
        // object.
        Oid oid = lom.create();
        LargeObject lob = lom.openLargeObject(oid, ((AbstractJdbc2Blob) x).getIsDBLink());

        try {

            OutputStream os = new BlobOutputStream(lob, (AbstractJdbc2Connection) connection, oid, ((AbstractJdbc2Blob) x).getIsDBLink());
            byte buf[] = new byte[4096];
            // Copies at most length() bytes in 4096-byte chunks; for 10000 bytes the reads are
            // 4096, 4096 and 1808, after which bytesRemaining is 0 and the loop stops even though
            // the stream might hold more.
            int bytesRemaining = (int) x.length();

            final InputStream in = x.getBinaryStream();
            int numRead = in.read(buf, 0, Math.min(buf.length, bytesRemaining));
            while (numRead != -1 && bytesRemaining > 0) {
                bytesRemaining -= numRead;
                // A full chunk is written whole, and a short read writes only the bytes actually
                // read.
                if (numRead == buf.length) {
                    os.write(buf);
                } else {
                    os.write(buf, 0, numRead);
                }
                numRead = in.read(buf, 0,
                    Math.min(buf.length, bytesRemaining));
            }

            os.close();
            in.close();

            // Only in auto-commit mode is the transaction begun for the object committed here;
            // under manual commit it is left to the caller's transaction.
            if (connection.getAutoCommit() && ((AbstractJdbc2Connection) connection).getIsBegin()) {
                ((AbstractJdbc2Connection) connection).execSQL("commit;");
            }
        } catch (IOException se) {
            // After an I/O failure the auto-commit transaction is rolled back and the failure is
            // rethrown as an SQLException, without the IOException attached.
            if (connection.getAutoCommit() && ((AbstractJdbc2Connection) connection).getIsBegin()) {
                ((AbstractJdbc2Connection) connection).execSQL("rollback;");
            }
            throw new KSQLException("kingbase.unusual");
        }

        return oid;

    }

    /**
     * Follows the same transaction steps as createBlob, but creates a character large object and
     * writes through the connection's encoding.
     */
    private synchronized Oid createClob(Clob x) throws SQLException {

        isHaveLargeObject = true;
        this.checkTransaction();
        if (!((AbstractJdbc2Connection) connection).getIsBegin()) {
            ((AbstractJdbc2Connection) connection).execSQL("begin");
        }
        LargeObjectManager lom = ((AbstractJdbc2Connection) connection).getLargeObjectAPI();
        Oid oid = lom.create_clob();
        CharLargeObject lob = lom.openCharLargeObject(oid, ((AbstractJdbc2Clob) x).getIsDBLink());

        try {
            ClobWriter os = new ClobWriter(lob, ((AbstractJdbc2Connection) connection).getEncoding().name(),
                ((AbstractJdbc2Connection) connection), oid);
            // Characters are copied one at a time and the loop stops at the first of end of stream
            // or length() characters written.
            int length = (int) x.length();
            final Reader in = x.getCharacterStream();
            int c = in.read();
            int p = 0;

            while (c > -1 && p < length) {
                os.write(c);
                c = in.read();
                p++;
            }

            os.close();
            in.close();
            // Commit and rollback follow the same auto-commit rule as in createBlob.
            if (connection.getAutoCommit() && ((AbstractJdbc2Connection) connection).getIsBegin()) {
                ((AbstractJdbc2Connection) connection).execSQL("commit;");
            }
        } catch (IOException se) {
            if (connection.getAutoCommit() && ((AbstractJdbc2Connection) connection).getIsBegin()) {
                ((AbstractJdbc2Connection) connection).execSQL("rollback;");
            }
            throw new KSQLException("kingbase.unusual");
        }

        return oid;

    }

    /**
     * Opens a transaction only under manual commit when none is active; any exception, including
     * from getAutoCommit, is ignored, and the callers then check the begin state again themselves.
     */
    public void checkTransaction() {
        try {
            if (!connection.getAutoCommit() && !((AbstractJdbc2Connection) connection).getIsBegin()) {
                ((AbstractJdbc2Connection) connection).execSQL("begin;");
            }
        } catch (Exception e) {
        }
    }

}
