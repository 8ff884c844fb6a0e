/*
 * Stand-in front for the database server the driver was written for, which can't be had here.
 * With the PostgreSQL 15 cluster that stubs/host starts, it replaces that server on the wire:
 * it listens on a loopback port and relays each client to the cluster, rewriting only what the
 * driver reads in the other server's form (startup, server_version, row and parameter
 * descriptions, notifications). Everything else passes through untouched.
 *
 * Run: java stubs/ServerFront.java <listen port> <cluster port> [server version]
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class ServerFront
{
    static final int SSL_REQUEST = 80877103;
    static final int GSS_REQUEST = 80877104;
    static final int CANCEL_REQUEST = 80877102;
    static final int PROTOCOL_30 = 3 << 16;

    // Startup parameters that PostgreSQL takes; the others are dropped.
    static final List<String> STARTUP_KEEP = Arrays.asList("user", "database", "options",
            "application_name", "client_encoding");

    static int clusterPort;
    static String serverVersion;

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        clusterPort = Integer.parseInt(args[1]);
        serverVersion = args.length > 2 ? args[2] : "7.1.2";
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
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
            DataOutputStream cout = out(c);
            while (true)
            {
                byte[] body = new byte[cin.readInt() - 4];
                cin.readFully(body);
                int code = ByteBuffer.wrap(body).getInt();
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
                if (major == 3 && minor > 1)
                {
                    // The driver reads the range's upper end after " to ", up to the comma.
                    error(cout, "08K99", "Supported range: 3.0 to 3.1, asked for " + major + "." + minor);
                    return;
                }
                if (major == 3)
                    body = startup(body);
                try (Socket s = cluster())
                {
                    DataOutputStream sout = out(s);
                    sout.writeInt(body.length + 4);
                    sout.write(body);
                    sout.flush();
                    Thread up = new Thread(() -> relay(c, cin, sout, false, minor));
                    up.start();
                    relay(s, in(s), cout, true, minor);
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
    static void relay(Socket from, DataInputStream in, DataOutputStream out, boolean fromServer, int minor)
    {
        try
        {
            int type;
            boolean[] bytea = new boolean[0];
            while ((type = in.read()) >= 0)
            {
                byte[] body = new byte[in.readInt() - 4];
                in.readFully(body);
                if (fromServer && type == 'T')
                    bytea = byteaColumns(body);
                if (fromServer)
                    body = rewrite(type, body, minor, bytea);
                out.write(type);
                if (!(fromServer && type == 'A'))
                    out.writeInt(body.length + 4);
                out.write(body);
                if (in.available() == 0)
                    out.flush();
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
    static byte[] rewrite(int type, byte[] body, int minor, boolean[] bytea) throws IOException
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
                int pos = 2;
                for (int i = 0; i < fields; i++)
                {
                    int start = pos;
                    pos = end(body, pos) + 1 + 16;
                    d.write(body, start, pos - start);
                    d.write(0);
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

    // The index of the NUL that ends the string starting at from.
    static int end(byte[] b, int from)
    {
        while (b[from] != 0)
            from++;
        return from;
    }
}
