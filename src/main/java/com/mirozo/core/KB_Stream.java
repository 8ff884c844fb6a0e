package com.mirozo.core;

import com.mirozo.util.KSQLException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * The buffered stream to the backend that every transport shares. Integers travel in network
 * byte order; a failed read is reported as an SQLException, a failed write as an IOException.
 */
public abstract class KB_Stream
{
    private InputStream pg_input;
    private OutputStream pg_output;

    /**
     * Puts buffers over the transport's streams.
     */
    protected void setStreams(InputStream in, OutputStream out)
    {
        // The old buffers are dropped along with any bytes they still hold, so the streams may
        // only be switched at a message boundary.
        pg_input = new BufferedInputStream(in, 8192);
        pg_output = new BufferedOutputStream(out, 8192);
    }

    public void SendChar(int c) throws IOException
    {
        pg_output.write(c);
    }

    /**
     * Sends the low siz bytes of val, most significant first.
     */
    public void SendInteger(int val, int siz) throws IOException
    {
        // write(int) keeps the low 8 bits, so SendInteger(296, 4) sends 00 00 01 28 and
        // SendInteger(0x12345678, 2) sends 56 78.
        for (int i = siz - 1; i >= 0; i--)
            pg_output.write(val >> (8 * i));
    }

    public void Send(byte[] buf) throws IOException
    {
        pg_output.write(buf);
    }

    /**
     * Sends exactly siz bytes: the start of buf, padded with zeros when buf is shorter.
     */
    public void Send(byte[] buf, int siz) throws IOException
    {
        // A buf of siz bytes or more is cut to siz and gets no terminating zero.
        int len = Math.min(buf.length, siz);
        pg_output.write(buf, 0, len);
        for (int i = len; i < siz; i++)
            pg_output.write(0);
    }

    public int ReceiveChar() throws SQLException
    {
        try
        {
            int c = pg_input.read();
            // End of stream becomes an EOFException so it reaches the caller as an SQLException
            // like any other I/O failure.
            if (c < 0)
                throw new EOFException();
            return c;
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * Reads a siz-byte integer in network byte order. Every caller reads a protocol integer, so
     * this reads as ReceiveIntegerR does.
     */
    public int ReceiveInteger(int siz) throws SQLException
    {
        return ReceiveIntegerR(siz);
    }

    /**
     * Reads a siz-byte integer in network byte order; four bytes give a signed int, fewer an
     * unsigned value.
     */
    public int ReceiveIntegerR(int siz) throws SQLException
    {
        // Bytes FF FF with siz 2 give 65535; FF FF FF FF with siz 4 give -1; with siz above 4 the
        // leading bytes shift out.
        int n = 0;
        for (int i = 0; i < siz; i++)
            n = (n << 8) | ReceiveChar();
        return n;
    }

    /**
     * Reads a NUL-terminated string in the given encoding.
     */
    public String ReceiveString(Encoding encoding) throws SQLException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        // Reads until a NUL with no length limit; a stream that ends first throws.
        while ((c = ReceiveChar()) != 0)
            buf.write(c);
        return encoding.decode(buf.toByteArray());
    }

    /**
     * Reads the rest of a protocol 3 DataRow whose type byte has been read: its length, the
     * column count and each column's length and value. A column of length -1 is SQL NULL.
     */
    public byte[][] ReceiveTuplePV3(int nf, boolean bin) throws SQLException
    {
        // The message length is read and discarded; the column count comes from the message
        // itself.
        ReceiveIntegerR(4);
        int count = ReceiveIntegerR(2);
        byte[][] answer = new byte[count][];
        for (int i = 0; i < count; i++)
        {
            int len = ReceiveIntegerR(4);
            // A length of -1 leaves the entry null.
            if (len >= 0)
                answer[i] = Receive(len);
        }
        return answer;
    }

    /**
     * Reads the rest of a protocol 2 row: the null bitmap, then each non-null column's length
     * and value. A text column's length counts its own four bytes, a binary one's does not.
     */
    public byte[][] ReceiveTuplePV2(int nf, boolean bin) throws SQLException
    {
        // One bit per column, most significant first: with 10 columns the bitmap is 2 bytes, and
        // column 9 is bit 0x40 of the second byte.
        byte[] bitmap = Receive((nf + 7) / 8);
        byte[][] answer = new byte[nf][];
        for (int i = 0; i < nf; i++)
        {
            if ((bitmap[i / 8] & (0x80 >> (i % 8))) == 0)
                continue;
            int len = ReceiveIntegerR(4);
            if (!bin)
                len -= 4;
            // A negative length left after the adjustment is read as zero bytes.
            answer[i] = Receive(Math.max(len, 0));
        }
        return answer;
    }

    public byte[] Receive(int siz) throws SQLException
    {
        byte[] answer = new byte[siz];
        Receive(answer, 0, siz);
        return answer;
    }

    public void Receive(byte[] b, int off, int siz) throws SQLException
    {
        try
        {
            int s = 0;
            // read may return fewer bytes than asked, so this loops until all siz bytes have
            // arrived.
            while (s < siz)
            {
                int w = pg_input.read(b, off + s, siz - s);
                if (w < 0)
                    throw new EOFException();
                s += w;
            }
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    public void Skip(int size) throws SQLException
    {
        try
        {
            long s = 0;
            while (s < size)
            {
                long w = pg_input.skip(size - s);
                // skip may return 0 before the end of the stream; reading one byte either makes
                // progress or throws at the end.
                if (w <= 0)
                {
                    ReceiveChar();
                    w = 1;
                }
                s += w;
            }
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    public void flush() throws IOException
    {
        pg_output.flush();
    }

    public void close() throws IOException
    {
        // Output is closed first so buffered bytes are flushed before the input side goes.
        pg_output.close();
        pg_input.close();
    }
}
