/*
 * Builds and runs one JDBC connection to the database server. openConnection copies lower-cased
 * connection properties into fields and opens a TCP/IP, Unix-socket or shared-memory stream. It
 * then runs the version-3 or version-2 startup handshake, which authenticates, reads the server
 * parameters and issues setup SQL through execSQL. If the server rejects the requested protocol,
 * parseErrorMessage reopens the stream and retries with a lower entry of the Protocols table. Once
 * connected, transactions, type lookups, warnings, notifications and query cancellation use the
 * stream held in KB_Stream or SQL run by execSQL. The three type caches are static, so every
 * connection shares them, while the stream, encoding, version numbers and transaction flags belong
 * to each connection and are meaningful only after a successful openConnection.
 */
package com.mirozo.jdbc2;

import com.mirozo.Driver;
import com.mirozo.KBNotification;
import com.mirozo.core.BaseConnection;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Encoding;
import com.mirozo.core.KB_Stream;
import com.mirozo.core.KB_Stream_Junix;
import com.mirozo.core.KB_Stream_Shm;
import com.mirozo.core.KB_Stream_Tcpip;
import com.mirozo.core.QueryExecutor;
import com.mirozo.core.StartupPacket;
import com.mirozo.fastpath.Fastpath;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.CachedResultSet;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KBobject;
import com.mirozo.util.KSQLException;
import com.mirozo.util.MD5Digest;
import com.mirozo.util.Oid;
import com.mirozo.util.SHA512;
import com.mirozo.util.UnixCrypt;
import com.mirozo.util.WindowsAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 连接处理的公共实现，由各 JDBC 版本的连接子类共享。
 */

public abstract class AbstractJdbc2Connection implements BaseConnection
{

    // 与连接类型有关的变量:
    //
    private final int TCP_IP = 0; // TCP/IP 传输
    /**
     * Codes stored in connectionType; openConnection, parseErrorMessage and cancelQuery compare
     * against them to choose which stream class to construct for the same target.
     */
    private final int SHARED_MEMORY = 1; // 传输方式=shared memory
    private final int JUNIX = 2; //unix domain socket

    // 与后端通信的流
    //   
    private KB_Stream KB_Stream;

    // 连接参数
    protected String SYS_HOST;
    protected int SYS_PORT;
    protected String SYS_USER;
    /**
     * Login name actually sent: quotes removed by deEscapeString, uppercased when unquoted and
     * defaultUppercase is "true", or a single backslash under OSAuth, while SYS_USER keeps the raw
     * property text.
     */
    protected String username;
    protected String SYS_DATABASE;
    /**
     * Database name sent in the startup packet: outer quotes removed, and uppercased unless the
     * raw SYS_DATABASE both starts and ends with a double quote.
     */
    protected String databaseName;
    /**
     * Set to CONNECTION_BAD when openConnection starts and set to CONNECTION_OK only at the very
     * end of a completed V2 or V3 handshake.
     */
    protected boolean SYS_STATUS;
    protected boolean useSSL;
    protected boolean enableSavepoint = false;
    protected boolean escapeProcessing; //是否开启escape process
    protected boolean useServerPrepare = true;
    /**
     * When this stays null, the V3 handshake fills it from the JVM encoding; a value that differs
     * from the client_encoding the server reported triggers a set client_encoding statement.
     */
    protected String clientEncoding = null; //client_encoding的值，默认为jvm环境的获取。
    /**
     * Taken from the server_encoding status message during the V3 handshake, or queried with show
     * server_encoding when the server did not send that message.
     */
    private String serverEncoding = null;
    protected boolean caseSensitive = true; //默认大小写敏感
    protected boolean ExecutePreparedStatement = true;
    /**
     * Only a positive SavePreparedStatement value is stored; a missing, non-numeric, zero or
     * negative value leaves it at 0.
     */
    protected int savePreparedNum = 0; //SavePreparedStatement 参数的值
    protected boolean isSaveResultSet = false; //是否使用ResultSet的缓存功能
    /**
     * Rows per fetch; the FetchSize property replaces it only with a number of zero or more, and a
     * non-numeric value is ignored.
     */
    protected int fetchSize = 50;
    protected int connectionType = TCP_IP; // 默认连接 = TCP/IP
    /**
     * pid and ckey both come from the backend key message and are sent back by cancelQuery on a
     * separate stream; a pid of zero or less makes cancelQuery return without sending anything.
     */
    protected int pid; // PID backend; 用于取消后端


    protected int ckey; // 取消当前后端查询的安全密钥
    /**
     * Created lazily by addNotification and reset to null by getNotifications after copying, so it
     * is null whenever nothing is pending.
     */
    private Vector m_notifications;
    /**
     * Charset for decoding server strings; it starts at the default and is replaced after login
     * from the client encoding (V3) or from the database encoding query (V2).
     */
    private Encoding encoding = Encoding.defaultEncoding();
    private String dbVersionNumber; // 数据库版本号

    public boolean CONNECTION_OK = true;
    public boolean CONNECTION_BAD = false;

    /**
     * Client-side flag; on servers with major version 4 or higher setAutoCommit only changes this
     * flag, and commitSV4 and rollback return at once while it is true.
     */
    public boolean autoCommit = true;
    public boolean readOnly = false;

    public Driver this_driver; // 创建此连接的驱动

    // 请求URL
    private String this_url;
    private String cursor = null; //游标名

    /**
     * Both halves are overwritten from currentVersion at the start of every handshake attempt, so
     * after a downgrade they hold the version that was last tried.
     */
    private int KBProtocolVersionMajor = 2,
            KBProtocolVersionMinor = 0; // 连接的KingbaseES 协议版本

    /* 认证请求类型 */
    private static final int AUTH_REQ_OK = 0;
    /**
     * Authentication request codes from the server's 'R' message: the V3 handshake answers 3, 4, 5
     * and 11 with a password message, answers 7 through WindowsAuth, and fails on 1, 2 and 6.
     */
    private static final int AUTH_REQ_KRB4 = 1;
    private static final int AUTH_REQ_KRB5 = 2;
    private static final int AUTH_REQ_PASSWORD = 3;
    private static final int AUTH_REQ_CRYPT = 4;
    private static final int AUTH_REQ_MD5 = 5;
    private static final int AUTH_REQ_SCM = 6;
    private static final int AUTH_REQ_WINDOWS = 7;
    private static final int AUTH_REQ_SHA512 = 11;

    //缓存 oid 到 sql type 的映射。
    private static Hashtable sqlTypeCache = new Hashtable();
    //缓存 oid 到系统类型名的映射。
    private static Hashtable sysTypeCache = new Hashtable();
    //缓存系统类型名到 oid 的映射
    private static Hashtable typeOidCache = new Hashtable();

    //警告                       
    public SQLWarning firstWarning = null;


    /**
     * Level remembered by setTransactionIsolation and turned into SQL by getIsolationLevelSQL; it
     * starts at READ COMMITTED without asking the server.
     */
    private int isolationLevel =
            java.sql.Connection.TRANSACTION_READ_COMMITTED;
    /**
     * Open statements of this connection; commitSV3, setAutoCommitV3, releaseResource and
     * setIsBegin walk it and cast every element to AbstractJdbc2Statement, and isStatementClosed
     * treats absence from it as closed.
     */
    public Vector stmts = new Vector(0, 1);
    /**
     * Statement ids handed out by allocId, each an Integer below maxStmts; an id can be returned
     * again only after it has been removed from this vector.
     */
    public Vector allocIds = new Vector(0, 1);
    /**
     * Whether a server transaction is open; close, setAutoCommitV4, rollback and isClosed consult
     * it, and clearing it through setIsBegin also ends the declared cursors of every statement.
     */
    private boolean isTransactionBegin = false;
    public boolean isClientCursor = false;
    public boolean ddlAutocommit = false;

    // 此实例所属的KBFastPath对象,如果从未请求,则为null
    //
    private Fastpath fastpath = null;

    // 此实例所属的KBLargeObjectManager对象,如果没有请求,则为null
    //
    private LargeObjectManager largeobject = null;

    // 类型名到实现类名的映射
    private Hashtable objectTypes = new Hashtable();

    // 可分配的最大语句数
    //
    protected int maxStmts = 0;

    // The kingbase database metadata
    //
    protected DatabaseMetaData metadata; //元数据

    /**
     * Pairs of type name and implementing class name; initObjectTypes copies them into objectTypes
     * at the end of each handshake, and getObject instantiates the class by that name through
     * reflection.
     */
    private static final String[][] defaultObjectTypes = {
            {"box", "com.mirozo.geometric.SYSbox"},
            {"circle", "com.mirozo.geometric.SYScircle"},
            {"line", "com.mirozo.geometric.SYSline"},
            {"lseg", "com.mirozo.geometric.SYSlseg"},
            {"path", "com.mirozo.geometric.SYSpath"},
            {"point", "com.mirozo.geometric.SYSpoint"},
            {"polygon", "com.mirozo.geometric.SYSpolygon"},
            {"money", "com.mirozo.util.KBmoney"}};

    // 用户设置的类型映射
    protected Map typemap;

    /**
     * Parsed from the server version string; close, setAutoCommit and commit choose between V4 and
     * V3 behaviour from the major part, and a connect that failed early leaves it at 0.
     */
    private int databaseMajorVersion = 0;
    private int databaseMinorVersion = 0;
    private int patch = 0;

    // 共享内存选项
    private String shmOption;

    //Junix 连接所用的套接字工厂参数
    private String socketFactoryArg;

    /**
     * Driver-side width compared with the server-reported size_bits by checkCompatibility; equal
     * values mean compatible.
     */
    private int jdbc_size_bits = 32;
    private int size_bits = 32;//跟数据库端比较是否兼容，类似 oid_bits，但2者意义不同
    /**
     * Replaced by the xid_bits status message; getXidBytes divides by 8, so 32 gives 4 and 64
     * gives 8, which getSQLType maps to INTEGER and BIGINT.
     */
    private int xid_bits = 32;
    /**
     * Replaced by the oid_bits status message; getOidBytes divides by 8, so a 64-bit server makes
     * the oid type map to BIGINT instead of INTEGER.
     */
    private int oid_bits = 32;
    /**
     * Replaced by the varhdrsz status message in the V3 handshake and handed out unchanged by
     * getVarhdrsz.
     */
    private int varhdrsz = 4;

    // 在关闭连接的时候，是否同时关闭server.
    private boolean autoShutdown = false;
    //回滚的级别
    private int rollbackLevel = 0;
    private boolean extendedProtocol = true; //是否使用扩展协议
    private int loBuffer = 8192;//用于lob读写的缓存的设置

    //是否优化自动生成键的返回
    private boolean generatedKeyOptimize = false;

    //为用户指定的自动返回的主键字段集
    private Set generateSet = null;

    /**
     * useCompress, zipLevel and zipEncrypt are combined by genComm_Compress_Encrypt into
     * comm_Compress_Encrypt, which is sent to the server after login and also copied onto a TCP/IP
     * stream.
     */
    private boolean useCompress = false;
    private int zipLevel = 5;
    private boolean zipEncrypt = false;
    private int comm_Compress_Encrypt = 0;//comm_Compress_Encrypt

    //autoTransactionNum=0的话，表示不使用autoTransaction的模式
    //autoTransactionNum<0的话，表示以概率(N-1)/N跳过。
    //autoTransactionNum>0的话，表示以概率(1/N)跳过。
    protected int autoTransactionNum = 0;
    /**
     * When set, the V3 handshake sends it as search_path after quoting it with escapeLiteral.
     */
    private String defaultSchema;

    /**
     * When true, isClosed probes the link with a query instead of only testing whether the stream
     * reference is null.
     */
    private boolean checkConnection = false;

    //表示是否使用HA，如果使用HA，useHA表示方式
    private int useHA = 0;
    //重连的次数
    private int retryN = 10;
    /**
     * Seconds slept between handshake attempts in HA mode 1; multiplied by 1000 for Thread.sleep.
     */
    private int retryTimeout = 1; //second
    /**
     * Seeded from the clock; executeDML draws from it to decide, according to autoTransactionNum,
     * whether a DML call goes ahead.
     */
    private Random random = new Random(System.currentTimeMillis());
    protected BaseStatement baseStatement = null;

    //标识操作是否由lob类型的方法开始
    protected boolean beginByLob = false;

    /**
     * When set, added to the V3 startup packet; the V2 packet never carries it.
     */
    private String appName = null;

    /**
     * Acquired from the driver's shared timer on first use by getTimer and handed back once by
     * releaseTimer during close; volatile so purgeTimerTasks can read it without taking the lock.
     */
    private volatile Timer cancelTimer = null;

    //
    // 覆盖java.sql. Connection方法
    //

    public Statement createStatement() throws SQLException
    {
        //默认使用 forward_only 和 read_only 的方式
        return createStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }

