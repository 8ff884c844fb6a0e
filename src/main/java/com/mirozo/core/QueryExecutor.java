/*
 * Sends SQL statements to the database server over the connection's stream and turns the server's
 * replies into result sets or parameter metadata. The static entry points each build a fresh
 * instance, fill in the SQL fragments, bind values, statement, connection and stream, and then run
 * one exchange. The private execute picks the protocol 2 or protocol 3 path from the connection's
 * protocol version. Under protocol 3 a query goes either as Parse, Bind, Describe, Execute, Close
 * and Sync messages or as one 'Q' message with the values written inline, and replies are read in
 * loops keyed on a one-byte message type until 'Z' arrives. Rows, column descriptors, the status
 * tag and counts collect in instance fields and then fill or create a result set. Around each send
 * the code keeps the connection's transaction flags: it may commit before DDL, set an implicit
 * savepoint, open a transaction with begin, and roll back when the server reports an error.
 */
package com.mirozo.core;

import com.mirozo.Driver;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.jdbc2.AbstractJdbc2ResultSet;
import com.mirozo.jdbc2.AbstractJdbc2Statement;
import com.mirozo.jdbc2.Parameter;
import com.mirozo.jdbc3.AbstractJdbc3Statement;
import com.mirozo.util.CachedResultSet;
import com.mirozo.util.DataConverter;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;
import com.mirozo.util.Word;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * QueryExecutor sends sql statement to server and receives result set.
 */
public class QueryExecutor {

    /**
     * SQL text split at parameter positions, holding one more fragment than there are bind values:
     * fragment i comes before value i and the last fragment follows the final value, which is why
     * the send methods index m_sqlFrags[m_binds.length].
     */
    private String m_sqlFrags[];

    /**
     * Parameter values in the same order as m_binds_isSet. In batch mode sendQueryPV3 and sendBind
     * overwrite this with element 1 of a batch entry.
     */
    private Object m_binds[];
    
    /**
     * One flag per parameter; a false entry makes the send paths throw "kingbase.prep.param" with
     * the 1-based index, e.g. the third flag false gives 3.
     */
    private boolean m_binds_isSet[];
    
    /**
     * Statement the exchange runs for; it supplies the connection, the statement name, parameter
     * descriptors, warnings and the result set factory.
     */
    private BaseStatement statement;

    /**
     * When set before processing, replies are loaded into this result set with reInit instead of
     * making a new one; otherwise processing assigns the new result set here.
     */
    private BaseResultSet rs;

    private BaseConnection connection;

    /**
     * Every read and write goes through this stream, and the exchange methods lock on it so that
     * one request and its reply are not interleaved with another call on the same connection.
     */
    private KB_Stream KB_Stream;

    /**
     * Column descriptors from the latest row description ('T'); null until one arrives, and a row
     * arriving while it is null throws "kingbase.con.tuple".
     */
    private Field[] fields = null;

    /**
     * Rows received so far. A new row description clears it, the maxRows cap limits how many are
     * stored, and a NoData reply sets it to null.
     */
    private Vector tuples = new Vector();

    /**
     * Becomes true once any binary row ('B') arrives and stays true; it is passed to the result
     * set so it can read the rows in the right format.
     */
    private boolean binaryCursor = false;

    /**
     * Text of the last command-status tag; status replies from commit, savepoint or begin messages
     * also pass through it.
     */
    private String status = null;

    /**
     * Count parsed from the last word of an INSERT, UPDATE, DELETE, MOVE, MERGE or EXECUTE tag;
     * stays 0 when no such tag arrives.
     */
    private int update_count = 0;

    /**
     * Value parsed from the middle word of an INSERT tag or from an EXECUTE INSERT tag.
     */
    private long insert_oid = 0;
    
    /**
     * Row cap from the statement; 0 means no cap. It limits the rows stored and is sent as the row
     * limit of the Execute message.
     */
    private int maxRows;

    /**
     * Third word of a three-word FETCH or MOVE tag; used as the result set's fetch position unless
     * the statement is a declare with a fetch.
     */
    private int fetchPosition = 0;

    /**
     * Batch entries, each an Object[] whose element 0 is the fragment array, 1 the values, 2 the
     * set flags and 3 the type-name strings; null outside executeBatch.
     */
    private Vector batch;

    /**
     * Whether the query went by the extended protocol rather than as a simple query.
     */
    private boolean extendedQuery = false;

    /**
     * One value shared by every instance and thread; reportErrorPosition counts line breaks in it
     * to place an error position, so it has to be set with setQuery before an error reply with a
     * position arrives.
     */
    private static String query = null;

    public static void setQuery(String q) {
    	query = q;
    }
    public static String getQuery() {
    	return query;
    }
    
    /**
     * This method is used internally to execute a statement. It sends the query
     * to the backend, and receives and processes the result set.
     * 
     * @param sqlFrags
     *            strings of the sql statement cut off by parameters
     * @param objects
     *            parameters of the sql statement
     * @return a result set
     * @throws KSQLException
     *             if something goes wrong
     */
    public static BaseResultSet execute(String sqlFrags[], Object objects[], boolean m_bind_isSet[], 
    		BaseStatement statement) throws SQLException {
        // A new instance per call, so rows, fields and status from earlier executions never carry
        // over.
        QueryExecutor qe = new QueryExecutor();
        qe.m_sqlFrags = sqlFrags;
        qe.m_binds = objects;
        qe.m_binds_isSet = m_bind_isSet;
        qe.statement = statement;
        // The connection and its stream are taken from the statement, so the statement must belong
        // to an open connection.
        if (statement != null)
            qe.maxRows = statement.getMaxRows();
        else
            qe.maxRows = 0;

        qe.connection = statement.getKBConnection();
        qe.KB_Stream = qe.connection.getKBStream();
        return qe.execute();
    }

    /**
     * This method is used internally to fetch rows into an existing
     * BaseResultSet.
     * 
     * @param objects
     *            parameters of the sql statement
     * @throws KSQLException
     *             if something goes wrong
     */
    public static void execute(String sqlFrags[], Object objects[], BaseResultSet rs) throws SQLException {
        // Refills an existing result set: because rs is set, the reply path calls reInit on it
        // instead of creating one, so nothing is returned.
        QueryExecutor qe = new QueryExecutor();
        qe.m_sqlFrags = sqlFrags;
        qe.m_binds = objects;
        // An empty flag array makes the unset-parameter checks loop zero times.
        qe.m_binds_isSet = new boolean[0];
        qe.rs = rs;
        qe.statement = qe.rs.getKBStatement();
        if (qe.statement != null)
            qe.maxRows = qe.statement.getMaxRows();
        else
            qe.maxRows = 0;
        qe.connection = qe.statement.getKBConnection();
        qe.KB_Stream = qe.connection.getKBStream();
        qe.execute();
    }

    /**
     * This method is used internally to execute batch statement. It sends the
     * query to the backend, and receives the result set.
     * 
     * @param batch
     *            queries
     * @param stmt
     *            a statement
     * @return a result set
     * @throws KSQLException
     *             if something goes wrong
     */
    public static BaseResultSet executeBatch(Vector batch, BaseStatement stmt) throws SQLException {
        // Fragments and values stay null here; sendQueryPV3 and sendBind take them from the batch
        // entries.
        QueryExecutor qe = new QueryExecutor();
        qe.batch = batch;
        qe.statement = stmt;
        if (qe.statement != null)
            qe.maxRows = qe.statement.getMaxRows();
        else
            qe.maxRows = 0;
        qe.connection = qe.statement.getKBConnection();
        qe.KB_Stream = qe.connection.getKBStream();
        return qe.execute();
    }

    /**
     * Logs the SQL when debugging is on and then hands the exchange to the protocol 2 or protocol
     * 3 path.
     */
    private BaseResultSet execute() throws SQLException {


        if (Driver.isDebug) {
            // Batch logging shows the first entry's SQL with numbered placeholders, e.g. fragments
            // "insert into t values(", ",", ")" print as "insert into t values($1,$2)", and then
            // one parameter line per entry.
            if (batch != null && batch.size() > 0) {
                String batchSqlFrags[] = (String[]) ((Object[]) batch.elementAt(0))[0];
                int count = 1;
                Driver.debug("SQL : ", false);
                Driver.debug(batchSqlFrags[0], false);
                for (int i = 1; i < batchSqlFrags.length; i++) {
                    Driver.debug("$"+(count++), false);
                    Driver.debug(batchSqlFrags[i], false);
                }
                Driver.debug("");
				Driver.debug("EXECUTE BATCH : ");
                for (Iterator iter = batch.iterator(); iter.hasNext();) {
                    Object[] entry = (Object[]) iter.next();
                    Object[] entryBinds = (Object[]) entry[1];
                    boolean[] entryBindsIsSet = (boolean[]) entry[2];
                    String[] entryBindTypes = (String[]) entry[3];
                    Driver.debug("PARAMETER : (", false);
                    for (int i = 0; i < entryBinds.length; i++) {
                        if (entryBindsIsSet[i] && entryBinds[i] != null) {
                            // Values of the types text, BIT VARYING and SQLXML are logged in
                            // single quotes; a value that is unset or null logs as null.
                            if (entryBindTypes[i].equals("text") || entryBindTypes[i].equals("BIT VARYING") || entryBindTypes[i].equals("SQLXML"))
                                Driver.debug("'"+entryBinds[i].toString()+"'", false);
                            else
                                Driver.debug(entryBinds[i].toString(), false);
                        } else {
                            Driver.debug("null", false);
                        }
                        if (i != entryBinds.length - 1) 
                            Driver.debug(",", false);
                    }
                    Driver.debug(")", false);
                    Driver.debug("");
                }
            } else if(m_binds != null && m_binds.length>0 && ((AbstractJdbc2Connection)connection).getIsUseServerPrepare() && ((AbstractJdbc2Connection)connection).getExecutePreparedStatement()){
            	Driver.debug("SQL : ", false);
            	int i;
                for(i=0;i<m_binds.length;i++){
                    Driver.debug(m_sqlFrags[i], false);
                    String[] bindTypes = ((AbstractJdbc2Statement)statement).getM_bindTypes();
                    if (m_binds_isSet[i] && m_binds[i] != null) {
                        if (((AbstractJdbc2Connection)connection).isExtendedProtocol() && (bindTypes[i].equals("text") || bindTypes[i].equals("BIT VARYING") || bindTypes[i].equals("SQLXML")))
                            Driver.debug("'"+m_binds[i].toString()+"'", false);
                        else
                            Driver.debug(m_binds[i].toString(), false);
                    } else {
                        Driver.debug("null", false);
                    }
                }
                // After the loop i equals m_binds.length, so this logs the trailing fragment.
                Driver.debug(m_sqlFrags[i], false);
                Driver.debug("");
            }else
                Driver.debug("SQL : " + m_sqlFrags[0]);
        }

        // A protocol version of 30000 or above selects the protocol 3 path; any lower version uses
        // protocol 2.
        if (connection.getKBProtocolVersion() >= 30000) {
            if (Driver.isDebug) {
                Driver.debug("Using Protocol Version " + 
                		((AbstractJdbc2Connection)connection).getKBProtocolVersionMajor() + "." + 
                		((AbstractJdbc2Connection)connection).getKBProtocolVersionMinor() +
                        " to send query");
                Driver.logStream.flush();
            }
            return executePV3();
        } else {
            if (Driver.isDebug) {
                Driver.debug("Using Protocol Version " + 
                		((AbstractJdbc2Connection)connection).getKBProtocolVersionMajor() + 
                		"." +
                		((AbstractJdbc2Connection)connection).getKBProtocolVersionMinor() +
                        " to send query");
                Driver.logStream.flush();
            }
            return executePV2();

        }
    }

