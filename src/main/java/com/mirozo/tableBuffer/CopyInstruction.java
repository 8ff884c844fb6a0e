package com.mirozo.tableBuffer;

import com.mirozo.core.Encoding;
import com.mirozo.core.KB_Stream;
import com.mirozo.core.Notification;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.KSQLException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Runs the server's COPY ... FROM STDIN for a CopyInImpl on the connection's own stream: the
 * COPY starts with the first rows sent, each row goes as one CopyData message in COPY's text
 * format, and CopyDone or CopyFail ends it and reads the server's answer up to ready-for-query.
 */
public class CopyInstruction
{
    private final CopyInImpl copyIn;

    /**
     * Whether a COPY is under way on the server.
     */
    private boolean isBeginCopy = false;

    public CopyInstruction(CopyInImpl copyIn)
    {
        this.copyIn = copyIn;
    }

    public boolean getIsBeginCopy()
    {
        return isBeginCopy;
    }

    /**
     * Sends the buffered rows, starting the COPY first when none is under way.
     *
     * @param end also ends the COPY, so the server stores the rows
     */
    public void CopyData(boolean end) throws SQLException
    {
        RowData[] rows = copyIn.getRowDatas();
        if (rows != null)
        {
            if (!isBeginCopy)
                beginCopy();
            String[] columns = copyIn.getColumnNameArray();
            // The current row index counts the last filled slot, and the array bounds it: index 3
            // with a two-slot array sends slots 0 and 1.
            int last = Math.min(copyIn.getCurrentRowIndex(), rows.length - 1);
            try
            {
                for (int i = 0; i <= last; i++)
                {
                    // Empty slots are passed over. Rows go out unflushed, and the single flush
                    // after the loop sends them all together.
                    if (rows[i] != null)
                        sendMessage('d', encode(rowText(rows[i], columns)), false);
                }
                getStream().flush();
            }
            catch (IOException e)
            {
                throw new KSQLException("kingbase.con.ioerror", e);
            }
        }
        // With end set but no COPY under way (no rows ever buffered), nothing is sent, so no COPY
        // is started just to be ended.
        if (end && isBeginCopy)
        {
            // CopyDone has an empty body. endCopy then reads up to ready-for-query, so the stream
            // is in step for the next statement.
            sendMessage('c', new byte[0], true);
            endCopy(true);
        }
    }

    /**
     * Sends what is buffered and ends the COPY.
     */
    public void CopyDone() throws SQLException
    {
        CopyData(true);
    }

    /**
     * Abandons the COPY with the message, so the table keeps none of its rows; rows not yet
     * sent are dropped.
     */
    public void CopyFail(String message) throws SQLException
    {
        // The buffer is cleared first, so unsent rows are dropped even when no COPY was started
        // and nothing goes to the server.
        copyIn.clear();
        if (!isBeginCopy)
            return;
        // The message travels as a zero-terminated string. The extra byte is left 0 by the array,
        // so "stop" becomes 5 bytes and a null message becomes one zero byte.
        byte[] text = encode(message == null ? "" : message);
        byte[] body = new byte[text.length + 1];
        System.arraycopy(text, 0, body, 0, text.length);
        // The server answers CopyFail with an error, so endCopy does not throw. It still rolls
        // back an open transaction.
        sendMessage('f', body, true);
        endCopy(false);
    }

    private void beginCopy() throws SQLException
    {
        String[] columns = copyIn.getColumnNameArray();
        // This check runs before anything is sent, so the stream is untouched when it fails.
        if (columns == null || columns.length == 0)
            throw new KBCopyException("Invalid Begin Status!");
        copyIn.checkTransaction();

        // For example, delimiter '|' and null identifier \N give: COPY "s"."t" ("id", "name") FROM
        // STDIN DELIMITER E'|' NULL E'\\N'
        StringBuffer sql = new StringBuffer("COPY ");
        sql.append(quoteIdentifier(copyIn.getSchemaPattern())).append('.')
            .append(quoteIdentifier(copyIn.getTableName())).append(" (");
        for (int i = 0; i < columns.length; i++)
        {
            if (i > 0)
                sql.append(", ");
            sql.append(quoteIdentifier(columns[i]));
        }
        sql.append(") FROM STDIN DELIMITER ").append(quoteLiteral(String.valueOf(copyIn.getDelimiter())))
            .append(" NULL ").append(quoteLiteral(copyIn.getNullIdentifier()));
        byte[] query = encode(sql.toString());
        // The Query message carries the SQL as a zero-terminated string, hence the one extra zero
        // byte.
        byte[] body = new byte[query.length + 1];
        System.arraycopy(query, 0, body, 0, query.length);
        sendMessage('Q', body, true);

        KB_Stream stream = getStream();
        String error = null;
        String state = null;
        while (true)
        {
            int c = stream.ReceiveChar();
            if (c == 'A')
            {
                receiveNotification();
                continue;
            }
            // The length word counts its own four bytes, so len - 4 is the size of the body left
            // to read or skip.
            int len = stream.ReceiveIntegerR(4);
            if (c == 'G')
            {
                stream.Skip(len - 4);
                isBeginCopy = true;
                return;
            }
            else if (c == 'E')
            {
                String[] err = receiveError(len);
                error = err[0];
                state = err[1];
            }
            else if (c == 'Z')
            {
                stream.Skip(len - 4);
                if (error == null)
                    error = "The server did not start the COPY.";
                AbstractJdbc2Connection con = (AbstractJdbc2Connection) copyIn.getConnection();
                // Statements after an error fail until the open transaction is rolled back. The
                // server's message and SQLSTATE are then thrown.
                if (con.getIsBegin())
                    con.execSQL("ROLLBACK");
                throw new SQLException(error, state);
            }
            else
            {
                stream.Skip(len - 4);
            }
        }
    }

