/*
 * Stores and reads Blob, Clob, large-object and SQLXML values through the driver, using table
 * lobs_t, which has one column of each kind plus an id. Each test gets a fresh connection and
 * table from setUp. tearDown turns autocommit back on, which ends any transaction a test left
 * open, and then drops the table. Values go in both through driver-created objects and through
 * plain streams, and are read back through select. Some tests turn autocommit off and commit at
 * chosen points, since a large-object descriptor ends with its transaction.
 */
package com.mirozo.largeobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirozo.TestUtil;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/*
 * Blob, Clob, the large-object API and SQLXML through the driver.
 */
public class LargeObjectTest
{
    private Connection con;

    @Before
    public void setUp() throws Exception
    {
        con = TestUtil.connect();
        TestUtil.execute(con, "create table lobs_t (id int, b blob, c clob, x xml)");
    }

    @After
    public void tearDown() throws Exception
    {
        con.setAutoCommit(true);
        TestUtil.execute(con, "drop table lobs_t");
        con.close();
    }

    /**
     * Joins the column name and id into the SQL text and asserts that a row exists, so callers can
     * read column 1 at once.
     */
    private ResultSet select(String column, int id) throws Exception
    {
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("select " + column + " from lobs_t where id = " + id);
        assertTrue(rs.next());
        return rs;
    }

