package com.mirozo.tableBuffer;

import java.sql.SQLException;

/**
 * Loads rows into a table through the server's COPY: rows are buffered with moveToInsertRow,
 * setObject and insertRow, and sent with commit or copyComplete.
 */
public interface CopyIn
{
    void moveToInsertRow() throws SQLException;

    /**
     * insertRow throws no SQLException, so a failure while buffering a row cannot be reported from
     * this call.
     */
    void insertRow();

    void cancelCopy(String errorMessage) throws SQLException;

    void commit() throws SQLException;

    void copyComplete() throws SQLException;

    void setTableName(String tableName);

    void setSchemaPattern(String schemaPattern);

    String getTableName();

    String getSchemaPattern();

    /**
     * setBufferSize can throw, unlike the other setters.
     */
    void setBufferSize(int size) throws SQLException;

    int getBufferSize();

    void setDelimiter(char delimi);

    char getDelimiter();

    void setNullIdentifier(String nullIden);

    String getNullIdentifier();

    /**
     * Columns are set by name together with their SQL type.
     */
    void setObject(String columnName, Object obj, int sqlType) throws SQLException;
}