    /**
     * Reads the server's answer to CopyDone or CopyFail up to ready-for-query. A failed COPY
     * inside a transaction rolls it back, as a failed statement does.
     */
    private void endCopy(boolean raise) throws SQLException
    {
        // The flag is cleared before reading, so a failure while reading never leaves later calls
        // sending into an ended COPY.
        isBeginCopy = false;
        KB_Stream stream = getStream();
        String error = null;
        String state = null;
        while (true)
        {
            int c = stream.ReceiveChar();
            if (c == 'A')
            {
                receiveNotification();
                continue;
            }
            int len = stream.ReceiveIntegerR(4);
            if (c == 'E')
            {
                String[] err = receiveError(len);
                error = err[0];
                state = err[1];
            }
            else
            {
                stream.Skip(len - 4);
                // Ready-for-query is the last reply. Any other message, such as the command's
                // completion, is skipped.
                if (c == 'Z')
                    break;
            }
        }
        if (error != null)
        {
            AbstractJdbc2Connection con = (AbstractJdbc2Connection) copyIn.getConnection();
            if (con.getIsBegin())
                con.execSQL("ROLLBACK");
            // raise is false after CopyFail, where the error is the expected answer.
            if (raise)
                throw new SQLException(error, state);
        }
    }

    /**
     * Reads a notification, which has no length word: the sender's pid and the name. The
     * connection keeps it.
     */
    private void receiveNotification() throws SQLException
    {
        int pid = getStream().ReceiveInteger(4);
        String name = getStream().ReceiveString(getEncoding());
        ((AbstractJdbc2Connection) copyIn.getConnection()).addNotification(new Notification(name, pid));
    }

    /**
     * Reads an error's fields (a code byte and a text each) and gives its message and state.
     */
    private String[] receiveError(int len) throws SQLException
    {
        // Fields are split at the zero bytes. Empty pieces are skipped, and a field not present
        // leaves its entry null.
        String[] fields = getEncoding().decode(getStream().Receive(len - 4)).split("\0");
        String[] err = new String[2];
        for (int i = 0; i < fields.length; i++)
        {
            if (fields[i].length() == 0)
                continue;
            if (fields[i].charAt(0) == 'M')
                err[0] = fields[i].substring(1);
            else if (fields[i].charAt(0) == 'C')
                err[1] = fields[i].substring(1);
        }
        return err;
    }

    /**
     * One row in COPY's text format. Backslash escapes in the values stay as they are; a bare
     * newline, carriage return or delimiter is escaped; NULL is the null identifier.
     */
    private String rowText(RowData row, String[] columns)
    {
        char delimiter = copyIn.getDelimiter();
        StringBuffer line = new StringBuffer();
        // Values follow the same column array as the COPY column list, so they line up. A column
        // the row never set reads as null.
        for (int i = 0; i < columns.length; i++)
        {
            if (i > 0)
                line.append(delimiter);
            Object value = row.getColumnValue(columns[i]);
            if (value == null)
            {
                line.append(copyIn.getNullIdentifier());
                continue;
            }
            String s = value.toString();
            // A bare delimiter is escaped: with delimiter '|', a|b is sent as a\|b.
            for (int j = 0; j < s.length(); j++)
            {
                char ch = s.charAt(j);
                // A backslash and the character after it are copied as a pair, so that character
                // is not escaped again. A trailing lone backslash is copied alone.
                if (ch == '\\')
                {
                    line.append(ch);
                    if (j + 1 < s.length())
                        line.append(s.charAt(++j));
                }
                else if (ch == '\n')
                    line.append("\\n");
                else if (ch == '\r')
                    line.append("\\r");
                else if (ch == delimiter)
                    line.append('\\').append(ch);
                else
                    line.append(ch);
            }
        }
        // The newline is the row terminator of the text format.
        return line.append('\n').toString();
    }

    private void sendMessage(char type, byte[] body, boolean flush) throws SQLException
    {
        KB_Stream stream = getStream();
        try
        {
            stream.SendChar(type);
            // The length counts itself but not the type byte: a 10-byte body is sent with length
            // 14.
            stream.SendInteger(body.length + 4, 4);
            stream.Send(body);
            if (flush)
                stream.flush();
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    private static String quoteIdentifier(String name)
    {
        // Embedded quotes are doubled and case is kept: my"T becomes "my""T".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String quoteLiteral(String value)
    {
        // In an E'' literal a doubled backslash reads as one: a\b'c becomes E'a\\b''c'.
        return "E'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private byte[] encode(String s) throws SQLException
    {
        return getEncoding().encode(s);
    }

    private Encoding getEncoding() throws SQLException
    {
        return ((AbstractJdbc2Connection) copyIn.getConnection()).getEncoding();
    }

    private KB_Stream getStream()
    {
        // COPY shares the connection's stream, so no other statement may run on the connection
        // while a COPY is under way.
        return ((AbstractJdbc2Connection) copyIn.getConnection()).getKBStream();
    }
}