    /**
     * Reads one char at a time until -1 and closes the reader, so the caller gets all of the
     * remaining text.
     */
    private static String readAll(Reader r) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = r.read()) != -1)
            sb.append((char) c);
        r.close();
        return sb.toString();
    }

    @Test
    public void blob() throws Exception
    {
        // 20000 bytes of i * 7 cut to a byte, so neighbouring values differ and both signs occur.
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        Blob created = con.createBlob();
        created.setBytes(1, data);
        PreparedStatement ps = con.prepareStatement("insert into lobs_t (id, b) values (?, ?)");
        ps.setInt(1, 1);
        // Row 1 is bound from a driver-created Blob and row 2 from a plain byte stream, and both
        // must read back the same.
        ps.setBlob(2, created);
        ps.executeUpdate();
        ps.setInt(1, 2);
        ps.setBinaryStream(2, new ByteArrayInputStream(data));
        ps.executeUpdate();
        ps.close();

        for (int id = 1; id <= 2; id++)
        {
            Blob b = select("b", id).getBlob(1);
            assertEquals(data.length, b.length());
            assertArrayEquals(data, b.getBytes(1, data.length));
            byte[] part = new byte[5];
            System.arraycopy(data, 9000, part, 0, 5);
            // Blob positions start at 1, so getBytes(9001, 5) must return the bytes at array
            // indexes 9000 to 9004.
            assertArrayEquals(part, b.getBytes(9001, 5));
            InputStream in = b.getBinaryStream();
            for (int i = 0; i < data.length; i++)
                assertEquals(data[i] & 0xFF, in.read());
            assertEquals(-1, in.read());
            in.close();
            // Searching from position 9000 finds the pattern at 9001, where it was copied from.
            assertEquals(9001, b.position(part, 9000));
        }
        Blob b = select("b", 2).getBlob(1);
        // reset returns to the marked byte, not to bytes buffered past it
        InputStream in = b.getBinaryStream();
        in.read();
        in.mark(10);
        in.read();
        in.reset();
        // Byte 0 was read before the mark, so reset must return to byte 1, which is then read
        // again.
        assertEquals(data[1] & 0xFF, in.read());
        in.close();
        b.truncate(100);
        // The length is checked through a fresh select, so the truncation must have reached the
        // stored value.
        assertEquals(100, select("b", 2).getBlob(1).length());
    }

    @Test
    public void clob() throws Exception
    {
        String text = "Grüße, 世界! ";
        StringBuilder sb = new StringBuilder();
        // Each copy of the text is followed by its counter, 0 to 999, giving a long value with
        // multi-byte characters throughout.
        for (int i = 0; i < 1000; i++)
            sb.append(text).append(i);
        String big = sb.toString();
        Clob created = con.createClob();
        created.setString(1, big);
        PreparedStatement ps = con.prepareStatement("insert into lobs_t (id, c) values (?, ?)");
        ps.setInt(1, 1);
        ps.setClob(2, created);
        ps.executeUpdate();
        ps.setInt(1, 2);
        ps.setCharacterStream(2, new StringReader(big));
        ps.executeUpdate();
        ps.close();

        for (int id = 1; id <= 2; id++)
        {
            Clob c = select("c", id).getClob(1);
            assertEquals(big.length(), c.length());
            // Clob positions start at 1, so position 8 with length 5 matches Java indexes 7 to 11.
            assertEquals(big.substring(7, 12), c.getSubString(8, 5));
            assertEquals(big, readAll(c.getCharacterStream()));
        }
        Clob c = select("c", 1).getClob(1);
        InputStream in = c.getAsciiStream();
        Reader r = c.getCharacterStream();
        in.read();
        r.read();
        in.mark(10);
        r.mark(10);
        in.read();
        r.read();
        in.reset();
        r.reset();
        // After 'G' is read, both streams are marked and read 'r'; reset must make 'r' come back
        // on the next read.
        assertEquals('r', in.read());
        assertEquals('r', r.read());
        r.close();
        in.close();
    }

    // under autocommit, the statement that bound a large object commits the transaction opened for it
    @Test
    public void largeObjectBindCommitsUnderAutocommit() throws Exception
    {
        PreparedStatement ps = con.prepareStatement("insert into lobs_t (id, b) values (?, ?)");
        ps.setInt(1, 1);
        ps.setBlob(2, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        ps.executeUpdate();
        ps.close();
        Connection other = TestUtil.connect();
        try
        {
            // A second connection sees only committed data, so finding the 3-byte value shows the
            // insert was committed.
            ResultSet rs = other.createStatement().executeQuery("select b from lobs_t where id = 1");
            assertTrue(rs.next());
            assertEquals(3, rs.getBlob(1).length());
        }
        finally
        {
            other.close();
        }
    }

    // Positions count characters, not bytes, in multi-byte text.
    @Test
    public void clobStreamsAtCharacterPositions() throws Exception
    {
        String text = "Grüße aus 北京 und Zürich";
        Clob c = con.createClob();
        c.setString(1, text);
        // Position 11 is index 10, the first character after "Grüße aus "; six characters from
        // there give "北京 und".
        assertEquals("北京 und", readAll(c.getCharacterStream(11, 6)));
        // A length running past the end returns the text up to its last character.
        assertEquals(text, readAll(c.getCharacterStream(1, 100)));
        // Starting one past the last character appends to the value.
        Writer w = c.setCharacterStream(text.length() + 1);
        w.write("!");
        w.close();
        assertEquals(text + "!", c.getSubString(1, 100));
    }

    // A stream whose descriptor ended with the caller's transaction reopens where it stopped.
    @Test
    public void streamsResumeAfterCommit() throws Exception
    {
        Clob c = con.createClob();
        Clob a = con.createClob();
        Blob b = con.createBlob();
        // Autocommit goes off only after the objects are created, so the writes below run in an
        // explicit transaction.
        con.setAutoCommit(false);
        Writer w = c.setCharacterStream(1);
        OutputStream ao = a.setAsciiStream(1);
        OutputStream bo = b.setBinaryStream(1);
        Closeable[] all = {w, ao, bo};
        w.write("ab");
        ao.write("ab".getBytes("UTF-8"));
        bo.write("ab".getBytes("UTF-8"));
        for (Closeable s : all)
        {
            ((Flushable) s).flush();
            // Each stream is flushed so "ab" is written out, then a commit ends the transaction
            // its descriptor belonged to; the close that follows may fail, and that IOException is
            // ignored.
            con.commit();
            try
            {
                s.close(); // the descriptor is gone
            }
            catch (IOException e)
            {
            }
        }
        // These writes must reopen each object and continue at offset 2, so each value ends up as
        // "abc".
        w.write("c");
        ao.write('c');
        bo.write('c');
        for (Closeable s : all)
            s.close();
        con.commit();
        assertEquals("abc", c.getSubString(1, 10));
        assertEquals("abc", a.getSubString(1, 10));
        assertEquals("abc", new String(b.getBytes(1, 10), "UTF-8"));
    }

    @Test
    public void largeObjectApi() throws Exception
    {
        // With autocommit off, the opened object stays usable across the calls below until the
        // commit.
        con.setAutoCommit(false);
        LargeObjectManager lom = ((AbstractJdbc2Connection) con).getLargeObjectAPI();
        Oid oid = lom.create();
        LargeObject lo = lom.openLargeObject(oid, false);
        lo.write("hello large world".getBytes("UTF-8"));
        // "hello large world" is 17 bytes in UTF-8: three words of five letters and two spaces.
        assertEquals(17, lo.size());
        lo.seek(6);
        assertEquals(6, lo.tell());
        // After seek(6), the next five bytes are "large".
        assertEquals("large", new String(lo.read(5), "UTF-8"));
        lo.close();
        con.commit();
        lo = lom.openLargeObject(oid, false);
        // Reopened after the commit, read(100) returns only the 17 bytes stored.
        assertEquals("hello large world", new String(lo.read(100), "UTF-8"));
        lo.close();
        con.commit();
    }

    @Test
    public void missingLargeObjectLeavesConnectionUsable() throws Exception
    {
        // The stored value names no existing large object, so reading it through a Blob must fail.
        TestUtil.execute(con, "insert into lobs_t (id, b) values (1, '123456789')");
        try
        {
            select("b", 1).getBlob(1).getBytes(1, 5);
            fail();
        }
        catch (SQLException e)
        {
            // 42704 is the SQLState for an undefined object; the next select checks that the
            // connection still works after the error.
            assertEquals("42704", e.getSQLState());
        }
        assertEquals(1, select("id", 1).getInt(1));
    }

    @Test
    public void sqlxml() throws Exception
    {
        SQLXML xml = con.createSQLXML();
        xml.setString("<doc><item>Grüße</item></doc>");
        // without a result set the sources read the text that was set
        Document set = (Document) ((DOMSource) xml.getSource(DOMSource.class)).getNode();
        assertEquals("Grüße", set.getDocumentElement().getTextContent());
        DOMResult sax = new DOMResult();
        // An identity transform copies the SAX source into a DOM tree so that its text can be
        // checked the same way.
        TransformerFactory.newInstance().newTransformer().transform(xml.getSource(SAXSource.class), sax);
        assertEquals("Grüße", ((Document) sax.getNode()).getDocumentElement().getTextContent());
        PreparedStatement ps = con.prepareStatement("insert into lobs_t (id, x) values (1, ?)");
        ps.setSQLXML(1, xml);
        ps.executeUpdate();
        ps.close();

        SQLXML read = select("x", 1).getSQLXML(1);
        assertEquals("<doc><item>Grüße</item></doc>", read.getString());
        // An SQLXML value may be read only once, so the value is selected again for the DOM check.
        read = select("x", 1).getSQLXML(1);
        Document doc = (Document) read.getSource(DOMSource.class).getNode();
        assertEquals("Grüße", doc.getDocumentElement().getTextContent());
    }
}