    /**
     * Sends the query and reads the whole reply while holding the stream lock; processResultSet
     * leaves the result in this.rs, which is read inside the lock.
     */
    private BaseResultSet executePV3() throws SQLException {
        // A null stream means the connection is closed, and the call fails before anything is
        // sent.
        if (KB_Stream == null) throw new KSQLException("kingbase.con.closed");
        BaseResultSet rs;
        synchronized (KB_Stream) {
            sendQueryPV3();
            processResultSet();

            rs = this.rs;

        }
        return rs;
    }

    /**
     * Protocol 2 exchange: sends the query, then reads messages until 'Z', collecting rows,
     * fields, status and error text, and builds the result set after the loop.
     */
    private BaseResultSet executePV2() throws SQLException {
        StringBuffer errorMessage = null;
        if (KB_Stream == null) throw new KSQLException("kingbase.con.closed");
        BaseResultSet rs;
        synchronized (KB_Stream) {
            sendQueryPV2();
            boolean l_endQuery = false;
            while (!l_endQuery) {
                // Each case consumes exactly its own message body so the next read lands on the
                // next type byte; an unknown byte throws "kingbase.con.type".
                int c = KB_Stream.ReceiveChar();
                switch (c) {
                case 'A': // Asynchronous Notify
                    int pid = KB_Stream.ReceiveInteger(4);
                    String msg = KB_Stream.ReceiveString(connection.getEncoding());
                    connection.addNotification(new Notification(msg, pid));
                    break;
                case 'B': // Binary Data Transfer
                    receiveTuplePV2(true);
                    break;
                case 'C': // Command Status
                    receiveCommandStatusPV2();
                    break;
                case 'D': // Text Data Transfer
                    receiveTuplePV2(false);
                    break;
                // Error texts are appended rather than replaced, so several 'E' messages in one
                // reply end up joined in one message.
                case 'E':
                    if (errorMessage == null)
                        errorMessage = new StringBuffer();
                    errorMessage.append(KB_Stream.ReceiveString(connection.getEncoding()));
                    break;
                case 'I': // Empty Query
                    // The empty-query reply is followed by one more byte, which is read and
                    // dropped.
                    int t = KB_Stream.ReceiveChar();
                    break;
                case 'N': // Notice Response
                    statement.addWarning(KB_Stream.ReceiveString(connection.getEncoding()), null);
                    break;
                case 'P': // Portal Name??
                    String pname = KB_Stream.ReceiveString(connection.getEncoding());
                    break;
                case 'T':
                    receiveFieldsPV2();
                    break;
                case 'Z': // backend ready for query, ignore for now :)
                    l_endQuery = true;
                    break;
                default:
                    throw new KSQLException("kingbase.con.type", new Character((char) c));
                }
            }
            // The error is only raised after 'Z', so the stream is at a message boundary when the
            // rollback messages go out. The SQL state is the first five characters of the text,
            // e.g. "42601 syntax error" gives "42601".
            if (errorMessage != null) {
                String message = errorMessage.toString();
                String sqlState  = message.substring(0, 5);
                int errCode = 0;
                // Inside an open transaction: with an implicit savepoint and rollback level 1 the
                // savepoint is rolled back and cleared; with no savepoint the whole transaction is
                // rolled back.
                if(connection.getIsBegin()){
                    if(connection.hasSavepoint()){
                        if(connection.getRollbackLevel() == 1){
                            sendMessagePV2("ROLLBACK TO SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                            connection.setHasSavepoint(false);
                        }
                    }else{ 
                        sendMessagePV2("ROLLBACK/*executePV2*/");
                    }
                }
                // A second rollback is sent in an open transaction when the database version is
                // below 40000 or savepoints are disabled on the connection.
                if (connection.getIsBegin()
						&&(connection.getDatabaseVersion() < 
								40000 || !((AbstractJdbc2Connection)connection).getEnableSavepoint())) {
					sendMessagePV2("rollback/*executePV2*/");
			    }
                throw new SQLException("[KingbaseES Server]" + message, sqlState, errCode);
            }

            // With ddlAutocommit on, autocommit off and a transaction open, a DDL statement (as
            // judged by Word.isDDl on the statement text) is followed by a commit, and an implicit
            // savepoint at rollback level 1 is marked gone.
            if(((AbstractJdbc2Connection)connection).ddlAutocommit && !connection.getAutoCommit() 
                    && connection.getIsBegin() && Word.isDDl(statement.toString())){
                sendMessagePV2("commit;/*executePV2*/");
                if(connection.hasSavepoint()){
                    if(connection.getRollbackLevel() == 1){
                        connection.setHasSavepoint(false);
                    }
                }
            }

            // An rs given by the caller is refilled in place; otherwise the statement builds a new
            // one from the collected fields, rows, status and counts.
            if (this.rs != null)
                this.rs.reInit(fields, tuples, status, update_count, insert_oid, binaryCursor);
            else
                this.rs = statement.createResultSet(fields, tuples, status, update_count, insert_oid, binaryCursor);
            rs = this.rs;
            // after a declare, the position is the count of the rows its fetch gave, as under protocol 3
            if (m_sqlFrags[0].trim().startsWith("declare") && m_sqlFrags[0].indexOf("fetch") >= 0)
                rs.setFetchPosition(tuples.size());
        }
        return rs;
    }

    /**
     * Chooses between the extended sequence with a server-side prepared statement and a single
     * simple query with values written into the text.
     */
    private void sendQueryPV3() throws SQLException {
        // In batch mode with the extended protocol, the first entry's fragments and values stand
        // in for the statement's own, so Parse and the parameter count come from that entry.
        if (batch != null && ((AbstractJdbc2Connection)connection).isExtendedProtocol()) {
            m_binds = (Object[]) ((Object[]) batch.elementAt(0))[1];
            m_sqlFrags = (String[]) ((Object[]) batch.elementAt(0))[0];
        }

        // The extended path needs server-side prepare, the extended protocol, at least one bind
        // value and executePreparedStatement; a statement with no values always goes as a simple
        // query.
        if (((AbstractJdbc2Connection)connection).getIsUseServerPrepare() && ((AbstractJdbc2Connection)connection).isExtendedProtocol() && m_binds.length > 0 && ((AbstractJdbc2Connection)connection).getExecutePreparedStatement()) {
            ((AbstractJdbc2Statement)statement).setDeallocateStatement(true);
            // Tells the COPY refusal in processResultSetExtended to end with a Sync instead of a
            // plain flush.
            extendedQuery = true;

            try {
            	
                // The commit before DDL happens only before the first Parse; once isParseSended is
                // set, for instance by parseForMetaData, this step is skipped.
                if (((AbstractJdbc2Connection)connection).ddlAutocommit && !connection.getAutoCommit()
                        && connection.getIsBegin() && Word.isDDl(statement.toString())
                        && !((AbstractJdbc3Statement)statement).isParseSended) {
                    sendMessage("commit;/*sendQueryPV3*/");
                    if(connection.hasSavepoint()){
                        if(connection.getRollbackLevel() == 1){
                            connection.setHasSavepoint(false);
                        }
                    }
                }
                
                
                // At rollback level 1 inside a transaction an implicit savepoint is set before
                // each statement, except a first fragment equal to "commit;", so an error can roll
                // back just this statement; the flag is set after sendMessage returns because the
                // SAVEPOINT tag itself would clear it.
                if(connection.getRollbackLevel() == 1 && connection.getIsBegin()
                        && !m_sqlFrags[0].equalsIgnoreCase("commit;")){
                    sendMessage("SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                    connection.setHasSavepoint(true);
                }

                // Opens a transaction when autocommit is off and none is open, unless the first
                // fragment is exactly "begin" or "begin;" ignoring case; a fragment such as "begin
                // " with a trailing space does not match.
                if (!connection.getAutoCommit() && !connection.getIsBegin()
                        && !m_sqlFrags[0].equalsIgnoreCase("begin")
                        && !m_sqlFrags[0].equalsIgnoreCase("begin;"))
                    sendBeginMessage();
                
				// Parse goes once per statement; sendParse also returns early if the statement
				// already has a name.
				if (!((AbstractJdbc3Statement)statement).isParseSended)
					sendParse();

                Portal currentPortal;

                // Portal names are "PORTAL_n" or "<statement name>_PORTAL_n" with n from
                // incPortalID, e.g. statement "S_4" and counter 2 give "S_4_PORTAL_2".
                if(statement.getStatementName()==null)
                    currentPortal = new Portal("PORTAL_"+statement.incPortalID());
                else
                    currentPortal = new Portal(statement.getStatementName()+"_PORTAL_"+statement.incPortalID());

                // Bind, Describe portal, Execute, Close portal and Sync are written in this order;
                // only sendSync flushes, so all go out together and the server's replies, ending
                // with 'Z', are read by processResultSetExtended.
                sendBind(currentPortal);
                sendDescribe(currentPortal.getEncodedPortalName(),(byte)'P');
                sendExecute(currentPortal);
            	sendClose(currentPortal.getEncodedPortalName(),(byte)'P');
            	sendSync();
            } catch (IOException e) {
                throw new KSQLException("kingbase.con.ioerror", e);
            }
        } else {
            // Simple-query path: every parameter must be set before the text is built; the array
            // is null for batch calls, and the check is then skipped.
            if(m_binds_isSet != null){
                for (int i = 0; i < m_binds_isSet.length; i++) {
                    if (!m_binds_isSet[i]) throw new KSQLException("kingbase.prep.param", new Integer(i + 1));
                }
            }
            sendSimpleQuery();
        }
    }

    /**
     * Writes a Close message for a statement ('S') or portal ('P'). Its length counts the 4-byte
     * length, the type byte, the name and its zero terminator, e.g. a 10-byte name gives 16.
     * Nothing is flushed here; the Sync that follows does that.
     */
    private void sendClose(byte[] name,byte type)throws KSQLException {
        try{
            KB_Stream.SendChar('C');
            KB_Stream.SendInteger(5+(name == null ? 0 : name.length)+1,4);
            KB_Stream.SendChar(type);
            if(name != null)
                KB_Stream.Send(name);
            KB_Stream.SendChar(0);
        }catch(IOException e){
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * The reply reader is chosen by the connection's extended-protocol flag, so a simple query
     * sent on such a connection is still read by the extended reader.
     */
    private void processResultSet() throws SQLException {
        try {
            if (((AbstractJdbc2Connection)connection).isExtendedProtocol()) {
                processResultSetExtended();
            } else {
                processResultSetSimple();
            }

            // After the reply is read, a DDL statement inside an open transaction is committed
            // when ddlAutocommit is on and autocommit off; the result set already exists, so the
            // commit's status tag does not reach it.
            if(((AbstractJdbc2Connection)connection).ddlAutocommit && !connection.getAutoCommit()
                    && connection.getIsBegin() && Word.isDDl(statement.toString())){
                sendMessage("commit;/*processResultSet*/");
                if(connection.hasSavepoint()){
                    if(connection.getRollbackLevel() == 1){
                        connection.setHasSavepoint(false);
                    }
                }
            }
        } catch (IOException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * Reads a simple-query reply up to 'Z' and turns it into a result set, raising any server
     * error only after the reply is fully read.
     */
    private void processResultSetSimple() throws SQLException {
        StringBuffer errorMessage = null;
        StringBuffer warningMessage = null;
        StringBuffer sqlState = null;
        boolean l_endQuery = false;

        while (!l_endQuery) {
            int c = KB_Stream.ReceiveChar();
            switch (c) {
            case 'A': // Asynchronous Notify
                int pid = KB_Stream.ReceiveInteger(4);
                String msg = KB_Stream.ReceiveString(connection.getEncoding());
                connection.addNotification(new Notification(msg, pid));
                break;
            case 'B': // Binary Data Transfer
                receiveTuplePV3(true);
                break;
            case 'C': // Command Status
                receiveCommandStatusPV3();
                break;
            case 'D': // Text Data Transfer
                receiveTuplePV3(false);
                break;
            case 'E':
                // Each 'E' starts fresh buffers, so only the last error of a reply is reported.
                errorMessage = new StringBuffer();
                sqlState = new StringBuffer();
                receiveErrorAndWarning(errorMessage, null, sqlState, 'E');
                break;
            case 'I': // Empty Query
                // The length counts its own 4 bytes, so the rest of the empty-query body is length
                // minus 4 bytes.
                int emptyQueryLength = KB_Stream.ReceiveIntegerR(4);
                KB_Stream.Receive(emptyQueryLength - 4);
                break;
            case 'N': // Notice Response
                warningMessage = new StringBuffer();
                sqlState = new StringBuffer();
                receiveErrorAndWarning(null, warningMessage, sqlState, 'N');
                statement.addWarning(warningMessage.toString(), sqlState.toString());
                break;
            case 'P': // Portal Name??
                String pname = KB_Stream.ReceiveString(connection.getEncoding());
                break;
            // Parameter status messages are decoded and logged but not stored.
            case 'S':
                int l_len = KB_Stream.ReceiveIntegerR(4);
                String l_pStatus = connection.getEncoding().decode(KB_Stream.Receive(l_len - 4));
                if (Driver.isDebug) {
                    Driver.debug("ParameterStatus=" + l_pStatus);
                    Driver.logStream.flush();
                }
                break;
            case 'T':
                // Protocol 30100 and above use the longer row description with table, position,
                // not-null and format code; older ones use the shorter layout.
                if (connection.getKBProtocolVersion() >= 30100) {
                    receiveFieldsPV31();
                } else {
                    receiveFieldsPV3();
                }
                break;
            case 'Z': // backend ready for query, ignore for now :)
                // ReadyForQuery must have length 5, the 4-byte length plus one status byte; the
                // status byte is read and not used.
                int readyLength = KB_Stream.ReceiveIntegerR(4);

                if (readyLength != 5) throw new KSQLException("kingbase.con.setup");
                char l_tStatus = (char) KB_Stream.ReceiveChar();
                l_endQuery = true;
                break;
            default:
                throw new KSQLException("kingbase.con.type", new Character((char) c));
            }
        }
        // Inside an open transaction the error first rolls back the implicit savepoint at rollback
        // level 1, or the whole transaction when there is no savepoint, and then raises with the
        // SQL state taken from the 'C' field.
        if (errorMessage != null) {
            String message = errorMessage.toString();
            int errCode = 0;
            if(connection.getIsBegin()){
				if (connection.hasSavepoint()) {
					if (connection.getRollbackLevel() == 1) {
						sendMessage("ROLLBACK TO SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
						connection.setHasSavepoint(false);
					}
				} else
					sendMessage("ROLLBACK/*processResultSetSimple()*/");
			}
            throw new SQLException("[KingbaseES Server]" + message, sqlState.toString(), errCode);
        }

        if (rs != null)
            rs.reInit(fields, tuples, status, update_count, insert_oid, binaryCursor);
        else{
            rs = statement.createResultSet(fields, tuples, status, update_count, insert_oid, binaryCursor);
            // A newly built result set that holds real rows is stored in the connection's result
            // cache under the prepared SQL and values when result saving is on and the statement
            // is a JDBC3 one.
            if(connection.getIsSaveResultSet() && statement instanceof AbstractJdbc3Statement
                    && ((AbstractJdbc2ResultSet)rs).reallyResultSetExceptVoid()){
                CachedResultSet.addResultSetCached(statement,
                        ((AbstractJdbc3Statement)statement).getPreparedSQL(), m_binds, fields,
                        tuples, binaryCursor);
            }
        }

        // cache the result set metadata
        statement.setResultSetMetaData(rs.getMetaData());

        // Any fragment starting with "declare" and containing "fetch" marks a declare-with-fetch,
        // and the fetch position then becomes the number of rows received, e.g. 7 rows give 7;
        // otherwise the position from the FETCH or MOVE tag is used.
        boolean isDeclareSql = false;
        for (int i = 0; i < m_sqlFrags.length; i++) {
            if (m_sqlFrags[i].trim().startsWith("declare") && m_sqlFrags[i].indexOf("fetch") >= 0) {
                isDeclareSql = true;
            }
        }
        if (isDeclareSql) {
            rs.setFetchPosition(tuples.size());
        } else {
            rs.setFetchPosition(fetchPosition);
        }
    }

    /**
     * Reads an extended-protocol reply up to 'Z'. A ParameterDescription in the reply fills the
     * statement's parameter descriptors; otherwise the collected rows become a result set.
     */
    private void processResultSetExtended() throws SQLException, IOException {
        StringBuffer errorMessage = null;
        StringBuffer warningMessage = null;
        StringBuffer sqlState = null;
        boolean endQuery = false;
        int parameterNumber = 0;
        Parameter parameter[] = null;
        while (!endQuery) {
            int c = KB_Stream.ReceiveChar();
            switch (c) {
            case 'A': // Asynchronous Notify
                int pid = KB_Stream.ReceiveInteger(4);
                String msg = KB_Stream.ReceiveString(connection.getEncoding());
                connection.addNotification(new Notification(msg, pid));
                break;

            // Parse, Bind and Close completions carry only their 4-byte length, which is read and
            // dropped.
            case '1': // Parse Complete (ignored)
                KB_Stream.ReceiveInteger(4);
                break;

            case '2': // Bind Complete (ignored)
                KB_Stream.ReceiveInteger(4);
                break;

            case '3': // Close Complete (ignored)
                KB_Stream.ReceiveInteger(4);
                break;

            case 'C': // Command Status
                receiveCommandStatusPV3();
                break;

            case 'D': // Text Data Transfer
                receiveTuplePV3(false);
                break;

            case 'E':
                errorMessage = new StringBuffer();
                sqlState = new StringBuffer();
                receiveErrorAndWarning(errorMessage, null, sqlState, 'E');
                break;

            case 'G':
                // COPY is refused. The driver answers with CopyFail ('f': length = text + 4 + 1
                // for the terminator), and a Sync where the query went by the extended protocol,
                // and then skips the CopyIn message.
                byte[] buf = "The JDBC driver currently does not support COPY operations.".getBytes();
                KB_Stream.SendChar('f');
                KB_Stream.SendInteger(buf.length + 4 + 1, 4);
                KB_Stream.Send(buf);
                KB_Stream.SendChar(0);
                if (extendedQuery)
                    sendSync();
                else
                    KB_Stream.flush();
                skipMessage();
                break;

            case 'I': // Empty Query
                KB_Stream.ReceiveInteger(4);
                break;

            case 'N': // Notice Response
                warningMessage = new StringBuffer();
                sqlState = new StringBuffer();
                receiveErrorAndWarning(null, warningMessage, sqlState, 'N');
                statement.addWarning(warningMessage.toString(), sqlState.toString());
                break;

            case 'S':
                int l_len = KB_Stream.ReceiveIntegerR(4);
                String l_pStatus = connection.getEncoding().decode(KB_Stream.Receive(l_len - 4));
                if (Driver.isDebug) {
                    Driver.debug("ParameterStatus=" + l_pStatus);
                    Driver.logStream.flush();
                }
                break;

            case 'T':
                if (connection.getKBProtocolVersion() >= 30100) {
                    receiveFieldsPV31();
                } else {
                    receiveFieldsPV3();
                }
                break;

            case 'Z': // backend ready for query, ignore for now :)
                int readyLength = KB_Stream.ReceiveIntegerR(4);

                if (readyLength != 5) throw new KSQLException("kingbase.con.setup");
                char l_tStatus = (char) KB_Stream.ReceiveChar();
                endQuery = true;
                break;

            // CopyOut and CopyData bodies are skipped by their length.
            case 'c': // ignore copy
                skipMessage();
                break;
            case 'd': // ignore copy
                skipMessage();
                break;
            // NoData: the statement returns no rows, so fields and rows are dropped and the result
            // set is built from nulls; any row that followed would then throw because fields is
            // null.
            case 'n':
                KB_Stream.ReceiveInteger(4);
                if (fields != null || tuples != null) {
                    fields = null;
                    tuples = null;
                }
                break;
            // PortalSuspended, sent when Execute stopped at its row limit, carries only its
            // length.
            case 's':
                KB_Stream.ReceiveInteger(4);
                break;

            // The raw type OID is stored in both type slots, and the modifier and not-null byte
            // are parked in parPrecision and nullable until the loop after 'Z' converts them; a
            // database version of 40100 or above sends these 5 extra bytes per parameter.
            case 't': { // ParameterDescription Message
                parameter = ((AbstractJdbc2Statement)statement).getParameter();
                KB_Stream.ReceiveIntegerR(4); // len, unused
                parameterNumber = KB_Stream.ReceiveIntegerR(2);
                for (int i = 0; i < parameterNumber; i++) {
                    int oid_bytes = connection.getOidBytes();
                    Oid typeOID = new Oid(KB_Stream.Receive(oid_bytes), oid_bytes);
                    int typeModifier = 0;
                    int typeNotNull = 0;
                    if (connection.getDatabaseVersion() >= 40100) {
                        typeModifier = KB_Stream.ReceiveIntegerR(4);
                        typeNotNull = KB_Stream.ReceiveIntegerR(1);
                    }
                    parameter[i].parSQLType = typeOID.getIntValue();
                    parameter[i].parKDBType = typeOID.getIntValue();
                    parameter[i].parPrecision = typeModifier;
                    parameter[i].nullable = typeNotNull;
                }
            }
                break;

            default:
                throw new IOException("Unexpected packet type: " + c);
            }
        }
        // When the server reported an error inside an open transaction, the implicit savepoint or
        // the transaction is rolled back before the error is raised.
        if (errorMessage != null) {
            if(connection.getIsBegin()){
				if (connection.hasSavepoint()) {
					if (connection.getRollbackLevel() == 1) {
						sendMessage("ROLLBACK TO SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
						connection.setHasSavepoint(false);
					}
				} else
					sendMessage("ROLLBACK/*processResultSetExtended()*/");
			}
        }

        if (errorMessage != null) {
            String message = errorMessage.toString();
            int errCode = 0;
            throw new SQLException("[KingbaseES Server]" + message, sqlState.toString(), errCode);
        }

        // With a parameter description no result set is built; each parameter's raw OID, modifier
        // and not-null value are turned into JDBC metadata.
        if (parameterNumber > 0) {
            Oid typeOID;
            int typeModifier;
            int typeNotNull;
            String pgType;
            int sqlType;

            for (int i = 0; i < parameterNumber; i++) {

                // Reads back the raw OID parked in parSQLType while the reply was read.
                typeOID = new Oid(parameter[i].parSQLType, connection.getOidBytes());
                typeModifier = parameter[i].parPrecision;
                typeNotNull = parameter[i].nullable;

                // Translate the PG_DATABASE_TYPE to JAVA TYPE
                pgType = connection.getPGType(typeOID);
                sqlType = connection.getSQLType(typeOID);
                pgType = KBTypeInfo.getDatabaseTypeName(typeOID, typeModifier, connection, pgType);
                // TEXT is reported as LONGVARCHAR and BYTEA as VARBINARY; other names come from
                // getDatabaseTypeName unchanged.
                if(pgType.equalsIgnoreCase("TEXT")){
                    pgType="LONGVARCHAR";
                }
                else if (pgType.equalsIgnoreCase("BYTEA")){
                    pgType="VARBINARY";
                }
                parameter[i].parIOType = ParameterMetaData.parameterModeIn;
                parameter[i].parSQLType = sqlType;
                parameter[i].parSYSTypeName = pgType;
                parameter[i].colName = null;
                // A not-null value of 2 maps to unknown, any other positive value to no nulls and
                // 0 to nullable; when the database version is below 40100 the value stays 0, so
                // every parameter reads as nullable.
                if (typeNotNull == 2) {
                    parameter[i].nullable = ParameterMetaData.parameterNullableUnknown;
                } else {
                    /* typNotNull */
                    parameter[i].nullable = typeNotNull > 0 ? ParameterMetaData.parameterNoNulls
                            : ParameterMetaData.parameterNullable;
                }
                {
                    /*
                     * precision: colSize, length: colCharOctetLength, scale:
                     * decimal digits, radix
                     */
                    HashMap map = KBTypeInfo.getTypeMetaData(sqlType, typeModifier,
                            (connection).getVarhdrsz());
                    // Precision and scale come from the type metadata for the SQL type and
                    // modifier, replacing the modifier parked in parPrecision.
                    parameter[i].parPrecision = (Integer) map.get("precision");
                    parameter[i].parScale = (Integer) map.get("scale");
                }

            }
        } else {

            // Without a parameter description, the rows become a result set, refilled or new, and
            // are cached under the same rules as in processResultSetSimple.
            if (rs != null) rs.reInit(fields, tuples, status, update_count, insert_oid, binaryCursor);
            else{
                rs = statement.createResultSet(fields, tuples, status, update_count, insert_oid, binaryCursor);
                if(connection.getIsSaveResultSet() && statement instanceof AbstractJdbc3Statement 
                        && ((AbstractJdbc2ResultSet)rs).reallyResultSetExceptVoid()){
                    CachedResultSet.addResultSetCached(statement,
                            ((AbstractJdbc3Statement)statement).getPreparedSQL(), m_binds, fields,
                            tuples, binaryCursor);
                }
            }

            boolean isDeclareSql = false;
            for (int i = 0; i < m_sqlFrags.length; i++) {
                if (m_sqlFrags[i].trim().startsWith("declare") 
                        && m_sqlFrags[i].indexOf("fetch") >= 0) {
                    isDeclareSql = true;
                }
            }
            if (isDeclareSql) {
                rs.setFetchPosition(tuples.size());
            } else {
                rs.setFetchPosition(fetchPosition);
            }
        }
    }

    /**
     * The message length counts its own 4 bytes, so a length of 12 skips 8 more bytes.
     */
    private void skipMessage() throws SQLException {
        try {
            int l_len = KB_Stream.ReceiveInteger(4);
            KB_Stream.Skip(l_len - 4);
        } catch (SQLException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }

    }

    /**
     * Sync ends an extended sequence and flushes the buffered messages; the server then answers
     * with everything up to 'Z'.
     */
    private void sendSync() throws SQLException {
        try {
            KB_Stream.SendChar('S');
            KB_Stream.SendInteger(4, 4);
            KB_Stream.flush();
        } catch (IOException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * Execute length is 4 for the length field, the portal name plus its terminator and 4 for the
     * row limit, e.g. "PORTAL_3" (8 bytes) gives 4 + 9 + 4 = 17; a maxRows of 0 asks for all rows.
     */
    private void sendExecute(Portal portal) throws SQLException{

        // Total size = 4 (length of message)
        // + N + 1 (null terminated portal name)
        // + 4 (maximum number of rows)
        try {
            byte[] encodedPortalName = portal.getEncodedPortalName();
            int encodedSize = (encodedPortalName == null ? 0 : encodedPortalName.length) + 1;
    
    
            KB_Stream.SendChar('E'); //execute
            KB_Stream.SendInteger(4 + encodedSize + 4, 4);
    
    
            if (encodedPortalName != null) {
                KB_Stream.Send(encodedPortalName);
            }
            KB_Stream.SendChar(0);
    
            KB_Stream.SendInteger(maxRows, 4);
        } catch (IOException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    
    }

    /**
     * For Kdb protocol version 3. <br>
     * Sends a bind.<br>
     * bind portal statement parameter type message:<br>
     * Byte1('B')<br>
     * Int32 <br>
     * <br>
     * String portal name<br>
     * String prepare statement name<br>
     * Int16 count of parameter formats <br>
     * Int16 paramter format <br>
     * Int16 parameter num <br>
     * Int32 parameter len <br>
     * <br>
     */
    private void sendBind(Portal portal) throws SQLException, IOException {
        // The statement name is encoded with the platform default charset, the same way sendParse
        // encodes it.
        String statementName = statement.getStatementName();
        byte[] encodedStatementName = null;
        if(statementName != null)
            encodedStatementName = statementName.getBytes();
        byte[] encodedPortalName = portal.getEncodedPortalName();
        long encodedSize = 0;
        int[] kdbTypes = null;
        Parameter[] params = ((AbstractJdbc2Statement)statement).parameters;
        int paramGroupCount = 1;
        // From protocol 30300 a batch sends every entry's values in one Bind, with the group count
        // written after the format codes; otherwise one group is sent.
        if(batch != null && connection.getKBProtocolVersion()>=30300){
            paramGroupCount = batch.size();
            m_binds = (Object[]) ((Object[]) batch.elementAt(0))[1];
        }

        // One type per bind value; these types decide both how values are converted to bytes and
        // which format code each parameter gets.
        kdbTypes = new int[m_binds.length];

        int j = 0;

        // For a function whose call starts with a leading parameter and does not return a cursor,
        // params[0] is skipped.
        if (((AbstractJdbc2Statement)statement).funcWithStart && !((AbstractJdbc2Statement)statement).returnCursor) {
            j = 1;
        }

        // For functions and procedures the descriptors are walked forward, taking only the
        // question-mark ones, and j carries over between values, e.g. descriptors [?, literal, ?]
        // give the types of descriptors 0 and 2; other statements use descriptor i directly.
        for (int i = 0; i < m_binds.length; i++) {
            if (((AbstractJdbc2Statement)statement).isFunction
                    || ((AbstractJdbc2Statement)statement).isProcedure) {
                while (j < params.length) {
                    if (params[j].isQuestionMark) {
                        // A return-mode descriptor with type 1790 is bound as KDB_VOID.
                        if (params[j].parKDBType == 1790
                                && params[j].parIOType == DatabaseMetaData.procedureColumnReturn)
                            kdbTypes[i] = KBTypeInfo.KDB_VOID;
                        else
                            kdbTypes[i] = params[j].parKDBType;
                        j++;
                        break;
                    } else {
                        j++;
                    }
                }
            } else {
                kdbTypes[i] = params[i].parKDBType;
            }
        }
        
        // First pass over all groups only to total the value sizes: each value adds 4 bytes for
        // its length plus its bytes, and a null conversion adds just the 4. Values are converted
        // again when written.
        for (j = 0; j < paramGroupCount; j++) {
            if(batch != null)
                m_binds = (Object[]) ((Object[]) batch.elementAt(j))[1];
			for (int i = 0; i < m_binds.length; i++) {
				byte[] buf = DataConverter.convertObjectToBytes(m_binds[i],
								kdbTypes[i], connection.getEncoding());
				if (buf == null)
					encodedSize += 4;
				else
					encodedSize += 4 + buf.length;
			}
		}

        // Total size = 4 (length of bind message length)
        // + 1 + N ('P' + null terminated portal name)
        // + 1 + N ('S' + null terminated statement name)
        // + 2 ( number of parameter format codes )
        // + N (N parameter format codes)
        // + 2 (number of parameter values)
        // + N (length of parameter value , includes +4 for the length and N for
        // the value
        // +2 (number of result value format codes (0-1, 0=default, 1=all
        // binary)
        if(connection.getKBProtocolVersion() >= 30300)
            encodedSize = 4
                + (encodedPortalName == null ? 0 : encodedPortalName.length) + 1
                + (encodedStatementName == null ? 0 : encodedStatementName.length) + 1 
                + 2 
                + m_binds.length * 2 
                + 2 
                + encodedSize + 2 + 4; //4 for Number of Exec Depends on.
        else
            encodedSize = 4
                + (encodedPortalName == null ? 0 : encodedPortalName.length) + 1
                + (encodedStatementName == null ? 0 : encodedStatementName.length) + 1 
                + 2 
                + m_binds.length * 2 
                + 2 
                + encodedSize + 2;


        // Example of the size for protocol below 30300: portal "PORTAL_1", statement "S_1" and two
        // values of 4 and 5 bytes give 4 + 9 + 4 + 2 + 4 + 2 + 17 + 2 = 44. A size above
        // 1073741823 is rejected before any byte of the message is written.
        if (encodedSize > 1073741823L) {
            throw new KSQLException(
                    "Bind message length {0} too long.  This can be caused by very large or incorrect length specifications on InputStream parameters.",
                    new Long(encodedSize));
        }

        // The size is cast to int only after the range check, so the cast cannot overflow.
        KB_Stream.SendChar('B');
        KB_Stream.SendInteger((int) encodedSize, 4);

        // Total binding portal source name
        if (encodedPortalName != null) {
            KB_Stream.Send(encodedPortalName);
        }
        // followed by 0
        KB_Stream.SendChar(0);

        // statement name
        if (encodedStatementName != null) {
            KB_Stream.Send(encodedStatementName);
        }
        // followed by 0
        KB_Stream.SendChar(0);

        // parameter format
        KB_Stream.SendInteger(m_binds.length, 2);
        // Binary format (1) goes to BLOB and CLOB values, XML values given as byte[] and types
        // Field.isBinary accepts; all others use text format (0).
        for (int i = 0; i < m_binds.length; i++) {
            // 以下判断是对用refcursor类型获取java.sql.REF_CURSOR的处理
            if (kdbTypes[i] == KBTypeInfo.KDB_BLOB
                    || kdbTypes[i] == KBTypeInfo.KDB_CLOB)
                KB_Stream.SendInteger(1, 2);
            else if (kdbTypes[i] == KBTypeInfo.KDB_XML && m_binds[i] instanceof byte[])
                KB_Stream.SendInteger(1, 2);
            else
                KB_Stream.SendInteger((Field.isBinary(new Oid(kdbTypes[i]))) ? 1 : 0, 2);
        }

		// The group count is written only for protocol 30300 and above, matching the 4 bytes added
		// to the size for that case.
		if (connection.getKBProtocolVersion() >= 30300) {
			//Number of Exec Depends on
			KB_Stream.SendInteger(paramGroupCount, 4);
		}
		// parameter count length
		KB_Stream.SendInteger(m_binds.length, 2);
		// Errors while writing values are kept rather than thrown, so the remaining groups and the
		// closing result-format field are still written before the exception is raised.
		KSQLException kse = null;
		for (j = 0; j < paramGroupCount; j++) {
			if (batch != null) {
				m_binds = (Object[]) ((Object[]) batch.elementAt(j))[1];
				m_binds_isSet = (boolean[]) ((Object[]) batch.elementAt(j))[2];
			}
			// check parameter
			for (int i = 0; i < m_binds_isSet.length; i++) {
				// An unset parameter records "kingbase.prep.param" with its 1-based index, but the
				// group's values are still written.
				if (!m_binds_isSet[i]) {
					kse = new KSQLException("kingbase.prep.param", new Integer(
							i + 1));
					break;
				}
			}
			// parameter values
			try {
				for (int i = 0; i < m_binds.length; i++) {
					// A null value, or one that converts to null, is sent as length -1, matching
					// the 4 bytes counted for it in the size pass.
					if (m_binds[i] == null)
						KB_Stream.SendInteger(-1, 4);
					else {
						byte[] buf = DataConverter.convertObjectToBytes(
								m_binds[i], kdbTypes[i], connection
										.getEncoding());
						if (buf == null)
							KB_Stream.SendInteger(-1, 4);
						else {
							KB_Stream.SendInteger(buf.length, 4);
							KB_Stream.Send(buf, buf.length);
						}
					}
				}
			} catch (IOException e) {
				kse = new KSQLException("kingbase.con.ioerror", e);
			} catch (SQLException ee) {
				kse = (KSQLException) ee;
			}
		}
		// result format
		KB_Stream.SendInteger(0, 2);
		// A result-format count of 0 asks for the default format for every column; the kept
		// exception is thrown only after it is written.
		if (kse != null)
			throw kse;
	}

    /**
     * Describe asks about a portal ('P') or a prepared statement ('S'); the length is 4 + 1 for
     * the type + the name + 1 for its terminator, e.g. an 8-byte name gives 14.
     */
    private void sendDescribe(byte[] name,byte type) throws IOException {

        // now describe the statement
        int encodedSize = 5 + (name == null ? 0 : name.length) + 1;

        KB_Stream.SendChar('D');
        KB_Stream.SendInteger(encodedSize, 4);
        KB_Stream.SendChar(type);
        if (name != null) {
            KB_Stream.Send(name);
        }
        KB_Stream.SendChar(0);
    }

    /**
     * For KDB protocol 3 <br>
     * Sends a parse statement. <br>
     * Parse statement message:<br>
     * Byte1('P')<br>
     * Int32 statement message length <br>
     * <br>
     * String statement name <br>
     * String statement <br>
     * Int16 parameter count <br>
     * Int32 paramter type,repeat parameter count to next time. <br>
     * <br>
     */

    private void sendParse() throws SQLException {
        try{
            // create a statement name
            byte[] encodedStatementName = null;
            // A statement that already has a name has been parsed, so no second Parse is sent.
            if (statement.getStatementName() != null) {
                return;
            }
    
            // The name is made here, and later Bind, Close and Describe messages refer to the
            // statement by it.
            statement.makeStatementName();
    
            encodedStatementName = statement.getStatementName().getBytes();
    
            // build the query.
            Parameter[] params = ((AbstractJdbc2Statement)statement).parameters;
            // Fragments and "$n" markers are interleaved, e.g. fragments "select ", " + ", "" with
            // two values give "select $1 + $2".
            byte[][] l_parts = new byte[(m_binds.length * 2) + 1][];
            int j = 0;
    
            int l_msgSize = 0;
            Encoding l_encoding = connection.getEncoding();
    
            // The type byte goes out first; nothing is flushed, so the length can be written after
            // all parts are encoded.
            KB_Stream.SendChar('P');
    
            for (int i = 0; i < m_binds.length; i++) {
                l_parts[j] = l_encoding.encode(m_sqlFrags[i]);
                l_msgSize += l_parts[j].length;
                j++;
                l_parts[j] = l_encoding.encode("$" + (i + 1));
                l_msgSize += l_parts[j].length;
                j++;
            }
            l_parts[j] = l_encoding.encode(m_sqlFrags[m_binds.length]);
            l_msgSize += l_parts[j].length;
    
            // Total size = 4 (length of message)
            // + N + 1 (statement name and terminator)
            // + N + 1 (statement and terminator?)
            // + N + 2 (parameter types and count)
            l_msgSize = 4
                    + (encodedStatementName == null ? 0 : encodedStatementName.length) + 1 + 
                    l_msgSize + 1 +
                    2 + 
                    (m_binds.length)*4;
    
            // Example: name "S_1" (3 bytes), 13 bytes of query text and two parameters give 4 + 4
            // + 13 + 1 + 2 + 8 = 32.
            KB_Stream.SendInteger(l_msgSize, 4);
    
            if (encodedStatementName != null) {
                KB_Stream.Send(encodedStatementName);
            }
            KB_Stream.SendChar(0);
    
            for (int k = 0; k < l_parts.length; k++) {
                KB_Stream.Send(l_parts[k]);
            }
            KB_Stream.SendChar(0);
    
            KB_Stream.SendInteger(m_binds.length, 2);
            int l=0;
            // One 4-byte type per parameter; for a function that does not return a cursor the
            // descriptors are offset by one, so value k takes descriptor k + 1.
            for (int k = 0; k < m_binds.length; k++) {
                if (((AbstractJdbc2Statement)statement).isFunction
                        && !((AbstractJdbc2Statement)statement).returnCursor)
                    l = k + 1;
                else
                    l = k;
    
                // As in sendBind, a return-mode descriptor with type 1790 is sent as KDB_VOID.
                if(params[l].parKDBType == 1790
                                        && params[l].parIOType == DatabaseMetaData.procedureColumnReturn)
                    KB_Stream.SendInteger(KBTypeInfo.KDB_VOID, 4);
                else
                    KB_Stream.SendInteger(params[l].parKDBType, 4);
            }
        }catch(IOException e){
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    
    }

    /**
     * Builds one 'Q' message with the values written into the text through toString, e.g.
     * fragments "select * from t where id=", "" and value 5 give "select * from t where id=5". A
     * null value becomes the word null, and no quotes are added.
     */
    private void sendSimpleQuery() throws SQLException {
		try{
            if(((AbstractJdbc2Connection)connection).ddlAutocommit && !connection.getAutoCommit()
                            && connection.getIsBegin() && Word.isDDl(statement.toString())){
                sendMessage("commit;/*sendSimpleQuery*/");
                if(connection.hasSavepoint()){
                    if(connection.getRollbackLevel() == 1){
                        connection.setHasSavepoint(false);
                    }
                }
            }
	    	// Same savepoint rule as the extended path: at rollback level 1 in an open
	    	// transaction, except for "commit;", a savepoint is set before the statement.
	    	if(connection.getRollbackLevel() == 1 && connection.getIsBegin()
	                && !m_sqlFrags[0].equalsIgnoreCase("commit;")){
	            sendMessage("SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
	            connection.setHasSavepoint(true);
	        }
            // Parts alternate fragment and value text, with the trailing fragment last, so the
            // array holds twice the value count plus one.
            byte[][] l_parts = new byte[(m_binds.length * 2) + 1][];
            int j = 0;

            // Starts at 4 to count the length field itself; the zero terminator is added when the
            // length is written.
            int l_msgSize = 4;
            Encoding l_encoding = connection.getEncoding();
            for (int i = 0; i < m_binds.length; i++) {
                l_parts[j] = l_encoding.encode(m_sqlFrags[i]);
                l_msgSize += l_parts[j].length;
                j++;
                //parameter value
                if(m_binds[i]==null){
                	l_parts[j] = l_encoding.encode("null".toString());
                }
                else
                l_parts[j] = l_encoding.encode(m_binds[i].toString());
                l_msgSize += l_parts[j].length;
                j++;
            }
            l_parts[j] = l_encoding.encode(m_sqlFrags[m_binds.length]);
            l_msgSize += l_parts[j].length;

            // sendBeginMessage reads its own reply up to 'Z' before this 'Q' is started, so the
            // two replies do not mix.
            if(!connection.getAutoCommit() && !connection.getIsBegin() && l_parts.length>=1 &&
                !m_sqlFrags[0].equalsIgnoreCase("begin") &&
                !m_sqlFrags[0].equalsIgnoreCase("begin;"))
                sendBeginMessage();

            KB_Stream.SendChar('Q');
            // Example: 20 bytes of text give a length of 4 + 20 + 1 = 25.
            KB_Stream.SendInteger(l_msgSize+1, 4);

            for (int k = 0; k < l_parts.length; k++) {
                KB_Stream.Send(l_parts[k]);
            }
            KB_Stream.SendChar(0);
            KB_Stream.flush();
        }catch(IOException ie){
            throw new KSQLException("kingbase.con.ioerror", ie);
        }
    }

    /**
     * Protocol 2 query: checks that every parameter is set, sends optional commit, savepoint and
     * begin, then writes 'Q', the text with values inlined and a zero byte, with no length field.
     */
    private void sendQueryPV2() throws SQLException {

        // check parameters
        for (int i = 0; i < m_binds_isSet.length; i++) {
            if (!m_binds_isSet[i]) {
                throw new KSQLException("kingbase.prep.param", new Integer(i + 1));
            }
        }
        try {
            if(((AbstractJdbc2Connection)connection).ddlAutocommit && !connection.getAutoCommit()
                    && connection.getIsBegin() && Word.isDDl(statement.toString())){
                sendMessagePV2("commit;/*sendQueryPV2*/");
                if(connection.hasSavepoint()){
                    if(connection.getRollbackLevel() == 1){
                        connection.setHasSavepoint(false);
                    }
                }
            }

            if(connection.getRollbackLevel() == 1 && connection.getIsBegin()
                    && !m_sqlFrags[0].equalsIgnoreCase("commit;")){
                sendMessagePV2("SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                connection.setHasSavepoint(true);
            }

            // The 'Q' type byte is written before the begin check; when a begin is needed,
            // sendBeginMessagePV2 writes its text after this byte and reads the reply, and a fresh
            // 'Q' starts the real query.
            KB_Stream.SendChar('Q');
            if(!connection.getAutoCommit() && !connection.getIsBegin() &&
                    !m_sqlFrags[0].equalsIgnoreCase("begin") &&
                    !m_sqlFrags[0].equalsIgnoreCase("begin;")){
                sendBeginMessagePV2();
                KB_Stream.SendChar('Q');
            }
            // Values go in as their toString text between the fragments, with no quoting.
            for (int i = 0; i < m_binds.length; i++) {
                KB_Stream.Send(connection.getEncoding().encode(m_sqlFrags[i]));
                KB_Stream.Send(connection.getEncoding().encode(m_binds[i].toString()));
            }
            KB_Stream.Send(connection.getEncoding().encode(m_sqlFrags[m_binds.length]));
            KB_Stream.SendChar(0);
            KB_Stream.flush();
        } catch (IOException ie) {
            throw new KSQLException("kingbase.con.ioerror", ie);
        }
    }

    /**
     * A row is always read so the stream stays aligned, but it is stored only while under the cap,
     * e.g. with maxRows 2 and 5 rows received only the first 2 are kept.
     */
    private void receiveTuplePV3(boolean isBinary) throws SQLException {
        if (fields == null) throw new KSQLException("kingbase.con.tuple");
        Object tuple = null;
        tuple = KB_Stream.ReceiveTuplePV3(fields.length, isBinary);
        if (isBinary) binaryCursor = true;
        if (maxRows == 0 || tuples.size() < maxRows) 
            tuples.addElement(tuple);
    }

    private void receiveTuplePV2(boolean isBinary) throws SQLException {
        if (fields == null) throw new KSQLException("kingbase.con.tuple");
        Object tuple = KB_Stream.ReceiveTuplePV2(fields.length, isBinary);
        if (isBinary) binaryCursor = true;
        if (maxRows == 0 || tuples.size() < maxRows) 
            tuples.addElement(tuple);
    }

    /**
     * The length counts its 4 bytes and the terminator, so the tag text is length minus 5 bytes
     * and the terminator is read separately.
     */
    private void receiveCommandStatusPV3() throws SQLException {
        int l_len = KB_Stream.ReceiveIntegerR(4);
        status = connection.getEncoding().decode(KB_Stream.Receive(l_len - 5));
        KB_Stream.Receive(1);
        try {
            // Example: "INSERT 0 3" gives update_count 3 from the last word and insert_oid 0 from
            // the text between the first and last spaces.
            if (status.startsWith("INSERT") || status.startsWith("UPDATE")
                    || status.startsWith("DELETE") || status.startsWith("MOVE")
                    || status.startsWith("MERGE")) { // on MOVE update_count
                                                    // stores the number of
                                                    // rows moved.
                update_count = Integer.parseInt(status.substring(1 + status.lastIndexOf(' ')));
            }
            // Example: "EXECUTE INSERT 0 3" gives update_count 3, and insert_oid is read from the
            // text after "EXECUTE INSERT " up to the last space, here 0.
            if (status.startsWith("EXECUTE INSERT")
                    || status.startsWith("EXECUTE UPDATE")
                    || status.startsWith("EXECUTE DELETE")) {
                update_count = Integer.parseInt(status.substring(1 + status
                                .lastIndexOf(' ')));
                if (status.startsWith("EXECUTE INSERT")) {
                    int begin = ("EXECUTE INSERT".length() + 1);
                    int end = status.lastIndexOf(' ');
                    insert_oid = Long.parseLong(status.substring(begin, end));
                }
            }
			if (status.startsWith("INSERT")) {
				insert_oid = Long.parseLong(status.substring(1 + status
						.indexOf(' '), status.lastIndexOf(' ')));
			}

            // These tags keep the connection's transaction flags: BEGIN opens one, and COMMIT or
            // ROLLBACK (but not ROLLBACK TO SAVEPOINT) close it and clear the savepoint flag.
            if (status.startsWith("BEGIN")) {
                connection.setIsBegin(true);
            }
            if ((status.startsWith("COMMIT") || status.startsWith("ROLLBACK")) 
            		&& !status.startsWith("ROLLBACK TO SAVEPOINT")) {
                connection.setIsBegin(false);
                connection.setHasSavepoint(false);
            }
            // A SAVEPOINT, ROLLBACK TO SAVEPOINT or RELEASE tag clears an existing savepoint flag.
            if (connection.hasSavepoint() && 
                    (status.startsWith("SAVEPOINT") || 
                            status.startsWith("ROLLBACK TO SAVEPOINT") || 
                            status.startsWith("RELEASE"))) {
                connection.setHasSavepoint(false);
            }
			// Only a tag of exactly three words changes fetchPosition, taking the third word as an
			// int; a two-word tag leaves it unchanged.
			if (status.startsWith("FETCH") || status.startsWith("MOVE")) {
				StringTokenizer st = new StringTokenizer(status);
				String[] words = new String[st.countTokens()];
				int i = 0;
				while (st.hasMoreTokens()) {
					words[i] = st.nextToken();
					i++;
				}
				if (words.length == 3)
					fetchPosition = Integer.parseInt(words[2]);
			}
        } catch (NumberFormatException nfe) {
            throw new KSQLException("kingbase.con.fathom", status);
        }
    }

    /**
     * Protocol 2 status is a zero-terminated string; unlike protocol 3 it never clears the
     * savepoint flag and reads no insert value from EXECUTE INSERT tags.
     */
    private void receiveCommandStatusPV2() throws SQLException {
        status = KB_Stream.ReceiveString(connection.getEncoding());
        try {
            if (status.startsWith("INSERT") || status.startsWith("UPDATE")
                    || status.startsWith("DELETE") || status.startsWith("MOVE") 
                    || status.startsWith("MERGE")) { // on MOVE update_count
                                                    // stores the number of
                                                    // rows moved.
                update_count = Integer.parseInt(status.substring(1 + status.lastIndexOf(' ')));
            }
            if (status.startsWith("EXECUTE INSERT")
                    || status.startsWith("EXECUTE UPDATE")
                    || status.startsWith("EXECUTE DELETE")) {
                update_count = Integer.parseInt(status.substring(1 + status
                                .lastIndexOf(' ')));
            }
			if (status.startsWith("INSERT")) {
				insert_oid = Long.parseLong(status.substring(1 + status
						.indexOf(' '), status.lastIndexOf(' ')));
			}
			if (status.startsWith("BEGIN")) {
				connection.setIsBegin(true);
			}
			if ((status.startsWith("COMMIT") || status.startsWith("ROLLBACK")) 
					&& !status.startsWith("ROLLBACK TO SAVEPOINT")) {
				connection.setIsBegin(false);
			}
        } catch (NumberFormatException nfe) {
            throw new KSQLException("kingbase.con.fathom", status);
        }
    }

    /**
     * Reads a protocol 30100+ row description. Rows collected so far are cleared so they cannot
     * mix with the new columns; per column it reads the name, table OID, column position, type
     * OID, 2-byte length, 4-byte modifier, 1-byte not-null and 2-byte format code.
     */
    private void receiveFieldsPV31() throws SQLException {
        tuples.clear();
        KB_Stream.ReceiveIntegerR(4); // length
        int size = KB_Stream.ReceiveIntegerR(2);
        fields = new Field[size];
        for (int i = 0; i < fields.length; i++) {
            String typeName = KB_Stream.ReceiveString(connection.getEncoding());
            int oid_bytes = connection.getOidBytes();
            Oid tableOid = new Oid(KB_Stream.Receive(oid_bytes), oid_bytes);
            int tablePosition = KB_Stream.ReceiveIntegerR(2); // column position in the table
            Oid typeOid = new Oid(KB_Stream.Receive(oid_bytes), oid_bytes);
            int typeLength = KB_Stream.ReceiveIntegerR(2);
            int typeModifier = KB_Stream.ReceiveIntegerR(4);
            int typeNotNull = KB_Stream.ReceiveIntegerR(1);
            int formatCode = KB_Stream.ReceiveIntegerR(2);

            boolean isDBLink = false;
            // for sys_dblink
            if(typeOid.getIntValue() == KBTypeInfo.KDB_OID && (typeModifier == -2 || typeModifier == -3)){
                isDBLink = true;
                typeModifier = -1;
            }

            // Modifiers below -1 are made positive, e.g. -12 becomes 12, while -1 stays as is.
            if (typeModifier < -1) {
                typeModifier = Math.abs(typeModifier);
            }
            // Only protocol 30200 rewrites format code 2, to 1 for binary types and 0 for the
            // rest.
            if(connection.getKBProtocolVersion() == 30200 && formatCode == 2){
                // format code 2 becomes 1 for binary types and 0 for all others
                if(Field.isBinary(typeOid)){
                    formatCode = 1;
                }else{
                   formatCode = 0;
                }
            }
            fields[i] = new Field(tableOid, tablePosition, connection, typeName, typeOid,
                    typeLength, typeModifier, formatCode, typeNotNull, isDBLink);
        }
    }
    
    /**
     * Older row description: table OID, column position and the trailing 2-byte field are read and
     * dropped, and there is no not-null byte.
     */
    private void receiveFieldsPV3() throws SQLException {
        tuples.clear();
        KB_Stream.ReceiveIntegerR(4); // length.
        int size = KB_Stream.ReceiveIntegerR(2);
        fields = new Field[size];
        for (int i = 0; i < fields.length; i++) {
            String typeName = KB_Stream.ReceiveString(connection.getEncoding());
            int oid_bytes = connection.getOidBytes();
            new Oid(KB_Stream.Receive(oid_bytes), oid_bytes); // Table Oid
            KB_Stream.ReceiveIntegerR(2); // column position in the table
            Oid typeOid = new Oid(KB_Stream.Receive(oid_bytes), oid_bytes);
            int typeLenght = KB_Stream.ReceiveIntegerR(2);
            int typeModifier = KB_Stream.ReceiveIntegerR(4);
            KB_Stream.ReceiveIntegerR(2);
            if (typeModifier < -1) {
                typeModifier = Math.abs(typeModifier);
            }
            fields[i] = new Field(connection, typeName, typeOid, typeLenght, typeModifier);
        }
    }

    /**
     * Protocol 2 row description has only name, type, length and modifier; a second description in
     * one reply throws "kingbase.con.multres" because fields is already set.
     */
    private void receiveFieldsPV2() throws SQLException {
        tuples.clear();
        if (fields != null) 
            throw new KSQLException("kingbase.con.multres");
        int size = KB_Stream.ReceiveIntegerR(2);
        fields = new Field[size];
        for (int i = 0; i < fields.length; i++) {
            String typeName = KB_Stream.ReceiveString(connection.getEncoding());
            int oid_bytes = connection.getOidBytes();
            Oid typeOid = new Oid(KB_Stream.Receive(oid_bytes), oid_bytes);
            int typeLenght = KB_Stream.ReceiveIntegerR(2);
            int typeModifier = KB_Stream.ReceiveIntegerR(4);

            if (typeModifier < -1) {
                typeModifier = Math.abs(typeModifier);
            }
            fields[i] = new Field(connection, typeName, typeOid, typeLenght, typeModifier);
        }
    }

    /**
     * The statement must already have a name from an earlier Parse, because the Describe refers to
     * the prepared statement by that name.
     */
    public static void getParameterMetaData(BaseStatement statement) throws SQLException {
        QueryExecutor qe = new QueryExecutor();
        qe.statement = statement;

        qe.connection = statement.getKBConnection();
        qe.KB_Stream = qe.connection.getKBStream();
        qe.receiveMetaData();
    }

    /**
     * Sends Describe for the prepared statement and a Sync, then reads until 'Z': the parameter
     * description fills the parameter descriptors and a row description yields result set
     * metadata.
     */
    private void receiveMetaData() throws SQLException {

        synchronized (KB_Stream) {
            try {
                StringBuffer errorMessage = null;
                StringBuffer warningMessage = null;
                StringBuffer sqlState = null;
                boolean l_endReceiveMetaData = false;
                Encoding l_encoding = connection.getEncoding();
                byte[] bStatementName = l_encoding.encode(statement.getStatementName());
                int parameterNumber = 0;
                Parameter[] parameter = ((AbstractJdbc2Statement)statement).getParameter();
    
                sendDescribe(bStatementName,(byte)'S');
                sendSync();
    
                while (!l_endReceiveMetaData) {
                    int c = KB_Stream.ReceiveChar();
                    switch (c) {
                    case 'A': // Asynchronous Notify
                        int pid = KB_Stream.ReceiveInteger(4);
                        connection.addNotification(new Notification(KB_Stream.ReceiveString(l_encoding), pid));
                        break;

                    case '1': // Parse Complete (ignored)
                        KB_Stream.ReceiveInteger(4);
                        break;
    
                    case '2': // Bind Complete (ignored)
                        KB_Stream.ReceiveInteger(4);
                        break;
    
                    case '3': // Close Complete (ignored)
                        KB_Stream.ReceiveInteger(4);
                        break;
    
                    case 'E':
                        errorMessage = new StringBuffer();
                        sqlState = new StringBuffer();
                        receiveErrorAndWarning(errorMessage, null, sqlState, 'E');
                        break;
    
                    case 'N':
                        warningMessage = new StringBuffer();
                        sqlState = new StringBuffer();
                        receiveErrorAndWarning(null, warningMessage, sqlState, 'N');
                        statement.addWarning(warningMessage.toString(), sqlState.toString());
                        break;
    
                    case 'T':
                        // The row description is always read in the 30100+ layout here, whatever
                        // the protocol version.
                        receiveFieldsPV31();
                        break;
                    case 'Z': // backend ready for query, ignore for now :)
                        int readyLength = KB_Stream.ReceiveIntegerR(4);
    
                        if (readyLength != 5) throw new KSQLException("kingbase.con.setup");
                        char l_tStatus = (char) KB_Stream.ReceiveChar();
                        l_endReceiveMetaData = true;
                        break;
    
                    // NoData leaves fields null, so no result set metadata is set for statements
                    // that return no rows.
                    case 'n':
                        KB_Stream.ReceiveIntegerR(4); // length
                        break;
                    case 't': { // ParameterDescription Message
                        KB_Stream.ReceiveIntegerR(4); // len, unused
                        parameterNumber = KB_Stream.ReceiveIntegerR(2);
                        for (int i = 0; i < parameterNumber; i++) {
                            int oid_bytes = connection.getOidBytes();
                            Oid typeOID = new Oid(KB_Stream.Receive(oid_bytes), oid_bytes);
                            int typeModifier = 0;
                            int typeNotNull = 0;
                            if (connection.getDatabaseVersion() >= 40100) {
                                typeModifier = KB_Stream.ReceiveIntegerR(4);
                                typeNotNull = KB_Stream.ReceiveIntegerR(1);
                            }
                            parameter[i].parSQLType = typeOID.getIntValue();
                            parameter[i].parKDBType = typeOID.getIntValue();
                            parameter[i].parPrecision = typeModifier;
                            parameter[i].nullable = typeNotNull;
                        }
                    }
                        break;
                    default:
                        throw new KSQLException("kingbase.con.type", new Character((char) c));
                    }
                }
    
                // Once 'Z' is read, an error rolls back the implicit savepoint or the open
                // transaction, under the same rules as the other reply readers, and is then
                // raised.
                if (errorMessage != null) {
                    String message = errorMessage.toString();
                    int errCode = 0;
                    if(connection.getIsBegin()){
						if (connection.hasSavepoint()) {
							if (connection.getRollbackLevel() == 1) {
								sendMessage("ROLLBACK TO SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
								connection.setHasSavepoint(false);
							}
						} else
							sendMessage("ROLLBACK/*receiveMetaData()*/");
					}
                    throw new SQLException("[KingbaseES Server]" + message, sqlState.toString(), errCode);
                }
                // Same conversion as in processResultSetExtended: raw OID, modifier and not-null
                // byte become SQL type, type name, nullability, precision and scale.
                if (parameterNumber > 0) {
                    Oid typeOID;
                    int typeModifier;
                    int typeNotNull;
                    String pgType;
                    int sqlType;
                    for (int i = 0; i < parameterNumber; i++) {
                        typeOID = new Oid(parameter[i].parSQLType, connection.getOidBytes());
                        typeModifier = parameter[i].parPrecision;
                        typeNotNull = parameter[i].nullable;
                        // Translate the PG_DATABASE_TYPE to JAVA TYPE
                        pgType = connection.getPGType(typeOID);
                        sqlType = connection.getSQLType(typeOID);
                        pgType = KBTypeInfo.getDatabaseTypeName(typeOID, typeModifier, connection,
                                pgType);
                        if(pgType.equalsIgnoreCase("TEXT")){
                            pgType="LONGVARCHAR";
                        }
                        else if (pgType.equalsIgnoreCase("BYTEA")){
                            pgType="VARBINARY";
                        }
                        parameter[i].parIOType = ParameterMetaData.parameterModeIn;
                        parameter[i].parSQLType = sqlType;
                        parameter[i].parSYSTypeName = pgType;
                        parameter[i].colName = null;
                        if (typeNotNull == 2) {
                            parameter[i].nullable = ParameterMetaData.parameterNullableUnknown;
                        } else {
                            parameter[i].nullable = typeNotNull > 0 ? ParameterMetaData.parameterNoNulls
                                    : ParameterMetaData.parameterNullable;
                        }
                        {
                            // precision: colSize, length: colCharOctetLength,
                            // scale: decimal digits, radix
                            HashMap map = KBTypeInfo.getTypeMetaData(sqlType, typeModifier,
                                    (connection).getVarhdrsz());
                            parameter[i].parPrecision = (Integer)map.get("precision");
                            parameter[i].parScale = (Integer)map.get("scale");
                        }
                    }
                }
                // Metadata is set only when a row description arrived; the result set built for it
                // holds no rows.
                if (fields != null) {
                    if (rs != null)
                        rs.reInit(fields, tuples, status, update_count, insert_oid, binaryCursor);
                    else
                        rs = statement.createResultSet(fields, tuples, status, update_count,
                                insert_oid, binaryCursor);
                    statement.setResultSetMetaData(rs.getMetaData());
                }
            } catch (IOException e) {
                throw new KSQLException("kingbase.con.ioerror", e);
            }
        }
    }
    
    /**
	* Describes the line of the query on which an error position lies,
	* counting the line breaks before that position.
	* @param loc character position of the error
	* @return text naming the line of the error
	*/
    private String reportErrorPosition(int loc) {
        int loc_line = 1;
        String p_sql = getQuery();
        for (int cno = 0; cno < p_sql.length(); cno++) {
        	char ch = p_sql.charAt(cno);
        	// There are two newline characters
        	if (ch == '\r' || ch == '\n') {
        		if (cno >= loc) {
        			break;
        		}
        		loc_line += 1;
        	}
        }    	
    	return " Line ".concat(Integer.toString(loc_line)).
		concat(" at SQL statement");         		    			               
    }
    		            
    /**
     * Receive the field information<br>
     * Used to receive error or warning information<br>
     * Construct error, warning
     * 
     * @param errorMessage stores the error information
     * @param warningMessage stores the warning information
     * @param state receives the SQL state
     * @param kbpackage 'E' for an error, 'N' for a notice
     * @throws SQLException
     */
    private void receiveErrorAndWarning(
    		StringBuffer errorMessage, StringBuffer warningMessage, StringBuffer state, char kbpackage) throws SQLException {
        StringBuffer hint = new StringBuffer();
        
        // Each field is a type byte and a zero-terminated string; a zero type byte or a used-up
        // length ends the loop.
        int length = KB_Stream.ReceiveIntegerR(4);
        String errSeverity = null;
        String errLineNum = null;
        String errLoc = null;
        String errQuery = null;
        String errPrimary = null;
        String errWhere = null;
        length -= 4;
		while (true) {
            int ch = KB_Stream.ReceiveChar();
            if (ch == 0 || length <= 0)
                break;
            String s = KB_Stream.ReceiveString(connection.getEncoding());

            // The remaining length goes down by the string's character count plus one, or by one
            // for an empty string.
            if(s != null && s.length()>0)
                length -= (s.length() + 1);
            else
                --length;

            if (ch == 'p') {
                errLoc = " at character ".concat(s).concat(" column");
            }
            if (ch == 'q') {
            	errQuery = "\n> ".concat(s).concat("\n");
            }
            // The position field is parsed as an int and turned into a line number through
            // reportErrorPosition, which reads the static query text.
            if (ch == 'P') {
            	int loc = Integer.parseInt(s);
            	errLineNum = reportErrorPosition(loc);  // Get the line number
            }
            if (ch == 'W') {
            	errWhere = s; // Get Where stuff
            }
            if (ch == 'S') {
            	errSeverity = s.concat(": "); // Get the display information
            }
            if (ch == 'M') { // information main part
            	errPrimary= s;
            } else if (ch == 'C') {// information code
                state.append(s);
            }
            if (ch == 'H'){ // information hint 
                hint.append("\n" + "HINT: " + s);
            }
        }

        // Combine various available information errors
        if (errorMessage != null && kbpackage == 'E') {
        	if(errSeverity != null) 
        		errorMessage.append(errSeverity);
        	if(errWhere != null) 
        		errorMessage.append(errWhere);
        	if(errQuery != null) 
        		errorMessage.append(errQuery);
        	if(errPrimary != null) 
        		errorMessage.append(errPrimary);
        	if(errLineNum != null) 
        		errorMessage.append(errLineNum);
        	if(errLoc != null) 
        		errorMessage.append(errLoc);
        	errorMessage.append(hint);
        }  
        else if (warningMessage != null && kbpackage == 'N') {
        	if(errSeverity != null) 
        		warningMessage.append(errSeverity);
        	if(errWhere != null) 
        		warningMessage.append(errWhere);
        	if(errQuery != null) 
        		warningMessage.append(errQuery);
        	if(errPrimary != null) 
        		warningMessage.append(errPrimary);
        	if(errLineNum != null) 
        		warningMessage.append(errLineNum);
        	if(errLoc != null) 
        		warningMessage.append(errLoc);
        	warningMessage.append(hint);
        }
    }
     
    /**
     * Sends "beGIN;" as a simple query and reads its reply up to 'Z' before the caller sends its
     * own statement. A BEGIN status tag sets the connection's isBegin flag through
     * receiveCommandStatusPV3.
     */
    private void sendBeginMessage() throws SQLException {
    	if ( Driver.isDebug ) {
    		Driver.debug("sendBeginMessage begin");
    	}
    	StringBuffer errorMessage = null;
    	StringBuffer warningMessage = null;
    	StringBuffer sqlState = null;
    	try {
    		Encoding l_encoding = connection.getEncoding();
    		KB_Stream.SendChar('Q');
    		// 11 is the 4-byte length plus the 6 bytes of "beGIN;" plus the terminator.
    		KB_Stream.SendInteger(7 + 4, 4);
    		KB_Stream.Send(l_encoding.encode("beGIN;"));
    		KB_Stream.SendChar(0);
    		KB_Stream.flush();
    		boolean l_endQuery = false;
    		while (!l_endQuery) {
    			int c = KB_Stream.ReceiveChar();
    			switch (c) {
    				case 'A': // Asynchronous Notify
    					int pid = KB_Stream.ReceiveInteger(4);
    					String msg = KB_Stream.ReceiveString(connection
    							.getEncoding());
    					connection.addNotification(new Notification(msg, pid));
    					break;
    				case 'B': // Binary Data Transfer
    					receiveTuplePV3(true);
    					break;
    				case 'C': // Command Status
    					receiveCommandStatusPV3();
    					break;
    				case 'D': // Text Data Transfer
    					receiveTuplePV3(false);
    					break;
    				case 'E':
    					errorMessage = new StringBuffer();
    					sqlState = new StringBuffer();
    					receiveErrorAndWarning(errorMessage, null, sqlState, 'E');
    					break;
    				case 'I': // Empty Query
    					KB_Stream.ReceiveChar();
    					break;
    				case 'N': // Notice Response
    					warningMessage = new StringBuffer();
    					sqlState = new StringBuffer();
    					receiveErrorAndWarning(null, warningMessage, sqlState, 'N');
    					statement.addWarning(warningMessage.toString(), sqlState
    							.toString());
    					break;
    				case 'P': // Portal Name??
    					String pname = KB_Stream.ReceiveString(connection
    							.getEncoding());
    					break;
    				case 'S':
    					int l_len = KB_Stream.ReceiveIntegerR(4);
    					String l_pStatus = connection.getEncoding().decode(
    							KB_Stream.Receive(l_len - 4));
    					if (Driver.isDebug) {
    						Driver.debug("ParameterStatus=" + l_pStatus);
    						Driver.logStream.flush();
    					}
    					break;
    				case 'T':
    					if (connection.getKBProtocolVersion() >= 30100) {
    						receiveFieldsPV31();
    					} else {
    						receiveFieldsPV3();
    					}
    					break;
    				case 'Z': // backend ready for query, ignore for now :)
    					int readyLength = KB_Stream.ReceiveIntegerR(4);
    
    					if (readyLength != 5)
    						throw new KSQLException("kingbase.con.setup");
    					char l_tStatus = (char) KB_Stream.ReceiveChar();
    					l_endQuery = true;
    					break;
    				default:
    					throw new KSQLException("kingbase.con.type", new Character(
    							(char) c));
    			}
    		}
    
    		// A server error is raised inside the try, so like I/O failures it reaches the caller
    		// wrapped as "kingbase.con.ioerror".
    		if (errorMessage != null) {
    			String message = errorMessage.toString();
    			int errCode = 0;
    			throw new SQLException("[Kingbase Server]" + message, sqlState
    					.toString(), errCode);
    		}
    	} catch (Exception e) {
    		throw new KSQLException("kingbase.con.ioerror", e);
    	}
    
    }
    
	/**
	 * Writes only the begin text and terminator; the caller has already written the 'Q' type byte,
	 * and protocol 2 has no length field. The reply is read up to 'Z' before the caller continues.
	 */
	private void sendBeginMessagePV2() throws SQLException {
        if ( Driver.isDebug ) {
        	Driver.debug("sendBeginMessagePV2 begin");
        }
        StringBuffer errorMessage = null;
        String sqlState = null;
        try {
        	Encoding l_encoding = connection.getEncoding();
            KB_Stream.Send(l_encoding.encode("beGIn;"));
            KB_Stream.SendChar(0);
            KB_Stream.flush();
        	if (Driver.isDebug) {
                Driver.debug("SQL: BEGIN;"); 
                Driver.logStream.flush();
            }
            
            boolean l_endQuery = false;
            while (!l_endQuery)
            {
                int c = KB_Stream.ReceiveChar();
                switch (c)
                {
                case 'A':  // Asynchronous Notify
                    int pid = KB_Stream.ReceiveInteger(4);
                    String msg = KB_Stream.ReceiveString(connection.getEncoding());
                    connection.addNotification(new Notification(msg, pid));
                    break;
                case 'B':  // Binary Data Transfer
                    receiveTuplePV2(true);
                    break;
                case 'C':  // Command Status
                    receiveCommandStatusPV2();
                    break;
                case 'D':  // Text Data Transfer
                    receiveTuplePV2(false);
                    break;
                case 'E':
                    if (errorMessage == null)
                        errorMessage = new StringBuffer();
                    errorMessage.append(KB_Stream.ReceiveString(connection.getEncoding()));
                    break;
                case 'I':  // Empty Query
                    KB_Stream.ReceiveChar();
                    break;
                case 'N':  // Notice Response
                    statement.addWarning(KB_Stream.ReceiveString(connection.getEncoding()),null);
                    break;
                case 'P':  // Portal Name??
                    String pname = KB_Stream.ReceiveString(connection.getEncoding());
                    break;
                case 'T':
                    receiveFieldsPV2();
                    break;
                case 'Z':  // backend ready for query, ignore for now :)
                    l_endQuery = true;
                    break;
                default:
                    throw new KSQLException("kingbase.con.type", new Character((char)c));
                }
            }
            if (errorMessage != null)
            {
                String message = errorMessage.toString();
                int errCode = 0;
                throw new SQLException("[Kingbase Server]" + message, sqlState, errCode);
            }
		} catch (Exception e) {
			throw new KSQLException("kingbase.con.ioerror", e);

		}
    }
     
    /**
     * Sends one statement as a simple query and reads its whole reply; status tags pass through
     * receiveCommandStatusPV3, so they update status and the connection's transaction and
     * savepoint flags. Any error, server or I/O, is thrown as "kingbase.con.ioerror".
     */
    private void sendMessage(String sql) throws SQLException {
        StringBuffer errorMessage = null;
        StringBuffer warningMessage = null;
        StringBuffer sqlState = null;
        try {
            Encoding l_encoding = connection.getEncoding();
            KB_Stream.SendChar('Q');
            // The length adds 4 for the length field and 1 for the terminator to the statement's
            // character count.
            KB_Stream.SendInteger(4+sql.length()+1,4);
            KB_Stream.Send(l_encoding.encode(sql));
            KB_Stream.SendChar(0);
            KB_Stream.flush();
            boolean l_endQuery = false;
            while (!l_endQuery)
            {
                int c = KB_Stream.ReceiveChar();
                switch (c)
                {
                case 'A':  // Asynchronous Notify
                    int pid = KB_Stream.ReceiveInteger(4);
                    String msg = KB_Stream.ReceiveString(connection.getEncoding());
                    connection.addNotification(new Notification(msg, pid));
                    break;
                case 'B':  // Binary Data Transfer
                    receiveTuplePV3(true);
                    break;
                case 'C':  // Command Status
                    receiveCommandStatusPV3();
                    break;
                case 'D':  // Text Data Transfer
                    receiveTuplePV3(false);
                    break;
                case 'E':
                    errorMessage = new StringBuffer();
                    sqlState = new StringBuffer();
                    receiveErrorAndWarning(errorMessage, null, sqlState, 'E');
                    break;
                case 'I':  // Empty Query
                    KB_Stream.ReceiveChar();
                    break;
                case 'N':  // Notice Response
                    warningMessage = new StringBuffer();
                    sqlState = new StringBuffer();
                    receiveErrorAndWarning(null, warningMessage, sqlState, 'N');
                    statement.addWarning(warningMessage.toString(), sqlState.toString());
                    break;
                case 'P':  // Portal Name??
                    String pname = KB_Stream.ReceiveString(connection.getEncoding());
                    break;
                case 'S':
                    int l_len = KB_Stream.ReceiveIntegerR(4);
                    String l_pStatus = connection.getEncoding().decode(KB_Stream.Receive(l_len - 4));
                    if (Driver.isDebug)
                    {
                    Driver.debug("ParameterStatus=" + l_pStatus);
                    Driver.logStream.flush();
                    }
                    break;
                case 'T':
                    if (connection.getKBProtocolVersion() >= 30100)
                        receiveFieldsPV31();
                    else
                        receiveFieldsPV3();
                    break;
                case 'Z':  // backend ready for query, ignore for now :)
                    int readyLength = KB_Stream.ReceiveIntegerR(4);

                    if (readyLength != 5) throw new KSQLException("kingbase.con.setup");
                    char l_tStatus = (char)KB_Stream.ReceiveChar();
                    l_endQuery = true;
                    break;
                default:
                    throw new KSQLException("kingbase.con.type", new Character((char)c));
                }
            }
            if (errorMessage != null)
            {
                String message = errorMessage.toString();
                int errCode = 0;
                throw new SQLException("[Kingbase Server]" + message, sqlState.toString(), errCode);
            }
        } catch (Exception e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }
    
    /**
     * Protocol 2 version of sendMessage: 'Q', the text and a zero byte with no length, then the
     * reply read up to 'Z'; errors also come back wrapped as "kingbase.con.ioerror".
     */
    private void sendMessagePV2(String sql) throws SQLException {
	
    	StringBuffer errorMessage = null;
    	String sqlState = null;
    	try {
    		Encoding l_encoding = connection.getEncoding();
    		KB_Stream.SendChar('Q');
    		KB_Stream.Send(l_encoding.encode(sql));
    		KB_Stream.SendChar(0);
    		KB_Stream.flush();
    		if (Driver.isDebug) {
    			Driver.debug("SQL: BEGIN;");
    			Driver.logStream.flush();
    		}
    
    		boolean l_endQuery = false;
    		while (!l_endQuery) {
    			int c = KB_Stream.ReceiveChar();
    			switch (c) {
    				case 'A': // Asynchronous Notify
    					int pid = KB_Stream.ReceiveInteger(4);
    					String msg = KB_Stream.ReceiveString(connection
    							.getEncoding());
    					connection.addNotification(new Notification(msg, pid));
    					break;
    				case 'B': // Binary Data Transfer
    					receiveTuplePV2(true);
    					break;
    				case 'C': // Command Status
    					receiveCommandStatusPV2();
    					break;
    				case 'D': // Text Data Transfer
    					receiveTuplePV2(false);
    					break;
    				case 'E':
    					if (errorMessage == null)
    						errorMessage = new StringBuffer();
    					errorMessage.append(KB_Stream.ReceiveString(connection
    							.getEncoding()));
    					break;
    				case 'I': // Empty Query
    					KB_Stream.ReceiveChar();
    					break;
    				case 'N': // Notice Response
    					statement.addWarning(KB_Stream.ReceiveString(connection
    							.getEncoding()), null);
    					break;
    				case 'P': // Portal Name??
    					String pname = KB_Stream.ReceiveString(connection
    							.getEncoding());
    					break;
    				case 'T':
    					receiveFieldsPV2();
    					break;
    				case 'Z': // backend ready for query, ignore for now :)
    					l_endQuery = true;
    					break;
    				default:
    					throw new KSQLException("kingbase.con.type", new Character(
    							(char) c));
    			}
    		}
    		if (errorMessage != null) {
    			String message = errorMessage.toString();
    			int errCode = 0;
    			throw new SQLException("[Kingbase Server]" + message, sqlState,
    					errCode);
    		}
    	} catch (Exception e) {
    		throw new KSQLException("kingbase.con.ioerror", e);
    
    	}
    }
    
    /**
     * Closes the prepared statement of stmt on the server.
     * 
     * @exception SQLException
     */
    public void closeStatementExtended(AbstractJdbc2Statement stmt) throws SQLException {
        // Sets this instance's statement, connection and stream from the argument, so it runs on
        // its own rather than after a static entry point.
        String name = stmt.getStatementName();

        StringBuffer errorMessage = null;
        StringBuffer warningMessage = null;
        StringBuffer sqlState = null;
        boolean l_endReceiveMetaData = false;

        statement = stmt;
        connection = stmt.getKBConnection();
        KB_Stream = connection.getKBStream();
        synchronized (KB_Stream) {
            // A null name sends a Close with an empty name; Sync flushes it, and the loop reads
            // the completion, notices and errors up to 'Z'.
            sendClose(name == null ? null : name.getBytes(),(byte) 'S');
            sendSync();

            while (!l_endReceiveMetaData) {
                int c = KB_Stream.ReceiveChar();
                switch (c) {

                case '3': // Close Complete (ignored)
                    KB_Stream.ReceiveInteger(4);
                    break;

                case 'E':
                    errorMessage = new StringBuffer();
                    sqlState = new StringBuffer();
                    receiveErrorAndWarning(errorMessage, null, sqlState, 'E');
                    break;

                case 'N':
                    warningMessage = new StringBuffer();
                    sqlState = new StringBuffer();
                    receiveErrorAndWarning(null, warningMessage, sqlState, 'N');
                    statement.addWarning(warningMessage.toString(), sqlState.toString());
                    break;

                case 'Z': // backend ready for query, ignore for now :)
                    int readyLength = KB_Stream.ReceiveIntegerR(4);

                    if (readyLength != 5) throw new KSQLException("kingbase.con.setup");
                    char l_tStatus = (char) KB_Stream.ReceiveChar();
                    l_endReceiveMetaData = true;
                    break;

                default:
                    throw new KSQLException("kingbase.con.type", new Character((char) c));
                }
            }

            // The server error is raised only after 'Z', so the stream is left at a message
            // boundary.
            if (errorMessage != null) {
                String message = errorMessage.toString();
                int errCode = 0;
                throw new SQLException("[KingbaseES Server]" + message, sqlState.toString(), errCode);
            }
        }
    }

    /**
     * Prepares a statement only to learn its metadata: it runs the same commit, savepoint and
     * begin steps as sendQueryPV3, sends Parse, and lets receiveMetaData send Describe and Sync
     * and read the reply.
     */
    public static void parseForMetaData(String[] sqlFrag, Object[] objects, boolean[] m_bind_isSet, BaseStatement statement) throws SQLException {
        QueryExecutor qe = new QueryExecutor();
        qe.statement = statement;

        qe.connection = statement.getKBConnection();
        qe.KB_Stream = qe.connection.getKBStream();
        qe.m_binds = objects;
        qe.m_binds_isSet = m_bind_isSet;
        qe.m_sqlFrags = sqlFrag;
        // The whole sequence holds the stream lock, because Parse is only buffered and its
        // completion is read inside receiveMetaData.
        synchronized (qe.KB_Stream) {
            if(((AbstractJdbc2Connection)qe.connection).ddlAutocommit && !qe.connection.getAutoCommit()
                    && qe.connection.getIsBegin() && Word.isDDl(statement.toString())){
                qe.sendMessage("commit;/*parseForMetaData*/");
                if(qe.connection.hasSavepoint()){
                    if(qe.connection.getRollbackLevel() == 1)
                        qe.connection.setHasSavepoint(false);
                }
            }
            if(qe.connection.getRollbackLevel() == 1 && qe.connection.getIsBegin()
                    && !qe.m_sqlFrags[0].equalsIgnoreCase("commit;")){
                qe.sendMessage("SAVEPOINT JDBC_IMPLICIT_SAVEPOINT");
                qe.connection.setHasSavepoint(true);
            }
    
            if (!qe.connection.getAutoCommit() && !qe.connection.getIsBegin()
                    && !qe.m_sqlFrags[0].equalsIgnoreCase("begin")
                    && !qe.m_sqlFrags[0].equalsIgnoreCase("begin;"))
                qe.sendBeginMessage();
    
            // isParseSended is set after Parse so a later sendQueryPV3 skips both Parse and the
            // pre-DDL commit for this statement.
            qe.sendParse();
            ((AbstractJdbc3Statement)qe.statement).isParseSended = true;
            qe.receiveMetaData();
        }
    }
}
