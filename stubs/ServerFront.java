/*
 * Stand-in front for the database server the driver was written for, which can't be had here.
 * With the PostgreSQL 15 cluster that stubs/host starts, it replaces that server on the wire:
 * it listens on a loopback port and relays each client to the cluster, rewriting only what the
 * driver reads in the other server's form (startup, server_version, row and parameter
 * descriptions, notifications, bytea values in rows as bare hex, the tag of a ROLLBACK TO).
 * Client to cluster, it adds PostgreSQL's \x to the bare-hex bytea values of a COPY FROM STDIN
 * (nested class Copy).
 * Everything else passes through untouched.
 *
 * Given a keystore (PKCS12, password mirozo), it answers an SSLRequest and ends TLS itself.
 * Given a Unix socket path, it serves that socket as its port (for ConnMode=Junix, and for
 * stubs/jdbcshm.c, which reaches front.sock in the data folder). It answers
 * `set comm_compress_encrypt=N` itself; from then on both sides of that connection are deflate
 * streams, flushed at each message (as KB_Stream_Tcpip compresses).
 *
 * Run: java stubs/ServerFront.java <listen port> <cluster port> [version [keystore [socket]]]
 *
 * Protocol 2 (nested class ProtocolTwo) replaces an old server's protocol-2 sessions, which
 * PostgreSQL 15 no longer speaks: a client whose startup packet asks for 2.0 is logged in to the
 * cluster with 3.0 and its messages are translated both ways. With $MIROZO_V2_PORT set, the front
 * also listens there in protocol-2 mode, as a server that speaks nothing newer: it answers a v3
 * startup packet with a bare error string.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerFront
{
    static final int SSL_REQUEST = 80877103;
    static final int GSS_REQUEST = 80877104;
    static final int CANCEL_REQUEST = 80877102;
    static final int PROTOCOL_30 = 3 << 16;
    // 't' or 'f' for each table oid of $1 with the column number of $2: that column's attnotnull
    static final String NOT_NULL = "SELECT coalesce(string_agg(CASE WHEN a.attnotnull THEN 't' ELSE 'f' END, ''"
            + " ORDER BY c.n), '') FROM unnest($1::oid[], $2::int2[]) WITH ORDINALITY c(rel, num, n)"
            + " LEFT JOIN pg_catalog.pg_attribute a ON a.attrelid = c.rel AND a.attnum = c.num";

    // Startup parameters that PostgreSQL takes; the others are dropped.
    static final List<String> STARTUP_KEEP = Arrays.asList("user", "database", "options",
            "application_name", "client_encoding");

    static int clusterPort;
    static String serverVersion;
    static SSLContext tls;

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        clusterPort = Integer.parseInt(args[1]);
        serverVersion = args.length > 2 ? args[2] : "7.1.2";
        if (args.length > 3)
            tls = tls(args[3]);
        if (args.length > 4)
            unix(args[4], port);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ProtocolTwo.listen();
        while (true)
        {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static Socket cluster() throws IOException
    {
        return new Socket(InetAddress.getLoopbackAddress(), clusterPort);
    }

    static DataInputStream in(Socket s) throws IOException
    {
        return new DataInputStream(new BufferedInputStream(s.getInputStream()));
    }

    static DataOutputStream out(Socket s) throws IOException
    {
        return new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    }

    static void serve(Socket client)
    {
        try (Socket c = client)
        {
            DataInputStream cin = in(c);
            ClientOut zip = new ClientOut(c.getOutputStream());
            DataOutputStream cout = new DataOutputStream(new BufferedOutputStream(zip));
            while (true)
            {
                byte[] body = new byte[cin.readInt() - 4];
                cin.readFully(body);
                int code = ByteBuffer.wrap(body).getInt();
                if (code == SSL_REQUEST && tls != null)
                {
                    // TLS ends here; the client goes on over it as over a plain socket.
                    cout.write('S');
                    cout.flush();
                    serve(tls.getSocketFactory().createSocket(c, null, true));
                    return;
                }
                if (code == SSL_REQUEST || code == GSS_REQUEST)
                {
                    cout.write('N');
                    cout.flush();
                    continue;
                }
                if (code == CANCEL_REQUEST)
                {
                    try (Socket s = cluster())
                    {
                        DataOutputStream sout = out(s);
                        sout.writeInt(body.length + 4);
                        sout.write(body);
                        sout.flush();
                        s.getInputStream().read();
                    }
                    return;
                }
                int major = code >> 16, minor = code & 0xffff;
                if (major == 2 || c.getLocalPort() == ProtocolTwo.port)
                {
                    ProtocolTwo.serve(c, cin, cout, body);
                    return;
                }
                if (major == 3 && minor > 1)
                {
                    // The driver reads the range's upper end after " to ", up to the comma.
                    error(cout, "08K99", "Supported range: 3.0 to 3.1, asked for " + major + "." + minor);
                    return;
                }
                if (major == 3)
                    body = startup(body);
                zip.startup = body;
                if (major == 3 && Auth.mode(body) != null)
                {
                    Auth.serve(c, cin, cout, zip, body, minor);
                    return;
                }
                try (Socket s = cluster())
                {
                    DataOutputStream sout = out(s);
                    sout.writeInt(body.length + 4);
                    sout.write(body);
                    sout.flush();
                    Thread up = new Thread(() -> relay(c, cin, sout, false, minor, zip));
                    up.start();
                    relay(s, in(s), cout, true, minor, zip);
                    up.join();
                }
                return;
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the client or the cluster went away
        }
    }

    // The startup packet goes on as protocol 3.0, with the parameters PostgreSQL takes.
    static byte[] startup(byte[] body) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(PROTOCOL_30);
        int i = 4;
        while (i < body.length && body[i] != 0)
        {
            int keyEnd = end(body, i), valueEnd = end(body, keyEnd + 1);
            String key = new String(body, i, keyEnd - i, StandardCharsets.UTF_8);
            if (STARTUP_KEEP.contains(key))
                d.write(body, i, valueEnd + 1 - i);
            i = valueEnd + 1;
        }
        d.write(0);
        return b.toByteArray();
    }

    static void error(DataOutputStream out, String sqlState, String message) throws IOException
    {
        byte[] fields = ("SFATAL\0VFATAL\0C" + sqlState + "\0M" + message + "\0\0")
                .getBytes(StandardCharsets.UTF_8);
        out.write('E');
        out.writeInt(fields.length + 4);
        out.write(fields);
        out.flush();
    }

    // Relays one direction message by message until either side ends, then closes both.
    static void relay(Socket from, DataInputStream in, DataOutputStream out, boolean fromServer, int minor,
            ClientOut client)
    {
        try
        {
            int type;
            boolean[] bytea = new boolean[0];
            Copy copy = null;
            while ((type = in.read()) >= 0)
            {
                byte[] body = new byte[in.readInt() - 4];
                in.readFully(body);
                if (fromServer && type == 'T')
                    bytea = byteaColumns(body);
                if (fromServer && type == 'C' && client.rollbackTo
                        && new String(body, StandardCharsets.UTF_8).equals("ROLLBACK\0"))
                    body = "ROLLBACK TO SAVEPOINT\0".getBytes(StandardCharsets.UTF_8);
                if (!fromServer && type == 'Q')
                    client.rollbackTo = new String(body, StandardCharsets.UTF_8).trim().toUpperCase()
                            .startsWith("ROLLBACK TO");
                if (fromServer)
                    body = rewrite(type, body, minor, bytea, client.startup);
                else if (type == 'Q' && compressLevel(body) >= 0)
                {
                    client.compress(compressLevel(body));
                    // available() 0: each message is flushed on to the cluster
                    in = new DataInputStream(new InflaterInputStream(in)
                    {
                        public int available()
                        {
                            return 0;
                        }
                    });
                    continue;
                }
                else if (type == 'Q' || type == 'c' || type == 'f')
                    copy = type == 'Q' ? Copy.of(client.startup, body) : null;
                else if (type == 'd' && copy != null)
                    body = copy.data(body);
                out.write(type);
                if (!(fromServer && type == 'A'))
                    out.writeInt(body.length + 4);
                out.write(body);
                if (in.available() == 0)
                    synchronized (client) // the client's side is not switched between write and flush
                    {
                        out.flush();
                    }
            }
        }
        catch (IOException e)
        {
            // the other side went away
        }
        finally
        {
            try
            {
                out.close();
                from.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
    }

    // A server message's body in the form the driver reads it.
    static byte[] rewrite(int type, byte[] body, int minor, boolean[] bytea, byte[] startup) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        ByteBuffer in = ByteBuffer.wrap(body);
        switch (type)
        {
            case 'S': // ParameterStatus: the version the front is given
                int nameEnd = end(body, 0);
                if (!new String(body, 0, nameEnd, StandardCharsets.UTF_8).equals("server_version"))
                    return body;
                d.write(body, 0, nameEnd + 1);
                d.write(serverVersion.getBytes(StandardCharsets.UTF_8));
                d.write(0);
                return b.toByteArray();
            case 'T': // RowDescription: on 3.1, a not-null flag after each field's type modifier
                if (minor != 1)
                    return body;
                int fields = in.getShort();
                d.writeShort(fields);
                String notNull = notNull(startup, body);
                int pos = 2;
                for (int i = 0; i < fields; i++)
                {
                    int start = pos;
                    pos = end(body, pos) + 1 + 16;
                    d.write(body, start, pos - start);
                    d.write(notNull.charAt(i) == 't' ? 1 : 0);
                    d.write(body, pos, 2);
                    pos += 2;
                }
                return b.toByteArray();
            case 't': // ParameterDescription: a type modifier and a not-null flag (unknown)
                int params = in.getShort();
                d.writeShort(params);
                for (int i = 0; i < params; i++)
                {
                    d.writeInt(in.getInt());
                    d.writeInt(-1);
                    d.write(2);
                }
                return b.toByteArray();
            case 'D': // DataRow: bytea in text form as bare hex, without PostgreSQL's \x
                int columns = in.getShort();
                d.writeShort(columns);
                for (int i = 0; i < columns; i++)
                {
                    int len = in.getInt();
                    boolean strip = len >= 2 && i < bytea.length && bytea[i];
                    d.writeInt(strip ? len - 2 : len);
                    if (len > 0)
                        d.write(body, in.position() + (strip ? 2 : 0), strip ? len - 2 : len);
                    in.position(in.position() + Math.max(len, 0));
                }
                return b.toByteArray();
            case 'A': // NotificationResponse: pid and channel name, with no length word
                return Arrays.copyOf(body, end(body, 4) + 1);
            default:
                return body;
        }
    }

    // Which columns of a RowDescription are bytea (oid 17) in text format.
    static boolean[] byteaColumns(byte[] body)
    {
        ByteBuffer in = ByteBuffer.wrap(body);
        boolean[] bytea = new boolean[in.getShort()];
        int pos = 2;
        for (int i = 0; i < bytea.length; i++)
        {
            pos = end(body, pos) + 1;
            bytea[i] = in.getInt(pos + 6) == 17 && in.getShort(pos + 16) == 0;
            pos += 18;
        }
        return bytea;
    }

    // 't' or 'f' for each field of a RowDescription: the attnotnull of its table's column, asked of
    // the cluster as Copy asks for bytea columns ('f' for a field with no table).
    static String notNull(byte[] startup, byte[] body) throws IOException
    {
        ByteBuffer in = ByteBuffer.wrap(body);
        StringBuilder tables = new StringBuilder(), columns = new StringBuilder();
        for (int i = 0, pos = 2; i < in.getShort(0); i++, pos += 18)
        {
            pos = end(body, pos) + 1;
            tables.append(i > 0 ? "," : "").append(Integer.toUnsignedString(in.getInt(pos)));
            columns.append(i > 0 ? "," : "").append(in.getShort(pos + 4));
        }
        return Auth.query(startup, NOT_NULL, "{" + tables + "}", "{" + columns + "}");
    }

    // The level that `set comm_compress_encrypt=N` asks for (N less 10 with ZipEncrypt), else -1.
    static int compressLevel(byte[] query)
    {
        String q = new String(query, 0, query.length - 1, StandardCharsets.UTF_8).trim().toLowerCase();
        if (!q.matches("set\\s+comm_compress_encrypt\\s*(=|to)\\s*\\d+\\s*;?"))
            return -1;
        return Integer.parseInt(q.replaceAll("\\D", "")) % 10;
    }

    // The client's side of a connection, raw until compress() answers the SET and deflates on.
    static class ClientOut extends FilterOutputStream
    {
        byte[] startup; // the startup packet sent on, for the front's own side sessions
        volatile boolean rollbackTo; // the last query is a ROLLBACK TO, whose tag PostgreSQL gives as ROLLBACK

        ClientOut(OutputStream out)
        {
            super(out);
        }

        synchronized void compress(int level) throws IOException
        {
            DataOutputStream d = new DataOutputStream(out);
            d.write('C');
            d.writeInt(4 + 4);
            d.write("SET\0".getBytes(StandardCharsets.UTF_8));
            d.write('Z');
            d.writeInt(4 + 1);
            d.write('I');
            d.flush();
            out = new DeflaterOutputStream(out, new Deflater(level), true);
        }

        public synchronized void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
        }

        public synchronized void flush() throws IOException
        {
            out.flush();
        }
    }

    /*
     * COPY ... FROM STDIN in text format, as the driver sends it: a bytea value goes as bare hex,
     * which PostgreSQL would read as escape-format text. Which copied columns are bytea is asked
     * of the cluster on a side session; each of their non-null fields then gets COPY's \\x.
     */
    static class Copy
    {
        static final Pattern SQL = Pattern.compile("(?is)\\s*COPY\\s+((?:\"(?:[^\"]|\"\")*\"|[^\\s(\"])+)\\s*"
                + "(?:\\(((?:\"(?:[^\"]|\"\")*\"|[^)\"])*)\\))?\\s*FROM\\s+STDIN\\b(.*)");
        static final Pattern NAME = Pattern.compile("\"((?:[^\"]|\"\")*)\"|[^\\s,]+");
        static final Pattern OPTION = Pattern.compile("(?is)\\b(DELIMITER|NULL)\\s+(E?)'((?:''|\\\\.|[^'])*)'");
        // 't' or 'f' for each column named in $2 (the COPY's column list) of table $1
        static final String BYTEA = "SELECT coalesce(string_agg(CASE WHEN a.atttypid = 'bytea'::regtype"
                + " THEN 't' ELSE 'f' END, '' ORDER BY c.n), '') FROM unnest($2::text[])"
                + " WITH ORDINALITY c(name, n) LEFT JOIN pg_catalog.pg_attribute a"
                + " ON a.attrelid = $1::regclass AND a.attname = c.name";

        String bytea;
        int delimiter = '\t';
        byte[] nul = {'\\', 'N'};

        // The COPY that a client's simple query starts, if it fills a bytea column; else null.
        static Copy of(byte[] startup, byte[] query) throws IOException
        {
            Matcher m = SQL.matcher(new String(query, 0, query.length - 1, StandardCharsets.UTF_8));
            if (startup == null || !m.matches() || m.group(2) == null)
                return null;
            StringBuilder names = new StringBuilder();
            for (Matcher n = NAME.matcher(m.group(2)); n.find(); )
            {
                String name = n.group(1) != null ? n.group(1).replace("\"\"", "\"") : n.group().toLowerCase();
                names.append(names.length() > 0 ? ",\"" : "\"").append(name.replace("\\", "\\\\")
                        .replace("\"", "\\\"")).append('"');
            }
            Copy copy = new Copy();
            copy.bytea = Auth.query(startup, BYTEA, m.group(1), "{" + names + "}");
            if (copy.bytea == null || copy.bytea.indexOf('t') < 0)
                return null;
            for (Matcher o = OPTION.matcher(m.group(3)); o.find(); )
            {
                String value = o.group(3).replace("''", "'");
                if (!o.group(2).isEmpty())
                    value = value.replaceAll("(?s)\\\\(.)", "$1");
                if (o.group(1).equalsIgnoreCase("NULL"))
                    copy.nul = value.getBytes(StandardCharsets.UTF_8);
                else
                    copy.delimiter = value.charAt(0);
            }
            return copy;
        }

        // A CopyData message of whole rows, each bytea value but the null identifier after \\x.
        byte[] data(byte[] body)
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int column = 0, start = 0;
            for (int i = 0; i < body.length; i++)
            {
                if (body[i] == '\\' && i + 1 < body.length)
                    i++;
                else if (body[i] == delimiter || body[i] == '\n')
                {
                    if (column < bytea.length() && bytea.charAt(column) == 't'
                            && !Arrays.equals(body, start, i, nul, 0, nul.length))
                        b.writeBytes(new byte[] {'\\', '\\', 'x'});
                    b.write(body, start, i + 1 - start);
                    column = body[i] == '\n' ? 0 : column + 1;
                    start = i + 1;
                }
            }
            b.write(body, start, body.length - start);
            return b.toByteArray();
        }
    }

    // TLS with the key pair of the given keystore, which stubs/host makes with keytool.
    static SSLContext tls(String keystore) throws Exception
    {
        char[] password = "mirozo".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream f = new FileInputStream(keystore))
        {
            ks.load(f, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // Serves a Unix socket: each client there is carried, byte for byte, to the front's port.
    static void unix(String path, int port) throws IOException
    {
        Files.deleteIfExists(Path.of(path));
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        new Thread(() ->
        {
            while (true)
            {
                try
                {
                    SocketChannel client = server.accept();
                    SocketChannel front = SocketChannel.open(
                            new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                    new Thread(() -> pump(client, front)).start();
                    new Thread(() -> pump(front, client)).start();
                }
                catch (IOException e)
                {
                    // that client went away
                }
            }
        }).start();
    }

    // Copies from one channel to the other until either ends, then closes both.
    static void pump(SocketChannel from, SocketChannel to)
    {
        ByteBuffer b = ByteBuffer.allocate(8192);
        try (SocketChannel f = from; SocketChannel t = to)
        {
            while (from.read(b) >= 0)
            {
                b.flip();
                while (b.hasRemaining())
                    to.write(b);
                b.clear();
            }
        }
        catch (IOException e)
        {
            // the other side went away
        }
    }

    /*
     * Protocol 2, on a cluster connection of protocol 3.0. Client to cluster: the password
     * packet gets its type byte, a query and Terminate their length; `show autocommit`, which
     * PostgreSQL 15 no longer knows, asks for the value a PostgreSQL 15 session always has: on.
     * Cluster to client: what protocol 2 lacks (lengths, ParameterStatus, the ReadyForQuery
     * status, a notification's payload) is dropped, a row description keeps name, type, length
     * and modifier, a row becomes a text row with its null bitmap, an error or notice one string.
     * The session's search_path puts schema protocol2 (stubs/catalog.sql) ahead of pg_catalog,
     * with the version the front is given as protocol2.server_version.
     */
    static class ProtocolTwo
    {
        static final String SEARCH_PATH = "\"$user\", public, protocol2, pg_catalog, sys_catalog";
        static int port = -1;

        static void listen() throws IOException
        {
            String p = System.getenv("MIROZO_V2_PORT");
            if (p == null || p.isEmpty())
                return;
            port = Integer.parseInt(p);
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            new Thread(() ->
            {
                try
                {
                    while (true)
                    {
                        Socket client = server.accept();
                        new Thread(() -> ServerFront.serve(client)).start();
                    }
                }
                catch (IOException e)
                {
                    // the listener closed
                }
            }).start();
        }

        // body: a startup packet after its length word; in protocol 2 the database takes 64
        // bytes from offset 4 and the user 32 from offset 68, NUL-padded.
        static void serve(Socket c, DataInputStream cin, DataOutputStream cout, byte[] body)
            throws IOException, InterruptedException
        {
            if (ByteBuffer.wrap(body).getInt() >> 16 != 2)
            {
                // a protocol-2 server's answer to a packet it can't read
                cout.write('E');
                cout.write("FATAL:  unsupported frontend protocol\n\0".getBytes(StandardCharsets.UTF_8));
                cout.flush();
                return;
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(PROTOCOL_30);
            String[] params = {"user", new String(body, 68, 32, StandardCharsets.UTF_8).trim(),
                "database", new String(body, 4, 64, StandardCharsets.UTF_8).trim(),
                "search_path", SEARCH_PATH, "protocol2.server_version", serverVersion};
            for (String param : params)
                d.write((param + "\0").getBytes(StandardCharsets.UTF_8));
            d.write(0);
            try (Socket s = cluster())
            {
                DataInputStream sin = in(s);
                DataOutputStream sout = out(s);
                sout.writeInt(b.size() + 4);
                b.writeTo(sout);
                sout.flush();
                int type;
                do
                {
                    type = sin.read();
                    byte[] m = new byte[sin.readInt() - 4];
                    sin.readFully(m);
                    toClient(cout, type, m);
                    if (type == 'R' && ByteBuffer.wrap(m).getInt() != 0)
                    {
                        cout.flush();
                        byte[] password = new byte[cin.readInt() - 4];
                        cin.readFully(password);
                        sout.write('p');
                        sout.writeInt(password.length + 4);
                        sout.write(password);
                        sout.flush();
                    }
                }
                while (type != 'Z' && type != 'E');
                cout.flush();
                if (type == 'E')
                    return;
                Thread up = new Thread(() -> fromClient(c, cin, sout));
                up.start();
                fromCluster(s, sin, cout);
                up.join();
            }
        }

        static void fromClient(Socket c, DataInputStream cin, DataOutputStream sout)
        {
            try
            {
                while (cin.read() == 'Q')
                {
                    ByteArrayOutputStream q = new ByteArrayOutputStream();
                    int ch;
                    while ((ch = cin.read()) > 0)
                        q.write(ch);
                    if (ch < 0)
                        break;
                    String sql = q.toString(StandardCharsets.UTF_8).trim().toLowerCase();
                    if (sql.matches("show\\s+autocommit\\s*;?"))
                    {
                        q.reset();
                        q.write("SELECT 'on' AS autocommit".getBytes(StandardCharsets.UTF_8));
                    }
                    sout.write('Q');
                    sout.writeInt(q.size() + 5);
                    q.writeTo(sout);
                    sout.write(0);
                    sout.flush();
                }
                // Terminate, the client gone, or a message this front doesn't translate
                sout.write('X');
                sout.writeInt(4);
            }
            catch (IOException e)
            {
                // the other side went away
            }
            finally
            {
                try
                {
                    sout.close();
                    c.close();
                }
                catch (IOException e)
                {
                    // already closed
                }
            }
        }

        static void fromCluster(Socket s, DataInputStream sin, DataOutputStream cout)
        {
            try
            {
                int type;
                while ((type = sin.read()) >= 0)
                {
                    byte[] m = new byte[sin.readInt() - 4];
                    sin.readFully(m);
                    toClient(cout, type, m);
                    if (sin.available() == 0)
                        cout.flush();
                }
            }
            catch (IOException e)
            {
                // the other side went away
            }
            finally
            {
                try
                {
                    cout.close();
                    s.close();
                }
                catch (IOException e)
                {
                    // already closed
                }
            }
        }

        // One cluster message (type and body) in protocol 2.
        static void toClient(DataOutputStream out, int type, byte[] m) throws IOException
        {
            ByteBuffer in = ByteBuffer.wrap(m);
            switch (type)
            {
                case 'R': // authentication request, BackendKeyData, CommandComplete: same body
                case 'K':
                case 'C':
                    out.write(type);
                    out.write(m);
                    break;
                case 'Z':
                    out.write(type);
                    break;
                case 'I': // EmptyQueryResponse: an empty string
                    out.write(type);
                    out.write(0);
                    break;
                case 'A': // NotificationResponse: pid and channel
                    out.write(type);
                    out.write(m, 0, end(m, 4) + 1);
                    break;
                case 'E': // ErrorResponse, NoticeResponse: "SEVERITY:  message\n"
                case 'N':
                    byte[] severity = {}, message = {};
                    for (int i = 0; m[i] != 0; i = end(m, i) + 1)
                    {
                        if (m[i] == 'S')
                            severity = Arrays.copyOfRange(m, i + 1, end(m, i));
                        else if (m[i] == 'M')
                            message = Arrays.copyOfRange(m, i + 1, end(m, i));
                    }
                    out.write(type);
                    out.write(severity);
                    out.write(":  ".getBytes(StandardCharsets.UTF_8));
                    out.write(message);
                    out.write("\n\0".getBytes(StandardCharsets.UTF_8));
                    break;
                case 'T': // RowDescription: name, type OID, length, modifier for each field
                    int fields = in.getShort();
                    out.write(type);
                    out.writeShort(fields);
                    for (int i = 0, pos = 2; i < fields; i++, pos += 18)
                    {
                        int name = pos;
                        pos = end(m, pos) + 1;
                        out.write(m, name, pos - name);
                        out.write(m, pos + 6, 10);
                    }
                    break;
                case 'D': // DataRow: the null bitmap, then each value with a length that counts itself
                    int columns = in.getShort();
                    byte[] bitmap = new byte[(columns + 7) / 8];
                    ByteArrayOutputStream values = new ByteArrayOutputStream();
                    DataOutputStream v = new DataOutputStream(values);
                    for (int i = 0; i < columns; i++)
                    {
                        int len = in.getInt();
                        if (len < 0)
                            continue;
                        bitmap[i / 8] |= 0x80 >> (i % 8);
                        v.writeInt(len + 4);
                        v.write(m, in.position(), len);
                        in.position(in.position() + len);
                    }
                    out.write(type);
                    out.write(bitmap);
                    values.writeTo(out);
                    break;
                default: // ParameterStatus and what protocol 2 has no form for
                    break;
            }
        }
    }

    // The index of the NUL that ends the string starting at from.
    static int end(byte[] b, int from)
    {
        while (b[from] != 0)
            from++;
        return from;
    }

    /*
     * Authentication that the front asks for itself instead of the cluster, by user: MIROZO_AUTH
     * holds user=mode[:password],... with mode crypt, sha512, windows, krb4, krb5 or scm. The
     * client's answer is checked against the password given (crypt through the cluster's pgcrypto
     * crypt(), sha512 by the driver's digest rule); a Windows token is taken as it comes; the
     * Kerberos and SCM requests are only made, as the driver refuses them. The client is then
     * logged in to the cluster over its trusted Unix socket in $MIROZO_DATA and relayed as before.
     */
    static class Auth
    {
        static final Map<String, Integer> REQUESTS = Map.of("krb4", 1, "krb5", 2, "crypt", 4, "scm", 6,
                "windows", 7, "sha512", 11);
        static final String SALT_CHARS = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        static final SecureRandom RANDOM = new SecureRandom();
        static final Map<String, String> MODES = new HashMap<>();

        static
        {
            String auth = System.getenv("MIROZO_AUTH");
            for (String entry : auth == null || auth.isEmpty() ? new String[0] : auth.split(","))
                MODES.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        }

        // The mode set for the user of a startup packet (windows for OSAuth's login \), or null.
        static String mode(byte[] body)
        {
            return "\\".equals(user(body)) ? "windows" : MODES.get(user(body));
        }

        static String user(byte[] body)
        {
            int i = 4;
            while (i < body.length && body[i] != 0)
            {
                int keyEnd = end(body, i), valueEnd = end(body, keyEnd + 1);
                if (new String(body, i, keyEnd - i, StandardCharsets.UTF_8).equals("user"))
                    return new String(body, keyEnd + 1, valueEnd - keyEnd - 1, StandardCharsets.UTF_8);
                i = valueEnd + 1;
            }
            return null;
        }

        static void serve(Socket c, DataInputStream cin, DataOutputStream cout, ClientOut zip, byte[] body,
                int minor) throws IOException, InterruptedException
        {
            String user = user(body);
            String[] mode = mode(body).split(":", 2);
            String password = mode.length > 1 ? mode[1] : "";
            int code = REQUESTS.getOrDefault(mode[0], -1);
            byte[] salt = new byte[code == 4 ? 2 : code == 11 ? 4 : 0];
            for (int i = 0; i < salt.length; i++)
                salt[i] = (byte) (code == 4 ? SALT_CHARS.charAt(RANDOM.nextInt(64)) : RANDOM.nextInt(256));
            cout.write('R');
            cout.writeInt(8 + salt.length);
            cout.writeInt(code);
            cout.write(salt);
            cout.flush();
            boolean ok = true;
            if (code == 4)
                ok = answer(cin).equals(crypt(body, password, new String(salt, StandardCharsets.US_ASCII)));
            else if (code == 11)
                ok = answer(cin).equals(sha512(user, password, salt));
            else if (code == 7)
            {
                // one round: the client's token, answered with itself; OSAuth's login \ runs as
                // the user the token names
                byte[] token = new byte[cin.readInt() - 4];
                cin.readFully(token);
                cout.writeInt(token.length + 4);
                cout.write(token);
                cout.flush();
                String name = new String(token, StandardCharsets.ISO_8859_1);
                zip.startup = body = new String(body, StandardCharsets.ISO_8859_1)
                        .replace("user\0\\\0", "user\0" + name + "\0").getBytes(StandardCharsets.ISO_8859_1);
            }
            else
                return;
            if (!ok)
            {
                error(cout, "28P01", "password authentication failed for user \"" + user + "\"");
                return;
            }
            // The cluster's AuthenticationOk (trust) is relayed as the front's own.
            try (SocketChannel s = cluster())
            {
                DataOutputStream sout = new DataOutputStream(new BufferedOutputStream(output(s)));
                sout.writeInt(body.length + 4);
                sout.write(body);
                sout.flush();
                Thread up = new Thread(() -> relay(c, cin, sout, false, minor, zip));
                up.start();
                relay(c, new DataInputStream(new BufferedInputStream(input(s))), cout, true, minor, zip);
                up.join();
            }
        }

        // The string of the client's password message.
        static String answer(DataInputStream in) throws IOException
        {
            in.readByte();
            byte[] b = new byte[in.readInt() - 4];
            in.readFully(b);
            return new String(b, 0, b.length - 1, StandardCharsets.UTF_8);
        }

        // "sha512", then the hex SHA-512 of the hex SHA-512 of password and user, then the salt.
        static String sha512(String user, String password, byte[] salt) throws IOException
        {
            try
            {
                MessageDigest md = MessageDigest.getInstance("SHA-512");
                HexFormat hex = HexFormat.of();
                md.update(hex.formatHex(md.digest((password + user).getBytes(StandardCharsets.UTF_8)))
                        .getBytes(StandardCharsets.US_ASCII));
                md.update(salt);
                return "sha512" + hex.formatHex(md.digest());
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new IOException(e);
            }
        }

        // pgcrypto's crypt(password, salt), asked of the cluster in a session of the client's own.
        static String crypt(byte[] body, String password, String salt) throws IOException
        {
            return query(body, "SELECT public.crypt($1, $2)", password, salt);
        }

        // The first column of the last row of sql with the values as its parameters.
        static String query(byte[] body, String sql, String... values) throws IOException
        {
            try (SocketChannel s = cluster())
            {
                DataInputStream in = new DataInputStream(new BufferedInputStream(input(s)));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(output(s)));
                out.writeInt(body.length + 4);
                out.write(body);
                out.flush();
                result(in);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                d.writeBytes("\0" + sql + "\0");
                d.writeShort(0);
                send(out, 'P', b);
                d.writeBytes("\0\0");
                d.writeShort(0);
                d.writeShort(values.length);
                for (String value : values)
                {
                    byte[] v = value.getBytes(StandardCharsets.UTF_8);
                    d.writeInt(v.length);
                    d.write(v);
                }
                d.writeShort(0);
                send(out, 'B', b);
                d.write(0);
                d.writeInt(0);
                send(out, 'E', b);
                send(out, 'S', b);
                out.flush();
                return result(in);
            }
        }

        static void send(DataOutputStream out, int type, ByteArrayOutputStream body) throws IOException
        {
            out.write(type);
            out.writeInt(body.size() + 4);
            body.writeTo(out);
            body.reset();
        }

        // Reads up to ReadyForQuery: the first column of the last row, or null.
        static String result(DataInputStream in) throws IOException
        {
            String value = null;
            int type;
            while ((type = in.readByte()) != 'Z')
            {
                byte[] body = new byte[in.readInt() - 4];
                in.readFully(body);
                if (type == 'D')
                    value = new String(body, 6, ByteBuffer.wrap(body).getInt(2), StandardCharsets.UTF_8);
            }
            in.skipBytes(in.readInt() - 4);
            return value;
        }

        static SocketChannel cluster() throws IOException
        {
            String data = System.getenv("MIROZO_DATA");
            return SocketChannel.open(UnixDomainSocketAddress.of((data != null ? data
                    : "/tmp/mirozo-standin-" + clusterPort) + "/.s.PGSQL." + clusterPort));
        }

        // Streams over the channel that may read and write at once (Channels' streams lock both).
        static InputStream input(SocketChannel s)
        {
            return new InputStream()
            {
                public int read() throws IOException
                {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
                }

                public int read(byte[] b, int off, int len) throws IOException
                {
                    return s.read(ByteBuffer.wrap(b, off, len));
                }
            };
        }

        static OutputStream output(SocketChannel s)
        {
            return new OutputStream()
            {
                public void write(int b) throws IOException
                {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                public void write(byte[] b, int off, int len) throws IOException
                {
                    ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                    while (buffer.hasRemaining())
                        s.write(buffer);
                }

                public void close() throws IOException
                {
                    s.close();
                }
            };
        }
    }
}