    public abstract Statement createStatement(int resultSetType,
                                              int resultSetConcurrency) throws SQLException;

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }

    public abstract PreparedStatement prepareStatement(String sql,
                                                       int resultSetType, int resultSetConcurrency) throws SQLException;

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }

    public abstract CallableStatement prepareCall(String sql,
                                                  int resultSetType, int resultSetConcurrency) throws SQLException;

    public Map getTypeMap() throws SQLException
    {
        return typemap;
    }

    /**
     * A map installed here makes getObject raise notImplemented for any type name it contains,
     * instead of building the registered object.
     */
    public void setTypeMap(Map map) throws SQLException
    {
        typemap = map;
    }

    public KB_Stream getKBStream()
    {
        return KB_Stream;
    }

    public int getKBProtocolVersionMajor()
    {
        return KBProtocolVersionMajor;
    }

    public int getKBProtocolVersionMinor()
    {
        return KBProtocolVersionMinor;
    }

    /**
     * Packs the protocol as (major*100+minor)*100, for example major 3 and minor 2 give 30200.
     */
    public int getKBProtocolVersion()
    {
        return (KBProtocolVersionMajor * 100 + KBProtocolVersionMinor) * 100;
    }

    public abstract DatabaseMetaData getMetaData() throws SQLException;

    /*
     * 根据连接参数建立与数据库的连接。
     */
    public synchronized void openConnection(String host, int port,
                                            java.util.Properties info, String database, String url, Driver d) throws Exception
    {
        // 清除之前的警告
        firstWarning = null;
        // Tells deEscapeString which error to raise when a name contains a quote it cannot accept.
        String nameFlag = null;
        // Property keys are read in lower case throughout, so the properties must hold lower-case
        // keys. With OSAuth true the user property is never read and the login name becomes a
        // single backslash.
        String OSAuth = info.getProperty("OSAuth".toLowerCase());
        if (OSAuth != null && OSAuth.equalsIgnoreCase("true"))
        {
            username = "\\";
        }
        else
        {
            // Without OSAuth the user property is mandatory and its absence fails the connect
            // before any stream is opened.
            if (info.getProperty("user".toLowerCase()) == null)
            {
                throw new KSQLException("kingbase.con.user");
            }
            SYS_USER = info.getProperty("user".toLowerCase());
            nameFlag = "username";
            // For a quoted value deEscapeString drops the outer quotes and turns each doubled
            // quote into one, e.g. "a""b" becomes a"b; an unquoted value containing any quote is
            // rejected.
            username = deEscapeString(SYS_USER, '"', nameFlag);
            // A user name not wrapped in quotes is uppercased only when defaultUppercase is
            // exactly "true"; a quoted name keeps its case.
            if (!SYS_USER.startsWith("\"") || !SYS_USER.endsWith("\""))
            {
                if ("true".equals(info.getProperty("defaultUppercase".toLowerCase())))
                    username = username.toUpperCase();
                else
                    username = username;
            }
        }

        this_driver = d;
        this_url = url;
        SYS_DATABASE = database;
        nameFlag = "databasename";
        // Unlike the user name, an unquoted database name is always uppercased, with no property
        // to turn this off.
        databaseName = deEscapeString(SYS_DATABASE, '"', nameFlag);
        if (!SYS_DATABASE.startsWith("\"") || !SYS_DATABASE.endsWith("\""))
        {
            databaseName = databaseName.toUpperCase();
        }
        String dataDir = info.getProperty("DataDir".toLowerCase());
        String binDir = info.getProperty("BinDir".toLowerCase());
        String connmode = "TCPIP";
        // The pwd property is used when password is missing or empty; with neither present the
        // password is an empty string.
        String password = info.getProperty("password".toLowerCase(), "");
        if (password == null || password.equals(""))
            password = info.getProperty("pwd".toLowerCase(), "");

        // Only an explicit "false" (any case) turns escape processing or server-side prepare off;
        // any other value or no value leaves them on.
        String escape = info.getProperty("EscapeProcessing".toLowerCase());
        if (escape != null && escape.equalsIgnoreCase("false"))
            escapeProcessing = false;
        else
            escapeProcessing = true;
        String serverPrepare = info.getProperty("UseServerPrepare".toLowerCase());
        if (serverPrepare != null && serverPrepare.equalsIgnoreCase("false"))
            useServerPrepare = false;
        else
            useServerPrepare = true;

        // Non-numeric or non-positive values are silently ignored, so savePreparedNum keeps 0.
        String savePrepared = info.getProperty("SavePreparedStatement".toLowerCase());
        if (savePrepared != null)
        {
            try
            {
                int savePreNum = Integer.parseInt(savePrepared);
                if (savePreNum > 0)
                    setSavePreparedNum(savePreNum);
            }
            catch (NumberFormatException e)
            {
                // silently ignore
            }
        }
        // A number of seconds zero or above enables the result-set cache and passes the lifetime
        // through a static call on CachedResultSet; a missing or non-numeric value disables the
        // cache for this connection.
        String resultSetCache = info.getProperty("UseResultSetCache".toLowerCase());
        if (resultSetCache != null)
        {
            try
            {
                int cacheSecond = Integer.parseInt(resultSetCache);
                if (cacheSecond >= 0)
                {
                    CachedResultSet.setCacheSecond(cacheSecond);
                    isSaveResultSet = true;
                }
            }
            catch (NumberFormatException e)
            {
                // silently ignore
                isSaveResultSet = false;
            }
        }
        else
            isSaveResultSet = false;

        // As with escape processing, client cursors stay on unless the value is "false".
        String cursorType = info.getProperty("ClientCursor".toLowerCase());
        if (cursorType != null && cursorType.equalsIgnoreCase("false"))
            isClientCursor = false;
        else
            isClientCursor = true;

        // CaseSensitive can only switch the flag off here; any other value leaves the default
        // true.
        String sensitive = info.getProperty("CaseSensitive".toLowerCase());
        if (sensitive != null && sensitive.equalsIgnoreCase("false"))
        {
            caseSensitive = false;
        }

        // Stored as given; it is validated only after login when it is turned into an Encoding and
        // sent to the server.
        String clientEncodingName = info.getProperty("ClientEncoding".toLowerCase());
        if (clientEncodingName != null)
            clientEncoding = clientEncodingName;

        String exePreparedStatement = info.getProperty("ExecutePreparedStatement".toLowerCase());
        if (exePreparedStatement != null && exePreparedStatement.equalsIgnoreCase("false"))
            ExecutePreparedStatement = false;

        // A Protocol value such as "3.1" is packed to (3<<16)|1; a version above the first and
        // highest entry of Protocols is rejected, otherwise it becomes the version the handshake
        // starts with.
        String protocolConnection = info.getProperty("Protocol".toLowerCase());
        if (protocolConnection != null && !protocolConnection.equals(""))
        {
            int protocolVersion = getProtocol(protocolConnection);
            if (protocolVersion > Protocols[0])
            {
                throw new KSQLException("kingbase.con.unsupportedprotocolversion",
                        new String[]{protocolConnection});
            }
            currentVersion = protocolVersion;
        }

        String strExtendedProtocol = info.getProperty("UseExtendedProtocol".toLowerCase());
        if (strExtendedProtocol != null && strExtendedProtocol.equalsIgnoreCase("false"))
            extendedProtocol = false;

        // A non-numeric LoBuffer is not caught, so Integer.parseInt's NumberFormatException ends
        // the connect; zero or negative sizes are ignored.
        String lobuf = info.getProperty("LoBuffer".toLowerCase());
        if (lobuf != null && !lobuf.equals(""))
        {
            int bufferSize = Integer.parseInt(lobuf);
            if (bufferSize > 0)
                loBuffer = bufferSize;
        }

        SYS_PORT = port;
        SYS_HOST = host;
        // Marked bad until one of the handshakes completes.
        SYS_STATUS = CONNECTION_BAD;

        // SSL is requested only when the ssl property is present, whatever its value, and the
        // driver reports SSL support.
        if (info.getProperty("ssl".toLowerCase()) != null &&
                Driver.sslEnabled())
        {
            useSSL = true;
        }
        else
        {
            useSSL = false;
        }
        // Accepts "true" or a parenthesised name list; see generateDeal for the rules and errors.
        String generatedKey = info.getProperty("GeneratedKeyOptimize".toLowerCase());
        if (generatedKey != null && !generatedKey.equals(""))
            generateDeal(generatedKey);

        // Non-numeric values are swallowed and negative ones ignored, keeping the default of 50.
        String setFetchSize = info.getProperty("FetchSize".toLowerCase());
        if (setFetchSize != null)
        {
            try
            {
                int size = Integer.parseInt(setFetchSize);
                if (size >= 0)
                    fetchSize = size;
            }
            catch (NumberFormatException e)
            {
                // silently ignore
            }
        }

        // Only "statement" (any case) selects rollback level 1; any other present value selects 0,
        // and an absent one keeps 0.
        if (info.getProperty("RollbackLevel".toLowerCase()) != null)
        {
            if (info.getProperty("RollbackLevel".toLowerCase()).equalsIgnoreCase("statement"))
                rollbackLevel = 1;
            else
                rollbackLevel = 0;
        }

        //Junix 连接所用的套接字工厂参数
        socketFactoryArg = info.getProperty("socketFactoryArg".toLowerCase());

        // No ConnMode keeps the default TCP_IP. Junix needs socketFactoryArg, shared_memory needs
        // DataDir, and any other value is rejected.
        String connectionMode = info.getProperty("ConnMode".toLowerCase());
        if (connectionMode != null && connectionMode.equalsIgnoreCase("tcpip"))
            connectionType = TCP_IP;
        else if (connectionMode != null && connectionMode.equalsIgnoreCase("Junix"))
        {
            connectionType = JUNIX;
            if (socketFactoryArg == null)
            {
                throw new KSQLException("connection with Junix needs socketFactoryArg.");
            }
        }
        else if (connectionMode != null && connectionMode.equalsIgnoreCase("shared_memory"))
        {
            connectionType = SHARED_MEMORY;
            if (dataDir == null)
            {
                throw new Exception("connection with sahred memory needs DataDir.");
            }
        }
        else if (connectionMode != null)
        {
            throw new Exception("illegal value for parameter ConnMode");
        }

        // The reverse check: a socketFactoryArg is only allowed together with Junix mode.
        if (socketFactoryArg != null && connectionType != JUNIX)
        {
            throw new KSQLException("connection mode should be Junix.");
        }

        // AutoStartup and AutoShutdown accept only true or false (any case); true needs
        // shared-memory mode and a BinDir and is later added to the shared-memory option string.
        String AutoStartup = "false";
        if (info.getProperty("AutoStartup".toLowerCase()) != null)
        {
            AutoStartup = info.getProperty("AutoStartup".toLowerCase());
        }
        if (AutoStartup != null && AutoStartup.equalsIgnoreCase("true"))
        {
            if (connectionType != SHARED_MEMORY)
            {
                throw new KSQLException("connection mode should be shared_memory.");
            }
            if (binDir == null)
            {
                throw new KSQLException("connection with shared memory needs BinDir");
            }
        }
        else if (!AutoStartup.equalsIgnoreCase("false"))
        {
            throw new KSQLException("Invalid value is assigned to AutoStartup.");
        }

        String AutoShutdown = "false";
        if (info.getProperty("AutoShutdown".toLowerCase()) != null)
        {
            AutoShutdown = info.getProperty("AutoShutdown".toLowerCase());
        }
        if (AutoShutdown.equalsIgnoreCase("true"))
        {
            if (connectionType != SHARED_MEMORY)
            {
                throw new KSQLException("connection mode should be shared_memory.");
            }
            if (binDir == null)
            {
                throw new KSQLException("connection with shared memory needs BinDir");
            }
        }
        else if (AutoShutdown != null && !AutoShutdown.equalsIgnoreCase("false"))
        {
            throw new KSQLException("Invalid value is assigned to AutoShutdown.");
        }

        // new Boolean treats anything but "true" as false, and ZipLevel and ZipEncrypt are read
        // only when UseCompress is "true"; a non-numeric ZipLevel throws NumberFormatException.
        String UseCompress = "false";
        if (info.getProperty("UseCompress".toLowerCase()) != null)
        {
            UseCompress = info.getProperty("UseCompress".toLowerCase());
            useCompress = new Boolean(UseCompress).booleanValue();
        }
        if (UseCompress.equalsIgnoreCase("true"))
        {
            String ZipLevel = "5";
            if (info.getProperty("ZipLevel".toLowerCase()) != null)
            {
                ZipLevel = info.getProperty("ZipLevel".toLowerCase());
                zipLevel = new Integer(ZipLevel).intValue();
            }
            String ZipEncrypt = "false";
            if (info.getProperty("ZipEncrypt".toLowerCase()) != null)
            {
                ZipEncrypt = info.getProperty("ZipEncrypt".toLowerCase());
                zipEncrypt = new Boolean(ZipEncrypt).booleanValue();
            }
        }
        // Computed even when compression is off, in which case the result is 0.
        comm_Compress_Encrypt = genComm_Compress_Encrypt(useCompress, zipLevel, zipEncrypt);

        // Zero or a non-number leaves autoTransactionNum at 0, for which executeDML always returns
        // true.
        String autoTransaction = info.getProperty("AutoTransaction".toLowerCase());
        if (autoTransaction != null)
        {
            try
            {
                int autoTransactionNum = Integer.parseInt(autoTransaction);
                if (autoTransactionNum != 0)
                    this.autoTransactionNum = autoTransactionNum;
            }
            catch (NumberFormatException e)
            {
                // silently ignore
            }
        }
        String defaultSchema = info.getProperty("DefaultSchema".toLowerCase());
        if (defaultSchema != null)
            this.defaultSchema = defaultSchema;

        String checkConnectionClosed = info.getProperty("CheckConnection".toLowerCase());
        if (checkConnectionClosed != null && checkConnectionClosed.equalsIgnoreCase("true"))
            checkConnection = true;
        else
            checkConnection = false;

        // UseHA, RetryN and RetryTimeout are parsed without a catch, so a non-number fails the
        // connect; UseHA matters only when the host holds two names separated by '|'.
        if (info.getProperty("UseHA".toLowerCase()) != null)
        {
            useHA = Integer.parseInt(info.getProperty("UseHA".toLowerCase()));
        }
        if (info.getProperty("RetryN".toLowerCase()) != null)
        {
            retryN = Integer.parseInt(info.getProperty("RetryN".toLowerCase()));
        }
        if (info.getProperty("RetryTimeout".toLowerCase()) != null)
        {
            retryTimeout = Integer.parseInt(info.getProperty("RetryTimeout".toLowerCase()));
        }

        // maxStmts bounds the ids allocId can hand out; it stays 0 if the property is absent or
        // not a number.
        String maxStatement = info.getProperty("MaxStatement".toLowerCase());
        if (maxStatement != null)
        {
            try
            {
                maxStmts = Integer.parseInt(maxStatement);
            }
            catch (NumberFormatException e)
            {
                // silently ignore
            }
        }

        String appName = info.getProperty("AppName".toLowerCase());
        if (appName != null)
            this.appName = appName;

        // Used only as connect_timeout in the shared-memory option string.
        int timeout = 0;
        if (info.getProperty("Timeout".toLowerCase()) != null)
        {
            timeout = Integer.parseInt(info.getProperty("Timeout".toLowerCase()));
        }

        // A log file redirects the driver-wide Driver.logStream in append mode, closes the
        // previous stream and sets the global Driver.isDebug flag, so debug output switches on for
        // every connection in the JVM.
        String strLogFile = info.getProperty("LogFile".toLowerCase(), null);
        if (strLogFile != null)
        {/* LogFile可作为 enable debug mode的开关 */
            File fLogFile = new File(strLogFile);
            try
            {
                PrintWriter oldLogStream = Driver.logStream;
                Driver.logStream = new PrintWriter(new FileOutputStream(strLogFile, true));
                if (oldLogStream != null)
                    oldLogStream.close();
                Driver.isDebug = true;
            }
            catch (Exception e)
            {
                throw new SQLException("Log file : " + strLogFile + " is not existed");
            }
        }

        String ddlAutoCommit = info.getProperty("ddlAutocommit".toLowerCase());
        if (ddlAutoCommit != null && ddlAutoCommit.equalsIgnoreCase("true"))
            ddlAutocommit = true;
        else
            ddlAutocommit = false;

        // The logged URL may carry connection properties, since it is written exactly as passed
        // in.
        if (Driver.isDebug)
        {
            Driver.debug("connect url:" + url);
            Driver.debug("ddlAutocommit:" + ddlAutocommit);
        }

        // 连接后端，并处理TCP/IP、Junix和共享内存连接
        if (connectionType == TCP_IP)
        {
            // A host of the form a|b names two servers and useHA decides how they are used; a '|'
            // at position 0 is not treated as a separator, so such a host is connected as written.
            if (host.indexOf('|') > 0)
            {
                String host1 = host.substring(0, host.indexOf('|'));
                String host2 = host.substring(host.indexOf('|') + 1);
                switch (useHA)
                {
                    // Mode 0 ignores the second host and connects once to the first, mapping a
                    // refused socket and other I/O failures to distinct errors.
                    case 0:
                    {
                        host = host1;
                        try
                        {
                            KB_Stream = new KB_Stream_Tcpip(host, port);
                        }
                        catch (ConnectException cex)
                        {

                            throw new KSQLException("kingbase.con.refused");
                        }
                        catch (IOException e)
                        {

                            throw new KSQLException("kingbase.con.failed");
                        }
                        break;
                    }
                    // Mode 1 retries the first host up to retryN times, sleeping retryTimeout
                    // seconds after each failed socket open or failed V3 handshake; success
                    // returns from openConnection directly, so the protocol choice below is
                    // skipped and V3 is always used.
                    case 1:
                    {
                        host = host1;
                        SYS_HOST = host;
                        {
                            int i;
                            for (i = 0; i < retryN; i++)
                            {
                                //我们做一次握手尝试，如果失败了，就等待一段时间再试
                                try
                                {
                                    KB_Stream = new KB_Stream_Tcpip(host, port);
                                    try
                                    {
                                        openConnectionPV3(host, port, info, databaseName, url, d, password);
                                        return;
                                    }
                                    catch (SQLException e)
                                    {
                                        if (KB_Stream != null)
                                            KB_Stream.close();
                                        Thread.sleep(retryTimeout * 1000);
                                    }
                                }
                                catch (IOException e)
                                {
                                    Thread.sleep(retryTimeout * 1000);
                                }
                            }
                            // Reached only when the loop ran out without a successful handshake.
                            if (i == retryN)
                                throw new KSQLException("kingbase.con.failed");
                        }
                        break;
                    }
                    // Mode 2 tries the first host and falls back to the second when the socket
                    // cannot be opened; only an IOException from opening the socket triggers the
                    // fallback, not a later handshake error.
                    case 2:
                    {
                        try
                        {
                            KB_Stream = new KB_Stream_Tcpip(host1, port);
                            host = host1;
                        }
                        catch (IOException e)
                        {
                            try
                            {
                                KB_Stream = new KB_Stream_Tcpip(host2, port);
                                host = host2;
                            }
                            catch (IOException ee)
                            {
                                throw new KSQLException("kingbase.con.failed");
                            }
                        }
                    }
                    default:
                        break;
                }
                // Records the host actually used, which cancelQuery connects to when sending a
                // cancel request.
                SYS_HOST = host;
            }
            else
            {
                try
                {
                    KB_Stream = new KB_Stream_Tcpip(host, port);
                }
                catch (ConnectException cex)
                {
                    throw new KSQLException("kingbase.con.refused");
                }
                catch (IOException e)
                {
                    throw new KSQLException("kingbase.con.failed");
                }
            }
        }
        else if (connectionType == JUNIX)
        {
            try
            {
                KB_Stream = new KB_Stream_Junix(socketFactoryArg);
            }
            catch (Exception e)
            {
                throw e;
            }
        }//End connection over Junix
        else if (connectionType == SHARED_MEMORY)
        {
            try
            {
                // Space-separated key=value options built from the raw database argument, e.g.
                // database DB, user U and timeout 0 give "dbname=DB user=U password=...
                // connect_timeout=0 connmode=SHARED_MEMORY" plus datadir, bindir and auto flags.
                // The string is kept so parseErrorMessage and cancelQuery can open further streams
                // with it.
                shmOption = "dbname=" + database + " user=" + SYS_USER
                        + " password=" + password + " connect_timeout=" + timeout;

                // Inside this branch connectionType is SHARED_MEMORY, so connmode becomes
                // SHARED_MEMORY.
                if (connectionType == TCP_IP)
                    connmode = "TCPIP";
                else if (connectionType == SHARED_MEMORY)
                    connmode = "SHARED_MEMORY";

                shmOption += " connmode=" + connmode;

                if (dataDir != null)
                    shmOption += " datadir='" + dataDir + "'";
                if (binDir != null)
                    shmOption += " bindir='" + binDir + "'";
                if (AutoStartup.equalsIgnoreCase("true"))
                    shmOption += " auto-startup=1";
                if (AutoShutdown.equalsIgnoreCase("true"))
                {
                    shmOption += " auto-shutdown=1";
                    // The flag is also passed in the V3 startup packet.
                    autoShutdown = true;
                }
                KB_Stream = new KB_Stream_Shm(shmOption);
            }
            catch (ConnectException cex)
            {
                throw new KSQLException("kingbase.con.refused");
            }
            catch (IOException e)
            {
                throw new KSQLException("kingbase.con.failed");
            }
        }

        // Protocols below 3.0 use the V2 handshake; any failure closes the connection before the
        // exception is rethrown to the caller.
        try
        {
            if (currentVersion < getProtocol(3, 0))
                openConnectionPV2(host, port, info, databaseName, url, d, password);
            else
                openConnectionPV3(host, port, info, databaseName, url, d, password);
        }
        catch (Exception e)
        {
            close();
            throw e;
        }
    }

    /**
     * 主要是用来解析出来2个int
     *
     * @param strProtocol
     * @return
     * @throws KSQLException
     */
    private static int getProtocol(String strProtocol) throws KSQLException
    {
        // Splits "major.minor" at the first dot; a missing dot or a non-numeric part surfaces as
        // the unsupported-protocol error, e.g. "3.2" gives (3<<16)|2 = 196610.
        int pos = strProtocol.indexOf('.');
        try
        {
            return getProtocol(Integer.parseInt(strProtocol.substring(0, pos)), Integer.parseInt(strProtocol.substring(pos + 1, strProtocol.length())));
        }
        catch (Exception e)
        {
            throw new KSQLException("kingbase.con.unsupportedprotocolversion",
                    new String[]{strProtocol});
        }
    }

    /**
     * 组合2个int
     *
     * @param max
     * @param n
     * @return
     */
    private static final int getProtocol(int max, int n)
    {
        // Keeps the low byte of each part, major in bits 16 to 23 and minor in bits 0 to 7, so
        // versions compare as plain ints, e.g. 3.0 is 196608 and 2.0 is 131072.
        return ((max & 0xFF) << 16) | (n & 0xFF);
    }

    /**
     * Position in Protocols of the version being tried; parseErrorMessage advances it while
     * stepping down.
     */
    private int protocolIndex = 0;
    /**
     * Starts at the highest supported protocol, 3.3, unless the Protocol property replaced it; the
     * handshakes unpack it into the major and minor fields.
     */
    private int currentVersion = Protocols[protocolIndex];

    /**
     * 解析出错信息，并根据错误信息决定是否降低协议版本重新连接。
     *
     * @param p_host
     * @param p_port
     * @param p_info
     * @param p_database
     * @param p_url
     * @param p_d
     * @param p_password
     * @throws Exception
     */
    private void parseErrorMessage(String p_host,
                                   int p_port,
                                   java.util.Properties p_info,
                                   String p_database,
                                   String p_url,
                                   Driver p_d,
                                   String p_password) throws Exception
    {
        StringBuffer errorMessage = new StringBuffer();
        String sqlState = null;
        String strErrDesc = null;
        int iUpperLimitVersion = 0;

        // A length above 30000 is taken to mean the server did not answer in this protocol, so the
        // stream is reopened and the V2 handshake runs at Protocols[4], which is 2.0.
        int errorLength = KB_Stream.ReceiveIntegerR(4);
        if (errorLength > 30000)
        {
            /*长度信息异常，说明服务器不支持当前协议，
             * 关闭当前连接后改用 V2 协议重新连接。
             * */
            try
            {
                try
                {
                    KB_Stream.close();
                }
                catch (Exception e)
                { //

                }
                if (connectionType == TCP_IP)
                    KB_Stream = new KB_Stream_Tcpip(p_host, p_port);
                else if (connectionType == JUNIX)
                    KB_Stream = new KB_Stream_Junix(socketFactoryArg);
                else
                    KB_Stream = new KB_Stream_Shm(shmOption);
                currentVersion = Protocols[4];
            }
            catch (ConnectException cex)
            {

                throw new KSQLException("kingbase.con.refused");
            }
            catch (IOException e)
            {
                throw new KSQLException("kingbase.con.failed",
                        e);
            }
            openConnectionPV2(p_host,
                    p_port,
                    p_info,
                    p_database,
                    p_url,
                    p_d,
                    p_password);
            return;
        }

        // The length counts its own 4 bytes. Each field is a type byte followed by a terminated
        // string, and the loop stops at a zero type byte or when the remaining count runs out,
        // keeping the 'M' text and the 'C' state.
        errorLength -= 4;
        int ch;
        while (((ch = KB_Stream.ReceiveChar()) != 0) && errorLength > 0)
        {
            String s = KB_Stream.ReceiveString(encoding);
            if (s != null && s.length() > 0)
                errorLength = errorLength - 1 - s.length();
            else
                errorLength--;
            if (ch == 'M')
                errorMessage.append(s);
            else if (ch == 'C')
                sqlState = s;
        }

        strErrDesc = errorMessage.toString();

        //协议里错误码为08K99,即本服务器为低版本协议的服务器，
        //则执行降级处理
        if (sqlState == null || strErrDesc == null
                || !sqlState.equals("08K99")
                || strErrDesc.length() <= 0
                || Protocols[protocolIndex] <= getProtocol(2, 0))
        {
            // An error that is not 08K99 with a message, or that arrives while already at 2.0 or
            // lower, ends the connect: an empty message becomes an authentication failure,
            // otherwise the server text is passed on.
            if (strErrDesc.length() == 0)
                throw new KSQLException("kingbase.con.authfail");
            else
                throw new KSQLException("kingbase.con.backend",
                            strErrDesc);
        }

        //从错误信息中解析服务器支持的协议版本上限
        int indexOfColon = strErrDesc.indexOf(":");
        // The first pair of numbers, after ": ", is replaced by the second pair, read from three
        // characters past "to": major up to the next dot, minor up to the next comma, e.g. "...:
        // 3.3 to 3.1, ..." yields 3.1 as the server's upper limit.
        int indexOfQuotate = strErrDesc.indexOf(".");
        int indexOfto = strErrDesc.indexOf("to");
        String strUpperLimitMaxVersion = strErrDesc.substring(indexOfColon + 2,
                indexOfQuotate);
        String strUpperLimitMinVersion = strErrDesc.substring(indexOfQuotate + 1,
                indexOfto);

        strErrDesc = strErrDesc.substring(indexOfto + 3);
        indexOfQuotate = strErrDesc.indexOf(".");
        indexOfto = strErrDesc.indexOf(",");
        strUpperLimitMaxVersion = strErrDesc.substring(0, indexOfQuotate);
        strUpperLimitMinVersion = strErrDesc.substring(indexOfQuotate + 1,
                indexOfto);

        // Packed the same way as the Protocols entries so it can be compared directly with them.
        iUpperLimitVersion = getProtocol(Integer.parseInt(strUpperLimitMaxVersion),
                Integer.parseInt(strUpperLimitMinVersion));

        //关闭KB_Stream连接并重新建立
        try
        {
            // The rejected stream is closed and a fresh one opened to the same target before the
            // retry, since the server closes after sending the error.
            try
            {
                KB_Stream.close();
                KB_Stream = null;
            }
            catch (Exception e)
            { //

            }
            if (connectionType == TCP_IP)
                KB_Stream = new KB_Stream_Tcpip(p_host, p_port);
            else if (connectionType == JUNIX)
                KB_Stream = new KB_Stream_Junix(socketFactoryArg);
            else
                KB_Stream = new KB_Stream_Shm(shmOption);
        }
        catch (ConnectException cex)
        {
            throw new KSQLException("kingbase.con.refused");
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.failed",
                    e);
        }
        catch (Exception e)
        {
            throw e;
        }

        //上限不在已知协议范围内，则依次降级
        if (iUpperLimitVersion > Protocols[0]
                || iUpperLimitVersion < Protocols[Protocols.length - 1])
        {
            // A limit outside the listed range moves one step down Protocols: the new index 1 or 2
            // retries the V3 handshake and index 3 retries the V2 one.
            if (protocolIndex >= Protocols.length)
            {
                return;
            }
            currentVersion = Protocols[protocolIndex + 1];
            protocolIndex++;
            if (protocolIndex <= 2)
            {
                openConnectionPV3(p_host,
                        p_port,
                        p_info,
                        p_database,
                        p_url,
                        p_d,
                        p_password);
            }
            else if (protocolIndex == 3)
            {
                openConnectionPV2(p_host,
                        p_port,
                        p_info,
                        p_database,
                        p_url,
                        p_d,
                        p_password);
            }
            return;
        }

        // Otherwise the limit is matched to the highest listed version at or below it and the V3
        // handshake is retried at that version, e.g. a limit of 3.1 selects Protocols[2].
        for (int i = 0; i < Protocols.length; i++)
        {
            if (iUpperLimitVersion < Protocols[i]
                    && iUpperLimitVersion >= Protocols[i + 1])
            {
                currentVersion = Protocols[i + 1];
                openConnectionPV3(p_host,
                        p_port,
                        p_info,
                        p_database,
                        p_url,
                        p_d,
                        p_password);
            }
        }
    }

    /**
     * 处理v3版本协议的连接建立
     *
     * @param p_host
     * @param p_port
     * @param p_info
     * @param p_database
     * @param p_url
     * @param p_d
     * @param p_password
     * @throws Exception
     */
    private void openConnectionPV3(String p_host,
                                   int p_port,
                                   java.util.Properties p_info,
                                   String p_database,
                                   String p_url,
                                   Driver p_d,
                                   String p_password) throws Exception
    {
        //设置协议版本
        KBProtocolVersionMinor = currentVersion << 16 >> 16 & 0x0ff;
        // Unpacks currentVersion: minor from the low byte and major from bits 16 to 23, e.g.
        // 196610 gives major 3 and minor 2.
        KBProtocolVersionMajor = currentVersion >> 16 & 0x0ff;
        // 在发送StartupPacket之前检查是否支持ssl。
        //   
        try
        {
            // SSL is negotiated before the startup packet with an eight-byte request of length and
            // request code; the one-byte answer 'S' makes Driver.makeSSL wrap the stream, 'N'
            // refuses and 'E' is followed by an error text.
            if (useSSL && (connectionType == TCP_IP
                    || connectionType == JUNIX))
            {
                if (Driver.isDebug)
                {
                    Driver.debug("Asking server if it supports ssl");
                }
                KB_Stream.SendInteger(8, 4);
                KB_Stream.SendInteger(80877103, 4);
                KB_Stream.flush();
                int beresp = KB_Stream.ReceiveChar();
                if (Driver.isDebug)
                {
                    Driver.debug("Server response was (S=Yes,N=No): " +
                            (char) beresp);
                    Driver.logStream.flush();
                }
                switch (beresp)
                {
                    case 'N':
                        // 不支持SSL。停止
                        throw new KSQLException("kingbase.con.sslnotsupported");
                    case 'S':
                        if (Driver.isDebug)
                        {
                            Driver.debug("server does support ssl");
                            Driver.logStream.flush();
                        }
                        //连接类型仅限于TCP/IP和Junix
                        Driver.makeSSL((KB_Stream_Tcpip) KB_Stream);
                        break;
                    case 'E':
                        throw new KSQLException("kingbase.con.misc",
                                KB_Stream.ReceiveString(encoding));
                    default:
                        throw new KSQLException("kingbase.con.sslfail");
                }
            }
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.failed",
                    e);
        }
        //发送连接启动包。
        //
        try
        {
            // The application name is added only when set; both forms carry autoShutdown.
            if (appName == null)
            {
                (new StartupPacket(KBProtocolVersionMajor,
                        KBProtocolVersionMinor,
                        username,
                        p_database,
                        autoShutdown)).writeTo(KB_Stream);
            }
            else
            {
                (new StartupPacket(KBProtocolVersionMajor,
                        KBProtocolVersionMinor,
                        username,
                        p_database,
                        autoShutdown,
                        appName)).writeTo(KB_Stream);
            }
            KB_Stream.flush();

            int areq = -1; //stores the authentication request bytes

            //获取连接完成请求
            byte[] md5Salt = new byte[4];
            //可以发送密码通过各种认证方法加密
            do
            {
                // Reads server messages until an 'R' carrying request code 0 arrives; every other
                // request code is answered or rejected, and the next message is read.
                int beresp = KB_Stream.ReceiveChar();
                switch (beresp)
                {
                    // parseErrorMessage may reconnect and run a complete new handshake itself, so
                    // this invocation returns at once without reading further.
                    case 'E':
                        //错误信息可能表示服务器不支持当前协议，交给 parseErrorMessage 处理
                        parseErrorMessage(p_host,
                                p_port,
                                p_info,
                                p_database,
                                p_url,
                                p_d,
                                p_password);
                        return;
                    case 'R':
                        // 认证请求包：长度(4字节)、认证类型(4字节)，
                        // crypt 时附带2字节的盐，MD5/SHA512 时附带4字节的盐
                        KB_Stream.ReceiveIntegerR(4);

                        // Salts are read before the switch so the stream is positioned past them
                        // whatever method follows.
                        areq = KB_Stream.ReceiveIntegerR(4);
                        String salt = null;

                        if (areq == AUTH_REQ_CRYPT)
                        {
                            byte[] cryptSalt = new byte[2];
                            cryptSalt[0] = (byte) KB_Stream.ReceiveChar();
                            cryptSalt[1] = (byte) KB_Stream.ReceiveChar();
                            salt = new String(cryptSalt, 0, 2);
                            if (Driver.isDebug)
                            {
                                Driver.debug("Crypt salt=" + salt);
                                Driver.logStream.flush();
                            }
                        }
                        if (areq == AUTH_REQ_MD5 || areq == AUTH_REQ_SHA512)
                        {
                            md5Salt[0] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[1] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[2] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[3] = (byte) KB_Stream.ReceiveChar();
                            salt = new String(md5Salt, 0, 4);
                            if (Driver.isDebug)
                            {
                                Driver.debug("MD5 or SHA512 salt=" + salt);
                                Driver.logStream.flush();
                            }
                        }

                        switch (areq)
                        {
                            case AUTH_REQ_OK:
                                break;
                            case AUTH_REQ_KRB4:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: KRB4");
                                    Driver.logStream.flush();
                                }
                                throw new KSQLException("kingbase.con.kerb4");

                            case AUTH_REQ_KRB5:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: KRB5");
                                    Driver.logStream.flush();
                                }
                                throw new KSQLException("kingbase.con.kerb5");

                            case AUTH_REQ_PASSWORD:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: PASSWORD");
                                    Driver.logStream.flush();
                                }
                                // Password replies are a 'p' message whose length covers the
                                // 4-byte length, the bytes and the terminator, hence 5 plus the
                                // byte count, e.g. a 6-byte password sends length 11.
                                byte[] passwordBytes = p_password.getBytes();
                                KB_Stream.SendChar('p');
                                KB_Stream.SendInteger(5 + passwordBytes.length, 4);
                                KB_Stream.Send(passwordBytes);
                                KB_Stream.SendChar(0);
                                KB_Stream.flush();
                                break;

                            case AUTH_REQ_CRYPT:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: CRYPT");
                                    Driver.logStream.flush();
                                }
                                // The crypt result is sent with the same framing as a plain
                                // password, using the 2-byte salt read above.
                                String crypted = UnixCrypt.crypt(salt, p_password);
                                KB_Stream.SendChar('p');
                                KB_Stream.SendInteger(5 + crypted.length(), 4);
                                KB_Stream.Send(crypted.getBytes());
                                KB_Stream.SendChar(0);
                                KB_Stream.flush();
                                break;

                            case AUTH_REQ_MD5:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: MD5");
                                    Driver.logStream.flush();
                                }
                                // The digest is built from the login name, the password and the
                                // 4-byte salt; the same salt buffer also feeds the SHA512 branch.
                                byte digest[] = MD5Digest.encode(username,
                                        p_password,
                                        md5Salt);
                                KB_Stream.SendChar('p');
                                KB_Stream.SendInteger(5 + digest.length, 4);
                                KB_Stream.Send(digest);
                                KB_Stream.SendChar(0);
                                KB_Stream.flush();
                                break;

                            case AUTH_REQ_SCM:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: SCM");
                                    Driver.logStream.flush();
                                }
                                throw new KSQLException("kingbase.con.scm");
                            case AUTH_REQ_WINDOWS:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: MD5");
                                    Driver.logStream.flush();
                                }
                                // The Windows exchange is carried out by WindowsAuth on this
                                // connection; the loop then reads the server's next request.
                                WindowsAuth.windowsSendAuth(this);
                                break;
                            case AUTH_REQ_SHA512:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: SHA512");
                                    Driver.logStream.flush();
                                }
                                // Same framing as MD5, with the digest produced by SHA512 from
                                // name, password and salt.
                                byte sha512Digest[] = SHA512.encode_sha512(username,
                                        p_password,
                                        md5Salt);
                                KB_Stream.SendChar('p');
                                KB_Stream.SendInteger(5 + sha512Digest.length, 4);
                                KB_Stream.Send(sha512Digest);
                                KB_Stream.SendChar(0);
                                KB_Stream.flush();
                                break;
                            default:
                                throw new KSQLException("kingbase.con.auth",
                                        new Integer(areq));
                        }
                        break;
                    // Any message other than 'E' or 'R' during authentication counts as an
                    // authentication failure.
                    default:
                        throw new KSQLException("kingbase.con.authfail");
                }
            }
            while (areq != AUTH_REQ_OK);

        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.failed",
                    e);
        }

        //获取验证是否成功，后端请求键。
        String serverVersion = null;
        String defaultClientEncoding = null;
        int beresp;
        // After authentication the server sends its backend key, notices and parameter status
        // messages until 'Z'; an error here closes the stream and fails the connect without any
        // downgrade.
        do
        {
            beresp = KB_Stream.ReceiveChar();
            switch (beresp)
            {
                case 'E':
                    String sqlState = null;
                    int errorLength = KB_Stream.ReceiveIntegerR(4);
                    StringBuffer errorMessage = new StringBuffer();
                    errorLength -= 4;
                    int ch;
                    while (((ch = KB_Stream.ReceiveChar()) != 0) && errorLength > 0)
                    {
                        String s = KB_Stream.ReceiveString(encoding);
                        if (s != null && s.length() > 0)
                            errorLength = errorLength - 1 - s.length();
                        else
                            errorLength--;
                        if (ch == 'M')
                            errorMessage.append(s);
                        else if (ch == 'C')
                            sqlState = s;
                    }
                    //关闭连接
                    try
                    {
                        KB_Stream.close();
                        KB_Stream = null;
                    }
                    catch (Exception e1)
                    { //报错就不处理了
                    }
                    throw new KSQLException("kingbase.con.backend",
                            errorMessage == null ? "" : errorMessage.toString());
                // The backend key message must be exactly 12 bytes: length, process id and secret
                // key; the pid is also given to a TCP/IP stream.
                case 'K':
                    int msgLength = KB_Stream.ReceiveIntegerR(4);
                    if (msgLength != 12)
                        throw new KSQLException("kingbase.con.setup");

                    pid = KB_Stream.ReceiveIntegerR(4);
                    if (KB_Stream instanceof KB_Stream_Tcpip)
                        ((KB_Stream_Tcpip) KB_Stream).setPID(pid);
                    ckey = KB_Stream.ReceiveIntegerR(4);
                    break;
                case 'N':
                    // The notice body is decoded with the current encoding and chained into the
                    // warning list.
                    int noticeLength = KB_Stream.ReceiveIntegerR(4);
                    addWarning(encoding.decode(KB_Stream.Receive(noticeLength - 4)));
                    break;
                // Recognised parameters fill locals or fields and other names are read and
                // ignored; the bit widths must arrive with a numeric value or the connect fails.
                case 'S': // 运行时参数状态报告
                    KB_Stream.ReceiveIntegerR(4);
                    String name = KB_Stream.ReceiveString(Encoding.defaultEncoding());
                    String value = KB_Stream.ReceiveString(Encoding.defaultEncoding());
                    if (name.equals("server_version"))
                        serverVersion = value;
                    else if (name.equals("client_encoding"))
                        defaultClientEncoding = value;
                    else if (name.equals("server_encoding"))
                        serverEncoding = value;
                    else if (name.equals("size_bits"))
                    {
                        if (value != null)
                        {
                            size_bits = Integer.parseInt(value);
                        }
                        else
                        {
                            throw new KSQLException("kingbase.con.incompatible");
                        }
                    }
                    else if (name.equals("oid_bits"))
                    {
                        if (value != null)
                        {
                            oid_bits = Integer.parseInt(value);
                        }
                        else
                        {
                            throw new KSQLException("kingbase.con.incompatible");
                        }
                    }
                    else if (name.equals("xid_bits"))
                    {
                        if (value != null)
                        {
                            xid_bits = Integer.parseInt(value);
                        }
                        else
                        {
                            throw new KSQLException("kingbase.con.incompatible");
                        }
                    }
                    else if (name.equals("varhdrsz"))
                    {
                        if (value != null)
                        {
                            varhdrsz = Integer.parseInt(value);
                        }
                        else
                        {
                            throw new KSQLException("kingbase.con.incompatible");
                        }
                    }
                    break;
                case 'Z':
                    break;
                default:
                    if (Driver.isDebug)
                    {
                        Driver.debug("invalid state=" + (char) beresp);
                        Driver.logStream.flush();
                    }
                    throw new KSQLException("kingbase.con.setup");
            }

            // ReadyForQuery must have length 5 followed by one transaction status byte, which is
            // read and discarded.
            if (beresp == 'Z')
            {
                if (KB_Stream.ReceiveIntegerR(4) != 5)
                    throw new KSQLException("kingbase.con.setup");
                char transactionStatus = (char) KB_Stream.ReceiveChar();
            }
        }
        while (beresp != 'Z');

        // 未收到 server_version 时通过查询获取
        String encodingQuery =
                "case when sys_encoding_to_char(1) = 'SQL_ASCII' then 'UNKNOWN' " +
                        "else getdatabaseencoding() end";
        // server_version is queried only when the server did not report it during startup.
        if (serverVersion == null)
        {
            String query = " select version(), " + encodingQuery + ";";
            BaseResultSet resultSet = execSQL(query);
            if (!resultSet.next())
                throw new KSQLException("kingbase.con.failed",
                        "failed getting backend encoding");

            serverVersion = resultSet.getString(1);
            resultSet.close();
        }
        dbVersionNumber = extractVersionNumber(serverVersion);

        // The version token is split on dots and needs at least three numeric parts, e.g. "7.1.2"
        // gives major 7, minor 1 and patch 2; fewer parts fail with a runtime exception.
        StringTokenizer st = new StringTokenizer(dbVersionNumber, ".");
        String[] versionParts = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens())
        {
            versionParts[i] = st.nextToken();
            i++;
        }
        databaseMajorVersion = Integer.parseInt(versionParts[0]);
        databaseMinorVersion = Integer.parseInt(versionParts[1]);
        // getDatabaseVersion combines the parts as (major*100+minor)*100+patch, so any server
        // newer than 7.1.2, which is 70102, is refused.
        patch = Integer.parseInt(versionParts[2]);
        // 如果当前的jdbc2版本不支持数据库的版本，则终止
        if (this.getDatabaseVersion() > 70102)
            throw new KSQLException("kingbase.con.unsupportedversion",
                    databaseMajorVersion + "." + databaseMinorVersion + "." + patch);
        // 对特定数据库版本修改部分类型的字面量前缀
        if ((databaseMajorVersion == 4
                && databaseMinorVersion == 1
                && patch == 0) ||
                (databaseMajorVersion == 5 && databaseMinorVersion == 0))
        {
            // For 4.1.0 and every 5.0.x server the literal prefix of type-info entries 1 and 6 is
            // set to a single quote.
            KBTypeInfo.getAllTypeInfo()[1].setLiteralPrefix("'");
            KBTypeInfo.getAllTypeInfo()[6].setLiteralPrefix("'");
        }

        // 使用ISO表示的日期格式
        execSQL("set datestyle to 'ISO';");



        // Compression is requested by SQL after login and only a TCP/IP stream is told to
        // compress; an error mentioning COMM_COMPRESS_ENCRYPT is reported as an invalid
        // UseCompress argument, and other SQL errors here are ignored.
        if (useCompress)
        {
            try
            {
                execSQL("set comm_compress_encrypt=" + comm_Compress_Encrypt + ";");
                if (KB_Stream instanceof KB_Stream_Tcpip)
                {
                    ((KB_Stream_Tcpip) KB_Stream).setUseCompress(useCompress);
                    ((KB_Stream_Tcpip) KB_Stream).setZipLevel(zipLevel);
                    ((KB_Stream_Tcpip) KB_Stream).setZipEncrypt(zipEncrypt);
                }
            }
            catch (SQLException e)
            {
                if (e.getMessage().indexOf("COMM_COMPRESS_ENCRYPT") != -1)//如果服务器没有这个参数就响应出错
                {
                    throw new KSQLException("kingbase.con.arg", "UseCompress");
                }
            }
        }

        // Without a ClientEncoding property the JVM file.encoding decides both the name sent to
        // the server and the local Encoding; otherwise the Encoding is looked up from the given
        // name.
        if (clientEncoding == null)
        {
            String JVMEncoding = System.getProperty("file.encoding");
            clientEncoding = Encoding.getDatabaseEncoding(JVMEncoding);
            encoding = Encoding.getEncoding(null, JVMEncoding);
        }
        else
        {
            encoding = Encoding.getEncoding(clientEncoding, null);
        }
        // The set statement is sent only when the name differs from what the server reported, so a
        // server that reported no client_encoding always receives it.
        if (!clientEncoding.equals(defaultClientEncoding))
        {
            String setClientEncoding = "set client_encoding = '" + escapeLiteral(clientEncoding) + "'";
            execSQL(setClientEncoding);
        }

        if (serverEncoding == null)
        {
            BaseResultSet rs = execSQL("show server_encoding");
            rs.next();
            serverEncoding = rs.getString(1);
            rs.close();
        }

        // From version 6.1.3 (60103) on, the result-set cache stays enabled only when the server's
        // component table marks the client query cache as supported.
        if (this.getDatabaseVersion() >= 60103)
        {
            BaseResultSet rs = execSQL("select IS_SUPPORT from sys_component where COMPONENT_NAME='CLIENT_QUERY_CACHE'");
            rs.next();
            if (!rs.getBoolean(1))
                isSaveResultSet = false;
            rs.close();
        }

        // Savepoint support is read from implicit_savepoint on 5.1.0 and later, else from
        // enable_savepoint; no row or any SQL error turns it off, and a value other than on or off
        // leaves the flag unchanged.
        try
        {
            String sql = null;
            if (this.getDatabaseVersion() >= 50100)
                sql = "show implicit_savepoint";
            else
                sql = "show enable_savepoint;";
            BaseResultSet rsSP = execSQL(sql);
            if (!rsSP.next())
            {
                this.setEnableSavepoint(false);
            }
            else
            {
                String savepoint = rsSP.getString(1);
                if (savepoint.equalsIgnoreCase("on"))
                    this.setEnableSavepoint(true);
                else if (savepoint.equalsIgnoreCase("off"))
                    this.setEnableSavepoint(false);
            }
            rsSP.close();
        }
        catch (SQLException e)
        {
            this.setEnableSavepoint(false);
        }

        // The schema name is quoted with escapeLiteral so quotes and backslashes in it stay inside
        // the literal.
        if (this.defaultSchema != null)
        {
            String setSearchPath = "set search_path = '" + escapeLiteral(defaultSchema) + "'";
            execSQL(setSearchPath);
        }

        //初始化对象类型和扩展.
        initObjectTypes();
        //状态为连接
        SYS_STATUS = CONNECTION_OK;
        if (Driver.isDebug)
        {
            Driver.debug("Using Protocol Version " + KBProtocolVersionMajor + "." + KBProtocolVersionMinor);
            Driver.logStream.flush();
        }
    }

    /**
     * Doubles each backslash and each single quote so the value can sit inside '...', e.g. O'Re\x
     * becomes O''Re\\x.
     */
    private static String escapeLiteral(String value)
    {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Fails when the driver's width differs from the server-reported size_bits, e.g. 32 against 64
     * raises the incompatible error.
     */
    private void checkCompatibility() throws KSQLException
    {
        if (jdbc_size_bits != size_bits)
        {
            throw new KSQLException("kingbase.con.incompatible");
        }
    }

    /**
     * 处理v2版本协议的连接建立
     *
     * @param host
     * @param port
     * @param info
     * @param database
     * @param url
     * @param d
     * @param password
     * @throws SQLException
     */
    private void openConnectionPV2(String host, int port, java.util.Properties info,
                                   String database, String url, Driver d, String password) throws SQLException
    {
        // 设置协议版本
        KBProtocolVersionMinor = currentVersion << 16 >> 16 & 0x0ff;
        // Same unpacking as in V3. This handshake differs: messages carry no length, password
        // replies have no 'p' byte, only password, crypt and MD5 are answered, and a startup error
        // is read as one string.
        KBProtocolVersionMajor = currentVersion >> 16 & 0x0ff;
        // 在发送StartupPacket之前检查是否支持ssl。
        //  
        try
        {
            // Unlike V3 the SSL request is sent for every transport, but on 'S' only a TCP/IP
            // stream is wrapped.
            if (useSSL)
            {
                if (Driver.isDebug)
                {
                    Driver.debug("Asking server if it supports ssl");
                    Driver.logStream.flush();
                }
                KB_Stream.SendInteger(8, 4);
                KB_Stream.SendInteger(80877103, 4);
                KB_Stream.flush();
                int beresp = KB_Stream.ReceiveChar();
                if (Driver.isDebug)
                {
                    Driver.debug("Server response was (S=Yes,N=No): " +
                            (char) beresp);
                    Driver.logStream.flush();
                }
                switch (beresp)
                {
                    case 'N':
                        // 不支持SSL。停止
                        throw new KSQLException("kingbase.con.sslnotsupported");
                    case 'S':
                        if (Driver.isDebug)
                        {
                            Driver.debug("server does support ssl");
                            Driver.logStream.flush();
                        }
                        if (connectionType == TCP_IP ||
                                connectionType == JUNIX)
                        {
                            if (KB_Stream instanceof KB_Stream_Tcpip)
                            {
                                //连接类型仅限于TCP/IP和Junix
                                Driver.makeSSL((KB_Stream_Tcpip) KB_Stream);
                            }
                        }
                        break;
                    case 'E':
                        throw new KSQLException("kingbase.con.misc",
                                KB_Stream.ReceiveString(encoding));
                    default:
                        throw new KSQLException("kingbase.con.sslfail");
                }
            }
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.failed",
                    e);
        }
        //发送连接启动包。
        //  
        try
        {
            (new StartupPacket(KBProtocolVersionMajor,
                    KBProtocolVersionMinor,
                    username,
                    database)).writeTo(KB_Stream);
            KB_Stream.flush();

            int areq = -1; //存储身份验证请求字节

            //获取连接完成请求
            //  
            byte[] md5Salt = new byte[4];
            //可以发送密码通过各种认证方法加密
            do
            {
                // Same request loop as in V3: messages are read until request code 0 arrives.
                int beresp = KB_Stream.ReceiveChar();
                switch (beresp)
                {
                    case 'E':
                        String errorMessage = KB_Stream.ReceiveString(encoding);
                        throw new KSQLException("kingbase.con.misc",
                                errorMessage);
                    case 'R':
                        // 认证请求包：认证类型(4字节)，
                        // crypt 时附带2字节的盐，MD5 时附带4字节的盐
                        areq = KB_Stream.ReceiveIntegerR(4);
                        String salt = null;

                        if (areq == AUTH_REQ_CRYPT)
                        {
                            byte[] cryptSalt = new byte[2];
                            cryptSalt[0] = (byte) KB_Stream.ReceiveChar();
                            cryptSalt[1] = (byte) KB_Stream.ReceiveChar();
                            salt = new String(cryptSalt, 0, 2);
                            if (Driver.isDebug)
                            {
                                Driver.debug("Crypt salt=" + salt);
                                Driver.logStream.flush();
                            }
                        }
                        if (areq == AUTH_REQ_MD5)
                        {
                            md5Salt[0] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[1] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[2] = (byte) KB_Stream.ReceiveChar();
                            md5Salt[3] = (byte) KB_Stream.ReceiveChar();
                            salt = new String(md5Salt, 0, 4);
                            if (Driver.isDebug)
                            {
                                Driver.debug("MD5 salt=" + salt);
                                Driver.logStream.flush();
                            }
                        }

                        switch (areq)
                        {
                            case AUTH_REQ_OK:
                                break;
                            case AUTH_REQ_KRB4:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: KRB4");
                                    Driver.logStream.flush();
                                }
                                throw new KSQLException("kingbase.con.kerb4");

                            case AUTH_REQ_KRB5:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: KRB5");
                                }
                                throw new KSQLException("kingbase.con.kerb5");

                            case AUTH_REQ_PASSWORD:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: PASSWORD");
                                }
                                // V2 password reply: a 4-byte length of the byte count plus 5, the
                                // bytes, and a 1-byte zero terminator.
                                byte[] passwordBytes = password.getBytes();
                                KB_Stream.SendInteger(5 + passwordBytes.length, 4);
                                KB_Stream.Send(passwordBytes);
                                KB_Stream.SendInteger(0, 1);
                                KB_Stream.flush();
                                break;

                            case AUTH_REQ_CRYPT:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: CRYPT");
                                }
                                String crypted = UnixCrypt.crypt(salt, password);
                                KB_Stream.SendInteger(5 + crypted.length(), 4);
                                KB_Stream.Send(crypted.getBytes());
                                KB_Stream.SendInteger(0, 1);
                                KB_Stream.flush();
                                break;

                            case AUTH_REQ_MD5:
                                if (Driver.isDebug)
                                {
                                    Driver.debug("Kingbase: MD5");
                                }
                                byte digest[] = MD5Digest.encode(username,
                                        password,
                                        md5Salt);
                                KB_Stream.SendInteger(5 + digest.length, 4);
                                KB_Stream.Send(digest);
                                KB_Stream.SendInteger(0, 1);
                                KB_Stream.flush();
                                break;

                            default:
                                throw new KSQLException("kingbase.con.auth",
                                        new Integer(areq));
                        }
                        break;
                    default:
                        throw new KSQLException("kingbase.con.authfail");
                }
            }
            while (areq != AUTH_REQ_OK);
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.failed",
                    e);
        }

        //获取是否验证成功认证，后端请求键。可能在之前有一些错误和通知消息。
        //  
        int beresp;
        // First phase: skips notices until the backend key arrives; an error closes the stream and
        // fails, and any other message is a setup error.
        do
        {
            beresp = KB_Stream.ReceiveChar();
            switch (beresp)
            {
                //后端的PID和密钥
                case 'K':
                    pid = KB_Stream.ReceiveIntegerR(4);
                    ckey = KB_Stream.ReceiveIntegerR(4);
                    break;

                case 'E':
                    String sqlState = null;
                    int errorLength = KB_Stream.ReceiveIntegerR(4);
                    StringBuffer errorMessage = new StringBuffer();
                    errorLength -= 4;
                    int ch;
                    while (((ch = KB_Stream.ReceiveChar()) != 0) && errorLength > 0)
                    {
                        String s = KB_Stream.ReceiveString(encoding);
                        if (s != null && s.length() > 0)
                            errorLength = errorLength - 1 - s.length();
                        else
                            errorLength--;
                        if (ch == 'M')
                            errorMessage.append(s);
                        else if (ch == 'C')
                            sqlState = s;
                    }

                    //关闭连接
                    //
                    try
                    {
                        KB_Stream.close();
                        KB_Stream = null;
                    }
                    catch (Exception e)
                    { //报错就不处理了
                    }
                    throw new KSQLException("kingbase.con.backend",
                            errorMessage == null ? "" : errorMessage.toString());

                case 'N':
                    // 通知消息作为警告保存
                    //
                    addWarning(KB_Stream.ReceiveString(encoding));
                    break;

                default:
                    throw new KSQLException("kingbase.con.setup");
            }
        }
        while (beresp == 'N');

        //读取到 ReadyForQuery('Z') 为止
        do
        {
            // Second phase: skips notices until ReadyForQuery; an error or any other message fails
            // the connect.
            beresp = KB_Stream.ReceiveChar();
            switch (beresp)
            {
                //服务器响应错误/警告消息                   
                case 'E':
                    String sqlState = null;
                    int errorLength = KB_Stream.ReceiveIntegerR(4);
                    StringBuffer errorMessage = new StringBuffer();
                    errorLength -= 4;
                    int ch;
                    while (((ch = KB_Stream.ReceiveChar()) != 0) && errorLength > 0)
                    {
                        String s = KB_Stream.ReceiveString(encoding);
                        if (s != null && s.length() > 0)
                            errorLength = errorLength - 1 - s.length();
                        else
                            errorLength--;
                        if (ch == 'M')
                            errorMessage.append(s);
                        else if (ch == 'C')
                            sqlState = s;
                    }

                    //关闭连接
                    //
                    try
                    {
                        KB_Stream.close();
                        KB_Stream = null;
                    }
                    catch (Exception e)
                    { //报错就不处理了
                    }

                    throw new KSQLException("kingbase.con.backend",
                            errorMessage == null ? "" : errorMessage.toString());
                case 'N':
                    addWarning(KB_Stream.ReceiveString(encoding));
                    break;

                case 'Z':
                    break;//即为 'Z'

                default:
                    throw new KSQLException("kingbase.con.setup");
            }
        }
        while (beresp == 'N');

        String encodingQuery =
                "case when sys_encoding_to_char(1) = 'SQL_ASCII' then 'GBK' " +
                        "else getdatabaseencoding() end";

        // The datestyle setting and the version and encoding query go in one string; the encoding
        // column picks the local Encoding together with the charSet property, whose key is read as
        // written, not lower-cased.
        BaseResultSet resultSet = execSQL("set datestyle to 'ISO'; select version(), " + encodingQuery + ";");
        if (!resultSet.next())
            throw new KSQLException("kingbase.con.failed",
                    "failed getting backend encoding");

        String version = resultSet.getString(1);
        dbVersionNumber = extractVersionNumber(version);
        // Here major and minor are single characters at positions 0 and 2 of the token, e.g.
        // "4.1.0" gives 4 and 1, and patch keeps its previous value.
        databaseMajorVersion = Integer.parseInt(dbVersionNumber.substring(0, 1));
        databaseMinorVersion = Integer.parseInt(dbVersionNumber.substring(2, 3));
        String dbEncoding = resultSet.getString(2);
        encoding = Encoding.getEncoding(dbEncoding, info.getProperty("charSet"));
        // If server-side autocommit is off it is switched on and the open work committed, matching
        // the client default of autoCommit true.
        BaseResultSet acRset = execSQL(" show autocommit");
        if (!acRset.next())
            throw new KSQLException("kingbase.con.failed2");

        if (acRset.getString(1).equals("off"))
        {
            execSQL("set autocommit = on; commit;");
        }
        //初始化对象类型和扩展。
        initObjectTypes();
        //连接的标志
        SYS_STATUS = CONNECTION_OK;
        if (Driver.isDebug)
        {
            Driver.debug("Using Protocol Version " + KBProtocolVersionMajor + "." + KBProtocolVersionMinor);
        }
    }

    public Driver getDriver()
    {
        return (this_driver);
    }

    /**
     * Each message becomes an SQLWarning with state 01000 and a fixed prefix; later ones are
     * chained behind the first through setNextWarning.
     */
    public void addWarning(String msg)
    {
        if (firstWarning != null)
            firstWarning.setNextWarning(new SQLWarning("[KingbaseES Server]" + msg, "01000"));
        else
            firstWarning = new SQLWarning("[KingbaseES Server]" + msg, "01000");
    }

    /**
     * Runs one SQL string with no parameters on a fresh statement from createBaseStatement via
     * QueryExecutor; the setup code passes several semicolon-separated statements as one string
     * this way.
     */
    public BaseResultSet execSQL(String sql) throws SQLException
    {
        Object[] noParams = new Object[0];
        BaseStatement stat = createBaseStatement();
        //执行器 执行SQL。     
        return QueryExecutor.execute(new String[]{sql}, noParams, new boolean[0], stat);
    }

    public void setCursorName(String cursor) throws SQLException
    {
        this.cursor = cursor;
    }

    public String getCursorName() throws SQLException
    {
        return cursor;
    }

    public String getURL() throws SQLException
    {
        return this_url;
    }

    public String getUserName() throws SQLException
    {
        return SYS_USER;
    }

    public String getDBVersionNumber()
    {
        return dbVersionNumber;
    }

    public Encoding getEncoding() throws SQLException
    {
        return encoding;
    }

    /**
     * 返回 Fastpath API 对象，在连接的生命周期中返回相同的引用。
     */
    public Fastpath getFastpathAPI() throws SQLException
    {
        if (fastpath == null)
            fastpath = new Fastpath(this, KB_Stream);
        return fastpath;
    }

    /**
     * 返回大对象 API，在连接的生命周期中返回相同的引用。
     *
     * @return 此连接的大对象管理器
     * @throws SQLException 创建失败时
     */
    public LargeObjectManager getLargeObjectAPI() throws SQLException
    {
        if (largeobject == null)
            largeobject = new LargeObjectManager(this);
        return largeobject;
    }

    /**
     * 根据已注册的类型名创建对应的对象，并用给定的值初始化
     */
    public Object getObject(String type, String value) throws SQLException
    {
        // A type present in the user type map raises notImplemented; a name with no registered
        // String class returns null; otherwise the class is created with its no-argument
        // constructor and given the type name and text value.
        if (typemap != null)
        {
            Object mappedClass = typemap.get(type);
            if (mappedClass != null)
                throw Driver.notImplemented();
        }
        try
        {
            //查找已注册的类型名
            //
            Object className = objectTypes.get(type);
            if (className == null || !(className instanceof String))
                return null;

            //创建新实例并初始化它
            //
            KBobject obj = null;
            obj = (KBobject) Class.forName((String) className).newInstance();
            obj.setType(type);
            obj.setValue(value);

            //返回新对象
            //
            return obj;
        }
        catch (SQLException sx)
        {
            // SQL errors from setType or setValue pass through with a refreshed stack trace; other
            // failures, such as an unloadable class, are wrapped with the type name.
            sx.fillInStackTrace();
            throw sx;
        }
        catch (Exception ex)
        {
            throw new KSQLException("kingbase.con.creobj",
                    type,
                    ex);
        }
    }

    /*
     * 向类型映射中添加条目
     * type - 类型名
     * name - 实现类名
     */
    public void addDataType(String type, String name)
    {
        // Registering an existing name replaces its class, so defaults copied by initObjectTypes
        // can be overridden until the next handshake copies them again.
        objectTypes.put(type, name);
    }

    /*
     * 注册默认的对象类型
     */
    private void initObjectTypes()
    {
        //注册标准预加载对象类型
        //
        for (int i = 0; i < defaultObjectTypes.length; i++)
        {
            objectTypes.put(defaultObjectTypes[i][0], defaultObjectTypes[i][1]);
        }
    }

    /**
     * 关闭连接
     */
    public synchronized void close() throws SQLException
    { //若事务已开始：自动提交模式下提交，否则回滚
        // Returns the timer first, then ends an open transaction (commit under auto-commit,
        // rollback otherwise), drops the type registry and sends the terminate message matching
        // the server's major version.
        if (Driver.isDebug)
            Driver.debug("close()");
        releaseTimer();
        if (getIsBegin())
        {
            if (getAutoCommit())
            {
                execSQL("commit;/*AbstractJdbc2Connection-close*/");
            }
            else
                execSQL("rollback;/*AbstractJdbc2Connection-close*/");
        }
        if (objectTypes != null)
        {
            objectTypes.clear();
            objectTypes = null;
        }
        // Major version 4 and up get the terminate message with a length; older servers get a bare
        // 'X', and a connect that failed before the version was read has major 0 and also takes
        // that path.
        if (getDatabaseMajorVersion() >= 4)
            closePV3();
        else
            closePV2();
        if (Driver.isDebug)
            Driver.logStream.flush();
    }

    private void closePV3() throws SQLException
    {

        if (KB_Stream != null)
        {
            try
            {
                // I/O errors while terminating are ignored, and the finally block always clears
                // the stream, which is what isClosed tests when CheckConnection is off.
                KB_Stream.SendChar('X');
                KB_Stream.SendInteger(4, 4);
                KB_Stream.flush();
                KB_Stream.close();
            }
            catch (IOException e)
            {
            } // 连接终止
            finally
            {
                KB_Stream = null;
            }
        }
    }

    private void closePV2() throws SQLException
    {

        if (KB_Stream != null)
        {
            try
            {
                // Same as closePV3 but without the length field, as in the V2 protocol.
                KB_Stream.SendChar('X');
                KB_Stream.flush();
                KB_Stream.close();
            }
            catch (IOException e)
            {
            } // 连接终止
            finally
            {
                KB_Stream = null;
            }
        }
    }

    public String nativeSQL(String sql) throws SQLException
    {
        return sql;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return firstWarning;
    }

    public void clearWarnings() throws SQLException
    {
        firstWarning = null;
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() throws SQLException
    {
        return readOnly;
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        if (Driver.isDebug)
            Driver.debug("setAutoCommit:" + autoCommit);
        // Servers with major version 4 or higher keep auto-commit on the client only; older ones
        // switch the server's autocommit setting by SQL.
        if (getDatabaseMajorVersion() >= 4)
            setAutoCommitV4(autoCommit);
        else
            setAutoCommitV3(autoCommit);
    }

    /**
     * Switching while a transaction is open commits it first; then only the client flag changes
     * and no further SQL is sent.
     */
    public void setAutoCommitV4(boolean autoCommit) throws SQLException
    {
        //没有变化，没必要做什么
        if (this.autoCommit == autoCommit)
        {
            return;
        }
        else if (getIsBegin())
            execSQL("commit;/*setAutoCommitV4*/");

        this.autoCommit = autoCommit;
    }

    /**
     * Closes every open result set of this connection, then changes server autocommit by SQL;
     * switching it off also reapplies the isolation level for the next transaction.
     */
    public void setAutoCommitV3(boolean autoCommit) throws SQLException
    {
        //没有变化，没必要做什么
        if (this.autoCommit == autoCommit)
            return;

        //关闭所有以前的打开的ResultSet
        for (int i = 0; i < stmts.size(); i++)
        {
            if (((AbstractJdbc2Statement) stmts.elementAt(i)).result != null)
                ((AbstractJdbc2Statement) stmts.elementAt(i)).result.close();
        }

        if (autoCommit)
            execSQL("select 1; commit; set autocommit = on;");
        else
            execSQL("set autocommit = off; " + getIsolationLevelSQL());

        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit() throws SQLException
    {
        return autoCommit;
    }

    public void commit() throws SQLException
    {
        if (Driver.isDebug)
            Driver.debug("commit()");
        if (getDatabaseMajorVersion() >= 4)
            commitSV4();
        else
            commitSV3();
    }

    /**
     * Open result sets are closed before committing, and the stored isolation level is reapplied
     * in the same round trip.
     */
    private void commitSV3() throws SQLException
    {
        //关闭所有以前的打开的ResultSet
        for (int i = 0; i < stmts.size(); i++)
        {
            if (((AbstractJdbc2Statement) stmts.elementAt(i)).result != null)
                ((AbstractJdbc2Statement) stmts.elementAt(i)).result.close();
        }

        //提交并为下一个事务设置隔离级别
        execSQL("commit; " + getIsolationLevelSQL());
    }

    /**
     * In manual mode commits, starts a new transaction at once and sets its isolation level in one
     * round trip; under auto-commit nothing is sent.
     */
    private void commitSV4() throws SQLException
    {
        if (autoCommit)
        {
            return;
        }
        else
        {
            execSQL("commit;begin;" + getIsolationLevelSQL());
        }
    }

    public void rollback() throws SQLException
    {
        if (Driver.isDebug)
            Driver.debug("rollback()");
        // Nothing is sent under auto-commit or when no transaction is marked open.
        if (autoCommit)
            return;

        if (getIsBegin())
            execSQL("rollback;/*rollback()*/");
    }

    /**
     * Asks the server and matches the text case-insensitively by substring; no row or unrecognised
     * text falls back to READ COMMITTED.
     */
    public int getTransactionIsolation() throws SQLException
    {
        String sql = "show transaction isolation level";
        String level = null;
        //返回一个文本表现形式的隔离级别
        BaseResultSet rs = execSQL(sql);
        if (rs.next())
        {
            level = rs.getString(1);
        }
        rs.close();

        if (level != null)
        {
            level = level.toUpperCase();

            if (level.indexOf("READ COMMITTED") != -1)
            {
                return Connection.TRANSACTION_READ_COMMITTED;
            }
            if (level.indexOf("READ UNCOMMITTED") != -1)
            {
                return Connection.TRANSACTION_READ_UNCOMMITTED;
            }
            if (level.indexOf("REPEATABLE READ") != -1)
            {
                return Connection.TRANSACTION_REPEATABLE_READ;
            }
            else if (level.indexOf("SERIALIZABLE") != -1)
            {
                return Connection.TRANSACTION_SERIALIZABLE;
            }
        }

        //缺省值，这里不做语义上的处理
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        // 处理requested隔离级别。
        isolationLevel = level;
        String isolationLevelSQL = "SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL ";

        switch (isolationLevel)
        {
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                // Sets the session default on the server; READ UNCOMMITTED and REPEATABLE READ
                // require version 4.1.3 (40103) or later, and any level outside the four JDBC
                // constants is rejected.
                if (getDatabaseVersion() >= 40103)
                {
                    isolationLevelSQL += "READ UNCOMMITTED";
                    execSQL(isolationLevelSQL);
                    break;
                }
            case Connection.TRANSACTION_REPEATABLE_READ:
                if (getDatabaseVersion() >= 40103)
                {
                    isolationLevelSQL += "REPEATABLE READ";
                    execSQL(isolationLevelSQL);
                    break;
                }
                throw new KSQLException("kingbase.con.isolevel");
            case Connection.TRANSACTION_READ_COMMITTED:
                isolationLevelSQL += "READ COMMITTED";
                execSQL(isolationLevelSQL);
                break;
            case Connection.TRANSACTION_SERIALIZABLE:
                isolationLevelSQL += "SERIALIZABLE";
                execSQL(isolationLevelSQL);
                break;
            default:
                throw new KSQLException("kingbase.con.isolevel");
        }
    }

    /*
     * 返回设置当前隔离级别的SQL
     */
    protected String getIsolationLevelSQL() throws SQLException
    {
        // Builds the per-transaction statement from the stored level, used after commits and when
        // leaving autocommit; an unknown stored level raises an error carrying that number.
        StringBuffer sb = new StringBuffer("SET TRANSACTION ISOLATION LEVEL");

        switch (isolationLevel)
        {
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                sb.append(" READ UNCOMMITTED");
                break;
            case Connection.TRANSACTION_REPEATABLE_READ:
                sb.append(" REPEATABLE READ");
                break;
            case Connection.TRANSACTION_READ_COMMITTED:
                sb.append(" READ COMMITTED");
                break;
            case Connection.TRANSACTION_SERIALIZABLE:
                sb.append(" SERIALIZABLE");
                break;
            default:
                throw new KSQLException("kingbase.con.isolevel",
                        new Integer(isolationLevel));
        }

        return sb.toString();
    }

    public void setCatalog(String catalog) throws SQLException
    {
        //no-op
    }

    /**
     * Returns the raw database argument, quotes and case as given, not the name sent to the
     * server.
     */
    public String getCatalog() throws SQLException
    {
        return SYS_DATABASE;
    }

    /**
     * Closes the connection during garbage collection if isClosed reports it open; with
     * CheckConnection on that test itself runs a query.
     */
    public void finalize() throws Throwable
    {
        if (!isClosed())
            close();
        super.finalize();
    }

    /**
     * 从 version() 的返回结果中提取版本号：
     * 若第一个词为 kingbase 则返回第二个词，否则返回第一个词。
     */
    private static String extractVersionNumber(String fullVersionString)
    {
        // Splits on whitespace, e.g. "7.1.2 build" gives "7.1.2"; when the first word is kingbase
        // in any case, the second word is returned instead.
        StringTokenizer versionParts = new StringTokenizer(fullVersionString);
        String kingbaseCharacter = versionParts.nextToken();
        if (!kingbaseCharacter.equalsIgnoreCase("kingbase"))
        {
            return kingbaseCharacter;
        }
        return versionParts.nextToken();
    }

    /**
     * Returns the first run of digits in the supplied string as an integer.
     * If there is no numeric content, it returns 0.
     */
    private static int integerPart(String dirtyString)
    {
        // e.g. "v12b3" skips "v", reads "12" and returns 12, while "abc" leaves start equal to end
        // and returns 0.
        int start, end;
        for (start = 0; start < dirtyString.length() && !Character.isDigit(dirtyString.charAt(start)); ++start)
            ;
        for (end = start; end < dirtyString.length() && Character.isDigit(dirtyString.charAt(end)); ++end)
            ;
        if (start == end)
            return 0;
        return Integer.parseInt(dirtyString.substring(start, end));
    }


    public int getSQLType(Oid oid) throws SQLException
    { //在缓存中查找
        // Looks up the static caches first; if only the type name is cached, the SQL type is
        // derived from it and both caches are refilled.
        Integer sqlType = (Integer) sqlTypeCache.get(oid);

        //在这里做个反查，确保二者的映射都建立了
        String sysType = (String) sysTypeCache.get(oid);

        if (sqlType == null && sysType != null)
        {
            sqlType = new Integer(getSQLType(sysType));
            sqlTypeCache.put(oid, sqlType);
            sysTypeCache.put(oid, sysType);
        }

        if (sqlType == null)
        {
            // In the zero case no catalog query can help, so the name opaque is used; any other
            // oid is looked up in sys_type and unknown is read as TEXT.
            if (oid.compareTo(0))
            {
                //oid 为 0 时无法查询类型，按 opaque 处理
                sysType = "opaque";
            }
            else
            {
                //查询类型的内部名称
                String sql = "SELECT typname FROM sys_catalog.sys_type WHERE oid = " + oid;
                BaseResultSet result = execSQL(sql);
                // Exactly one row and one column are required; anything else is an
                // unexpected-state error, and the result is cached so later calls skip the query.
                if (result.getColumnCount() != 1 || result.getTupleCount() != 1)
                    throw new KSQLException("kingbase.unexpected");
                result.next();
                sysType = result.getString(1);
                if (sysType.equalsIgnoreCase("unknown"))
                    sysType = "TEXT";
                result.close();
            }

            //在缓存中存储内部名称
            sqlType = new Integer(getSQLType(sysType));
            sqlTypeCache.put(oid, sqlType);
            sysTypeCache.put(oid, sysType);
        } //if

        return sqlType;
    }

    /**
     * Name-to-oid lookup through a static cache; a null name returns null, a name matching no row
     * or several rows raises an error, and the name is sent as a bound parameter.
     */
    public Oid getPGType(String typeName) throws SQLException
    {
        Oid oid = null;
        if (typeName != null)
        {
            oid = (Oid) typeOidCache.get(typeName);
            if (oid == null)
            {
                //查询类型名对应的 oid
                PreparedStatement ps = prepareStatement("SELECT oid FROM sys_catalog.sys_type WHERE typname = ?");
                ps.setString(1, typeName);
                BaseResultSet result = (BaseResultSet) ps.executeQuery();
                if (result.getColumnCount() != 1 || result.getTupleCount() != 1)
                    throw new KSQLException("kingbase.unexpected");
                result.next();
                oid = result.getOid(1);
                typeOidCache.put(typeName, oid);

                result.close();
                ps.close();
            } //if
        }


        return oid;
    }

    public String getPGType(Oid oid) throws SQLException
    {
        // Fills the name cache through getSQLType when needed, then strips a trailing " IDENTITY",
        // e.g. "int4 IDENTITY" becomes "int4"; a match at position 0 is left alone.
        String sysType = (String) sysTypeCache.get(oid);
        if (sysType == null)
        {
            getSQLType(oid);
            sysType = (String) sysTypeCache.get(oid);
        }

        //类型名可能带有 IDENTITY 后缀，如 "bpchar IDENTITY"
        int ind = sysType.indexOf(" IDENTITY");
        if (ind > 0)
            sysType = sysType.substring(0, ind);

        return sysType;
    }

    protected void enableDriverManagerLogging()
    {
        // Installs a System.out writer only when DriverManager has none, so an existing log writer
        // is kept.
        if (DriverManager.getLogWriter() == null) {
                DriverManager.setLogWriter(new PrintWriter(System.out));
        }
    }

    /**
     * 若开启了 CheckConnection，则通过执行查询检测连接是否可用；
     * 否则根据通信流是否为空判断连接是否关闭。
     */
    public boolean isClosed() throws SQLException
    {
        // The probe runs select 1; when that opened a transaction in manual-commit mode it is
        // committed again, so the probe leaves nothing open, and any exception counts as closed.
        if (checkConnection)
        {
            try
            {
                boolean isNewTransaction = false;
                if (!getIsBegin())
                    isNewTransaction = true;
                execSQL("select 1");
                if (!getAutoCommit() && isNewTransaction)
                {
                    execSQL("commit;/*isClosed*/");
                }
                return false;
            }
            catch (Exception e)
            {
                return true;
            }
        }
        else
        {
            return (KB_Stream == null);
        }
    }

    /**
     * 将系统类型名转换为 java.sql.Types 中的类型，未知类型返回 Types.OTHER。
     */
    public int getSQLType(String sysTypeName)
    {
        // oid and xid map by byte width first, 4 to INTEGER and 8 to BIGINT, and other widths fall
        // through to the table lookup.
        int sqlType = Types.OTHER;
        if (sysTypeName.equalsIgnoreCase("oid"))
        {
            if (getOidBytes() == 4)
            {
                return Types.INTEGER;
            }
            else if (getOidBytes() == 8)
            {
                return Types.BIGINT;
            }
        }
        if (sysTypeName.equalsIgnoreCase("xid"))
        {
            if (getXidBytes() == 4)
            {
                return Types.INTEGER;
            }
            else if (getXidBytes() == 8)
            {
                return Types.BIGINT;
            }
        }
        // Case-insensitive search where the first match wins, so for names listed twice the
        // earlier entry decides, e.g. BOOL gives INTEGER rather than the later BOOLEAN.
        for (int i = 0; i < jdbc2Types.length; i++)
        {
            if (sysTypeName.equalsIgnoreCase(jdbc2Types[i]))
            {
                sqlType = jdbc2Typei[i];
                break;
            }
        }
        return sqlType;
    }

    /**
     * 检查连接是否已关闭，若已关闭则抛出
     * a {@link com.mirozo.util.KSQLException}.
     */
    protected void checkClosed() throws SQLException
    {
        // With CheckConnection on this runs a query, so it can itself send SQL.
        if (isClosed())
            throw new KSQLException("This connection has been closed.");
    }

    /**
     * 通过新建连接向后端发送取消请求，取消当前查询。
     */
    public void cancelQuery() throws Exception
    {
        // Opens a second stream of the same kind to the same target and sends a 16-byte cancel
        // packet; no reply is read and that stream is closed in every case.
        checkClosed();
        // A pid of zero or less means no backend key was received, so there is nothing to cancel.
        if (pid <= 0)
            return;

        KB_Stream cancelStream = null;
        try
        {
            if (connectionType == TCP_IP)
                cancelStream = new KB_Stream_Tcpip(SYS_HOST, SYS_PORT);
            else if (connectionType == JUNIX)
                cancelStream = new KB_Stream_Junix(socketFactoryArg);
            else if (connectionType == SHARED_MEMORY)
                cancelStream = new KB_Stream_Shm(shmOption);
        }
        catch (ConnectException cex)
        {
            throw new KSQLException("kingbase.con.refused");
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.failed",
                    e);
        }

        try
        {
            //发送取消请求：长度、取消请求码、进程号和密钥
            cancelStream.SendInteger(16, 4);
            // Four 4-byte fields: length 16, request code, then the pid and key received in the
            // handshake.
            cancelStream.SendInteger(80877102, 4);
            cancelStream.SendInteger(pid, 4);
            cancelStream.SendInteger(ckey, 4);
            cancelStream.flush();
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.failed",
                    e);
        }
        finally
        {
            try
            {
                if (cancelStream != null)
                    cancelStream.close(); //关闭此 Socket！避免资源泄漏
            }
            catch (IOException e)
            {
            }
        }
    }

    /*
     * 添加一条通知消息
     */
    public void addNotification(KBNotification notification)
    {
        // Notifications accumulate here until the next getNotifications call collects them.
        if (m_notifications == null)
        {
            m_notifications = new Vector();
        }
        m_notifications.addElement(notification);
    }

    public KBNotification[] getNotifications()
    {
        // Returns null when nothing is pending, otherwise a snapshot array, after which the queue
        // is emptied.
        KBNotification[] notifications = null;
        if (m_notifications != null)
        {
            notifications = new KBNotification[m_notifications.size()];
            m_notifications.copyInto(notifications);
        }
        m_notifications = null;
        return notifications;
    }

    protected int allocId() throws SQLException
    {
        // Returns the lowest id from 0 to maxStmts-1 not yet in allocIds and records it, e.g. with
        // 0 and 2 taken it returns 1; with maxStmts 0 every call fails.
        for (int i = 0; i < maxStmts; i++)
        {
            Integer id = new Integer(i);
            if (!allocIds.contains(id))
            {
                allocIds.add(id);
                return i;
            }
        }
        throw new KSQLException("kingbase.con.toomanystmts");
    }

    private void checkAutoCommit() throws SQLException
    {
        if (autoCommit)
            throw new KSQLException("kingbase.con.autoCommit");
    }

    // 关闭所有语句并释放其结果集
    //
    protected void releaseResource() throws SQLException
    {
        // Clears each statement's result reference before closing that statement.
        for (int i = 0; i < stmts.size(); i++)
        {
            AbstractJdbc2Statement st = ((AbstractJdbc2Statement) stmts.elementAt(i));
            st.result = null;
            st.close();
        }
    }

    public void setEscape(boolean escape)
    {
        escapeProcessing = escape;
    }

    public boolean getEscape()
    {
        return escapeProcessing;
    }

    public boolean getIsUseServerPrepare()
    {
        return useServerPrepare;
    }

    public void setIsBegin(boolean isBegin)
    {
        // Setting true only records the flag; clearing also walks every statement, resetting its
        // declare and need-commit flags and marking declared results closed.
        isTransactionBegin = isBegin;
        // The cursors declared in a transaction end with it: their result sets close without a
        // word to the server, and no commit is left to send for them.
        for (int i = 0; !isBegin && stmts != null && i < stmts.size(); i++)
        {
            AbstractJdbc2Statement stmt = (AbstractJdbc2Statement) stmts.elementAt(i);
            if (stmt.isDeclare && stmt.result != null)
                stmt.result.isClosed = true;
            stmt.isDeclare = false;
            stmt.isNeedCommit = false;
        }
    }

    public boolean getIsBegin()
    {
        return isTransactionBegin;
    }

    public boolean getIsClientCursor()
    {
        return isClientCursor;
    }

    public void setClientCursor(boolean isClientCursor)
    {
        this.isClientCursor = isClientCursor;
    }

    /**
     * Removal is by equality on the vector; a statement not present is ignored.
     */
    public void removeStatement(BaseStatement statement)
    {
        if (stmts != null)
        {
            stmts.remove(statement);
        }
    }

    /**
     * A statement counts as closed as soon as it is no longer in stmts, whatever its own state.
     */
    public boolean isStatementClosed(BaseStatement statement)
    {
        return !stmts.contains(statement);
    }

    /**
     * 获取数据库MAJOR version
     *
     * @return
     */
    public int getDatabaseMajorVersion()
    {
        return databaseMajorVersion;
    }

    /**
     * 获取数据库minor version
     *
     * @return
     */
    public int getDatabaseMinorVersion()
    {
        return databaseMinorVersion;
    }

    /**
     * 获取数据库版本
     *
     * @return
     */
    public int getDatabaseVersion()
    {
        // Combines the parts as (major*100+minor)*100+patch, e.g. 4.1.3 gives 40103; the V2 path
        // never sets patch, so it keeps its previous value there.
        return (databaseMajorVersion * 100 + databaseMinorVersion) * 100 + patch;
    }

    public void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    public boolean getCaseSensitive()
    {
        return caseSensitive;
    }

    public void setEnableSavepoint(boolean savepoint)
    {
        this.enableSavepoint = savepoint;
    }

    public boolean getEnableSavepoint()
    {
        return enableSavepoint;
    }

    public boolean getIsSaveResultSet()
    {
        return isSaveResultSet;
    }

    /**
     * Seeds the shared caches from the predefined type table, then adds NAME, DOUBLE and NUMERIC
     * oids, so these types never need a catalog query.
     */
    static
    {
        //用预定义的类型信息初始化类型缓存
        KBTypeInfo[] typeInfo = KBTypeInfo.getAllTypeInfo();
        for (int i = 0; i < typeInfo.length; i++)
        {
            sysTypeCache.put(new Oid(typeInfo[i].getTypeOid()), typeInfo[i].getTypeName());
            sqlTypeCache.put(new Oid(typeInfo[i].getTypeOid()), new Integer(typeInfo[i].getDataType()));
        }
        sysTypeCache.put(new Oid(KBTypeInfo.KDB_NAME), "NAME");
        sqlTypeCache.put(new Oid(KBTypeInfo.KDB_NAME), new Integer(java.sql.Types.VARCHAR));
        sysTypeCache.put(new Oid(KBTypeInfo.KDB_DOUBLE), "DOUBLE");
        sqlTypeCache.put(new Oid(KBTypeInfo.KDB_DOUBLE), new Integer(java.sql.Types.DOUBLE));
        sysTypeCache.put(new Oid(KBTypeInfo.KDB_NUMERIC), "NUMERIC");
        sqlTypeCache.put(new Oid(KBTypeInfo.KDB_NUMERIC), new Integer(java.sql.Types.NUMERIC));
    }

    // 系统类型名与 sqlType 的映射，与 jdbc2Typei 按下标一一对应
    private static final String[] jdbc2Types = new String[]{
            "INT2",
            "INT4",
            "OID",
            "INT8",
            "MONEY",
            "NUMERIC",
            "FLOAT4",
            "FLOAT8",
            "BPCHAR",
            "CHAR",
            "CHAR2",
            "CHAR4",
            "CHAR8",
            "CHAR16",
            "VARCHAR",
            "TEXT",
            "NAME",
            "FILENAME",
            "BYTEA",
            "BOOL",
            "DATE",
            "TIME",
            "ABSTIME",
            "TIMESTAMP",
            "TIMESTAMPTZ",
            "BIT",
            "BIT VARYING",
            "VARBIT",
            "TINYINT",
            "BOOL",
            "BLOB",
            "BLOB",
            "CLOB",
            "CLOB",
            "BYTEA",
            "FLOAT4",
            "FLOAT4",
            "TID"
    };

    /**
     * Parallel to jdbc2Types by index; both arrays have 38 entries and must stay the same length,
     * since getSQLType and getPGTypeFromSQLType read them at the same index.
     */
    private static final int[] jdbc2Typei = new int[]{
            java.sql.Types.SMALLINT, //INT2
            java.sql.Types.INTEGER, //INT4
            java.sql.Types.INTEGER, //OID
            java.sql.Types.BIGINT, //INT8
            java.sql.Types.DOUBLE, //MONEY
            java.sql.Types.NUMERIC, //NUMERIC
            java.sql.Types.REAL, //FLOAT4        
            java.sql.Types.DOUBLE, //FLOAT8
            java.sql.Types.CHAR, //BPCHAR
            java.sql.Types.CHAR, //CHAR
            java.sql.Types.CHAR, //CHAR2
            java.sql.Types.CHAR, //CHAR4
            java.sql.Types.CHAR, //CHAR8
            java.sql.Types.CHAR, //CHAR16
            java.sql.Types.VARCHAR,//VARCHAR
            java.sql.Types.VARCHAR,//TEXT
            java.sql.Types.VARCHAR,//NAME
            java.sql.Types.VARCHAR,//FILENAME
            java.sql.Types.BINARY, //BYTEA
            java.sql.Types.INTEGER, //BOOL
            java.sql.Types.DATE, //DATE
            java.sql.Types.TIME, //TIME
            java.sql.Types.TIMESTAMP, //ABSTIME
            java.sql.Types.TIMESTAMP, //TIMESTAMP
            java.sql.Types.TIMESTAMP, //TIMESTAMPTZ
            Types.BIT, //BIT
            Types.BIT, //BIT VARYING
            Types.BIT, //VARBIT
            Types.TINYINT, //TINYINT
            Types.BOOLEAN, //BOOL
            Types.BLOB, //BLOB
            Types.LONGVARBINARY, //BLOB
            Types.CLOB, //CLOB
            Types.LONGVARCHAR, //CLOB
            Types.VARBINARY, //BYTEA
            java.sql.Types.DECIMAL, //FLOAT4
            java.sql.Types.FLOAT, //FLOAT4
            Types.VARCHAR    //TID
    };

    /**
     * Set and read through setHasSavepoint and hasSavepoint; nothing else here changes it.
     */
    private boolean hasSavepoint = false;

    /**
     * 支持的协议版本，由高到低排列；连接时若服务器不支持当前协议，就会依次降级。
     */
    private static final int[] Protocols = new int[]{
            getProtocol(3, 3),
            getProtocol(3, 2),
            getProtocol(3, 1),
            getProtocol(3, 0),
            getProtocol(2, 0),
            getProtocol(1, 0)
    };

    protected int m_preparedCount = 0;

    /**
     * Returns 0, 1, 2 and so on, and restarts at 0 instead of returning Integer.MAX_VALUE, so the
     * counter never overflows to a negative number.
     */
    public int getPreparedCounter()
    {
        if (m_preparedCount == Integer.MAX_VALUE)
            m_preparedCount = 0;
        return m_preparedCount++;
    }

    protected int m_cursorCount = 0;

    /**
     * Same wrap-around rule as the prepared-statement counter, kept separately for cursors.
     */
    public int getCursorCounter()
    {
        if (m_cursorCount == Integer.MAX_VALUE)
            m_cursorCount = 0;
        return m_cursorCount++;
    }

    /**
     * Reverse lookup picks the first name listed for that type, e.g. INTEGER gives INT4 and CHAR
     * gives BPCHAR.
     */
    protected String getPGTypeFromSQLType(int type)
    {
        //返回第一个与该 sqlType 对应的系统类型名，找不到时返回空串
        String PGType = "";
        for (int i = 0; i < jdbc2Typei.length; i++)
            if (type == jdbc2Typei[i])
            {
                PGType = jdbc2Types[i];
                break;
            }
        return PGType;
    }

    public boolean getExecutePreparedStatement()
    {
        return ExecutePreparedStatement;
    }

    public boolean isExtendedProtocol()
    {
        return extendedProtocol;
    }

    public int getSavePreparedNum()
    {
        return savePreparedNum;
    }

    public void setSavePreparedNum(int savePreparedNum)
    {
        this.savePreparedNum = savePreparedNum;
    }


    public boolean getBeginByLob()
    {
        return beginByLob;
    }

    public void setBeginByLob(boolean beginByLob)
    {
        this.beginByLob = beginByLob;
    }

    /**
     * For N > 0 returns false when the draw is 0, chance 1/N; for N < 0 returns false unless the
     * draw is 0, chance (|N|-1)/|N|; for 0 always true, e.g. N = 4 skips about one call in four
     * and N = -4 about three in four.
     */
    public boolean executeDML()
    {
        if (autoTransactionNum > 0)
        {
            if (random.nextInt(autoTransactionNum) == 0)
            {
                return false;
            }
        }
        else if (autoTransactionNum < 0)
        {
            if (random.nextInt(-autoTransactionNum) != 0)
            {
                return false;
            }

        }
        return true;
    }

    public int getFetchSize()
    {
        return fetchSize;
    }

    /**
     * Integer division of the server-reported bit width, so 32 bits give 4 bytes and 64 give 8.
     */
    public int getOidBytes()
    {
        return oid_bits / 8;
    }

    public int getXidBytes()
    {
        return xid_bits / 8;
    }

    public int getVarhdrsz()
    {
        return varhdrsz;
    }

    /**
     * Quoted input loses its outer quotes and keeps each doubled quote once; a lone inner quote,
     * or any quote in unquoted input, is rejected when flag is username or databasename and copied
     * otherwise. The buffer is sized to the input and trimmed to the characters written.
     */
    protected String deEscapeString(String str, char quote, String flag) throws SQLException
    {
        int len = str.length();
        char[] result = new char[len];
        char[] chResult = str.toCharArray();
        int i, j;
        if (len > 1 && chResult[0] == quote && chResult[len - 1] == quote)
        {
            //带引号时，去掉外层引号，并把连续两个引号还原为一个
            j = 0;
            for (i = 1; i < len - 1; i++)
            {
                if (chResult[i] == quote)
                {
                    if (chResult[i + 1] == quote)
                    {
                        i++;
                    }
                    else
                    {
                        if (flag.equals("username"))
                            throw new KSQLException("kingbase.con.invaliduser");
                        else if (flag.equals("databasename"))
                            throw new KSQLException("kingbase.con.invaliddatabase");
                    }
                }
                result[j++] = chResult[i];
            }
        }
        else
        {
            j = 0;
            for (i = 0; i < len; i++)
            {
                if (chResult[i] == quote)
                {
                    if (flag.equals("username"))
                        throw new KSQLException("kingbase.con.invaliduser");
                    else if (flag.equals("databasename"))
                        throw new KSQLException("kingbase.con.invaliddatabase");
                }
                result[j++] = chResult[i];
            }
        }
        return String.valueOf(result).substring(0, j);
    }

    public void setHasSavepoint(boolean hasSavepoint)
    {
        this.hasSavepoint = hasSavepoint;
    }

    public boolean hasSavepoint()
    {
        return hasSavepoint;
    }

    public int getRollbackLevel()
    {
        return rollbackLevel;
    }

    public String getServerEncoding()
    {
        return serverEncoding;
    }

    public int getLoBuffer()
    {
        return loBuffer;
    }

    public boolean isGeneratedKeyOptimize()
    {
        return generatedKeyOptimize;
    }

    public void setGeneratedKeyOptimize(boolean generatedKeyOptimize)
    {
        this.generatedKeyOptimize = generatedKeyOptimize;
    }

    public Set getGenerateSet()
    {
        return generateSet;
    }

    public void setGenerateSet(Set generateSet)
    {
        this.generateSet = generateSet;
    }

    /**
     * 处理 GeneratedKeyOptimize 参数：为 true 时开启优化；
     * 为 (t1,t2,...) 形式时开启优化并记录指定的名称（转为大写）；其余取值报错。
     */
    private void generateDeal(String generatedKey) throws KSQLException
    {
        // Called only with a non-empty value, which charAt(0) relies on; "true" in any case just
        // enables the optimisation, and anything not wrapped in parentheses is rejected.
        if (generatedKey.equalsIgnoreCase("true"))
        {
            this.generatedKeyOptimize = true;
            return;
        }
        else
        {
            if (generatedKey.charAt(0) == '('
                    && generatedKey.charAt(generatedKey.length() - 1) == ')')
            {
                generatedKey = generatedKey.substring(1, generatedKey.length() - 1);
                if (generatedKey.trim().equals(""))
                    throw new KSQLException("kingbase.con.arg", new String("GeneratedKeyOptimize"));
            }
            else
                throw new KSQLException("kingbase.con.arg", new String("GeneratedKeyOptimize"));
        }

        // Names are split on commas, trimmed and uppercased, e.g. "(t1, t2)" gives T1 and T2,
        // while "()" or "(a,,b)" is rejected.
        generatedKeyOptimize = true;
        generateSet = new HashSet();
        String[] tables = generatedKey.split(",");
        for (int i = 0; i < tables.length; i++)
        {
            tables[i] = tables[i].trim();
            if (tables[i].equals(""))
                throw new KSQLException("kingbase.con.arg", new String("GeneratedKeyOptimize"));
            generateSet.add(tables[i].toUpperCase());
        }
    }

    private int genComm_Compress_Encrypt(boolean useCompress, int zipLevel, boolean zipEncrypt)
    {
        // Compression level plus 10 when encrypted, e.g. level 5 with encryption gives 15 and
        // level 9 without gives 9; 0 when compression is off.
        int comm_Compress_Encrypt = 0;
        if (useCompress)
        {
            comm_Compress_Encrypt += zipLevel;
            if (zipEncrypt)
                comm_Compress_Encrypt += 10;
        }
        return comm_Compress_Encrypt;
    }

    /**
     * 获取timer
     *
     * @return
     */
    private synchronized Timer getTimer()
    {
        // Synchronized with releaseTimer, so the connection acquires the shared timer at most once
        // until it is released.
        if (cancelTimer == null)
            cancelTimer = Driver.getSharedTimer().getTimer();
        return cancelTimer;
    }

    /**
     * 释放timer
     */
    private synchronized void releaseTimer()
    {
        // Hands the timer back only if one was acquired, so calling it twice releases once.
        if (cancelTimer != null)
        {
            cancelTimer = null;
            Driver.getSharedTimer().releaseTimer();
        }
    }

    /**
     * 添加task到timer中
     *
     * @param timerTask
     * @param milliSeconds
     */
    public void addTimerTask(TimerTask timerTask, long milliSeconds)
    {
        // Schedules a one-shot task after the given milliseconds, acquiring the timer on first
        // use.
        Timer timer = getTimer();
        timer.schedule(timerTask, milliSeconds);
    }

    /**
     * 清除timer中已取消的task
     */
    public void purgeTimerTasks()
    {
    	// Reads the field once so a concurrent releaseTimer cannot clear it between the check and
    	// the purge; does nothing if no timer is held.
    	Timer timer = cancelTimer;
    	if (timer != null)
    		timer.purge();
    }
}
