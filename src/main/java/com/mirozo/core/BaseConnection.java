package com.mirozo.core;

import com.mirozo.KBConnection;
import com.mirozo.KBNotification;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * The connection as the driver's own classes see it: the query executor, the statements and the
 * result sets reach the stream, the transaction state and the type cache through it.
 */
public interface BaseConnection extends KBConnection
{
    /**
     * Every message the connection sends or receives goes through this stream.
     */
    public KB_Stream getKBStream();

    public int getKBProtocolVersion();

    public int getDatabaseVersion();

    public Encoding getEncoding() throws SQLException;

    public BaseStatement createBaseStatement() throws SQLException;

    public Object getObject(String type, String value) throws SQLException;

    /**
     * The server's type name for the oid, resolved through the type cache.
     */
    public String getPGType(Oid oid) throws SQLException;

    /**
     * The java.sql.Types code for the oid.
     */
    public int getSQLType(Oid oid) throws SQLException;

    public int getOidBytes();

    public int getVarhdrsz();

    public boolean getIsBegin();

    public void setIsBegin(boolean isBegin);

    public boolean hasSavepoint();

    public void setHasSavepoint(boolean hasSavepoint);

    public int getRollbackLevel();

    public boolean getIsSaveResultSet();

    /**
     * Held until getNotifications hands it to the user.
     */
    public void addNotification(KBNotification p_notification);
}
