/*
 * Implements the JDBC SQLXML value in two modes. In the first it is bound to one column of a
 * ResultSet, and reads go straight to that column. In the second it is detached and holds XML in
 * memory. In detached mode, setString, setCharacterStream, setBinaryStream and setResult fill one
 * of the holder fields, and serializeAsCharacterStream or serializeAsBinaryStream read that
 * content back. getSource builds parsers over the column's character stream or the stored string,
 * turning off external entity loading where it configures the parser. setResult and free both
 * clear every holder, so content stored before them is dropped.
 */
package com.mirozo.jdbc4;

import com.mirozo.util.KSQLException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class Jdbc4SQLXML implements SQLXML
{
    /**
     * 结果集
     */
    private ResultSet resultSet;

    /**
     * 字节
     */
    private ByteArrayOutputStream outputStream;

    /**
     * 字段流输出对象
     */
    private StringWriter stringWriter;

    /**
     * DOM对象
     */
    private DOMResult domResult;

    /**
     * SAX对象
     */
    private SAXResult saxResult;

    /**
     * 字符串
     */
    private String string;

    /**
     * 列索引
     */
    private int columnIndex;

    public Jdbc4SQLXML() {}

    /**
     * Only records the binding; the result set is neither advanced nor read here, and each getter
     * reads the column when it is called.
     */
    public Jdbc4SQLXML(ResultSet resultSet, int columnIndex)
    {
        this.resultSet = resultSet;
        this.columnIndex = columnIndex;
    }

    /**
     * Drops every in-memory holder but keeps the ResultSet binding and column index, so
     * column-backed getters still work after free.
     */
    public void free() throws SQLException
    {
        this.domResult = null;
        this.saxResult = null;
        this.outputStream = null;
        this.stringWriter = null;
        this.string = null;
    }

    /**
     * Returns null when detached, even if bytes were stored through setBinaryStream; detached
     * content is reached through serializeAsBinaryStream.
     */
    public InputStream getBinaryStream()  throws SQLException
    {
        // 先判断字段结果集，如果存在优先返回字段二进制流对象
        if(this.resultSet != null) {
            return resultSet.getBinaryStream(this.columnIndex);
        }

        return null;
    }

    public Reader getCharacterStream() throws SQLException
    {
        // 先判断字段结果集，如果存在优先返回字段字符流对象
        if(this.resultSet != null) {
            return this.resultSet.getCharacterStream(this.columnIndex);
        }

        return null;
    }

    /**
     * A null class or SAXSource.class yields a SAX source, DOMSource, StreamSource and StAXSource
     * each get their own branch, and any other class raises the unsupported error. Each call opens
     * a fresh reader over the column or the stored string, so a detached value needs setString to
     * have been called first.
     */
    public synchronized Source getSource(Class clazz) throws SQLException
    {
        InputSource in;
        if(null != clazz && !clazz.equals(SAXSource.class))
        {
            if(clazz.equals(DOMSource.class))
            {
                DocumentBuilderFactory factory =   DocumentBuilderFactory.newInstance();
                // Namespace awareness is turned on so prefixed element names keep their namespace
                // URIs in the parsed DOM.
                factory.setNamespaceAware(true);

                try
                {
                    // 禁止加载外部实体
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    if(resultSet != null) {
                        in = new InputSource(this.resultSet.getCharacterStream(this.columnIndex));
                    }else {
                        in = new InputSource(new StringReader(this.string));
                    }
                    // The whole document is parsed here, so parse errors surface from getSource
                    // itself; any failure, including one from setFeature, becomes the generic
                    // driver exception.
                    return new DOMSource( builder.parse( in ) );
                }
                catch(Throwable e)
                {
                    throw new KSQLException("kingbase.unusual");
                }
            }
            else if(clazz.equals(StreamSource.class))
            {
                Reader reader;
                if(resultSet != null) {
                    reader = this.resultSet.getCharacterStream(this.columnIndex);
                }else {
                    reader = new StringReader(this.string);
                }

                // No parsing happens here; the reader is handed over unread and the consumer
                // decides how to parse it.
                return new StreamSource(reader);
            }
            else if(clazz.equals(StAXSource.class))
            {
                Reader reader;
                if(resultSet != null) {
                    reader = this.resultSet.getCharacterStream(this.columnIndex);
                }else {
                    reader = new StringReader(this.string);
                }

                try
                {
                    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                    // 禁止加载外部实体
                    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                    XMLStreamReader xmlStreamReader =
                            inputFactory.createXMLStreamReader( reader );
                    // The StAX reader is created over the reader right away, but events are pulled
                    // later by whoever consumes the source.
                    return new StAXSource( xmlStreamReader );
                }
                catch(Throwable e)
                {
                    throw new KSQLException("kingbase.unusual");
                }
            }
            else
            {
                throw new KSQLException("kingbase.xml.unsupported");
            }
        }
        else
        {
            if(resultSet != null) {
                in = new InputSource(this.resultSet.getCharacterStream(this.columnIndex));
            }else {
                in = new InputSource(new StringReader(this.string));
            }
            XMLReader reader = null;

            try {
                // If creating or configuring the reader fails, the stack trace is printed and a
                // SAXSource is still returned; its reader is null when creation itself failed.
                reader = XMLReaderFactory.createXMLReader();
                // 禁止加载外部实体
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            return new SAXSource( reader, in );
        }
    }

    /**
     * Column mode returns the column's text; detached mode returns only what setString stored, not
     * content written through a writer or a Result.
     */
    public String getString() throws SQLException
    {
        if(this.resultSet != null) {
            return this.resultSet.getString(this.columnIndex);
        }

        return this.string;
    }

    public OutputStream setBinaryStream() throws SQLException
    {
        this.outputStream = new ByteArrayOutputStream();
        return this.outputStream;
    }

    public Writer setCharacterStream() throws SQLException
    {
        this.stringWriter = new StringWriter();
        return this.stringWriter;
    }

    /**
     * Every holder is cleared before the new target is created, so only the latest Result's
     * content is kept. A DOMResult is kept in domResult. StAX and stream results write into a
     * fresh StringWriter. A null class or SAXResult sends SAX events through an identity
     * TransformerHandler into outputStream as bytes.
     */
    public synchronized Result setResult(Class clazz) throws SQLException
    {
        this.domResult = null;
        this.saxResult = null;
        this.outputStream = null;
        this.stringWriter = null;
        this.string = null;
        if(null != clazz && !clazz.equals(SAXResult.class))
        {
            if(clazz.equals(DOMResult.class))
            {
                this.domResult = new DOMResult();
                return this.domResult;
            }
            else if(clazz.equals(StAXResult.class))
            {
                try
                {
                    // The StAX writer writes into stringWriter, which serializeAsCharacterStream
                    // returns once string and domResult are both null.
                    return new StAXResult( XMLOutputFactory.newInstance().createXMLStreamWriter( this.setCharacterStreamInternal() ) );
                }
                catch(Throwable e)
                {
                    throw new KSQLException("kingbase.unusual");
                }
            }
            else if(clazz.equals(StreamResult.class))
            {
                return new StreamResult( this.setCharacterStreamInternal() );
            }
            else
            {
                throw new KSQLException("kingbase.xml.unsupported");
            }
        }
        else
        {
            this.outputStream = new ByteArrayOutputStream();
            // The cast requires the platform TransformerFactory to support SAX; the handler is an
            // identity transform, so incoming SAX events are written unchanged as XML text.
            SAXTransformerFactory sf = (SAXTransformerFactory)TransformerFactory.newInstance();
            TransformerHandler handler = null;

            try {
                handler = sf.newTransformerHandler();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }
            handler.setResult(new StreamResult(this.outputStream));
            this.saxResult = new SAXResult(handler);
            return this.saxResult;
        }
    }

    public void setString(String s) throws SQLException
    {
        this.string = s;
    }

    /**
     * Holders are checked in a fixed order: string, then the DOM result turned into text, then the
     * writer; only when all three are null does it fall back to the column. Bytes in outputStream
     * are not consulted. Example: after setResult(DOMResult.class), string and stringWriter are
     * null, so the DOM branch is taken.
     */
    public synchronized Reader serializeAsCharacterStream() throws SQLException
    {
        if(this.string != null) {
            return new StringReader(this.string);
        }

        if(this.domResult != null) {
            return new StringReader(this.domSourceToString());
        }

        if(this.stringWriter != null) {
            return new StringReader(this.stringWriter.toString());
        }

        return this.resultSet.getCharacterStream(this.columnIndex);
    }

    /**
     * Returns the bytes in outputStream as they stand at call time, filled by setBinaryStream or a
     * SAX result; otherwise reads the column's binary stream.
     */
    public synchronized InputStream serializeAsBinaryStream() throws SQLException
    {
        if(getOutputStream() != null) {
            return new ByteArrayInputStream(outputStream.toByteArray());
        }else {
            return this.resultSet.getBinaryStream(this.columnIndex);
        }
    }

    /**
     * Turns domResult's node into a string with an identity Transformer, so
     * setResult(DOMResult.class) must have come first; any failure becomes the generic driver
     * exception.
     */
    protected String domSourceToString() throws SQLException
    {
        try {
            DOMSource source = new DOMSource(domResult.getNode());
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer identity = factory.newTransformer();
            StringWriter stringOut = new StringWriter();
            Result result = new StreamResult(stringOut);
            identity.transform(source, result);
            return stringOut.toString();
        } catch (Throwable e) {
            throw new KSQLException("kingbase.unusual");
        }
    }

    /**
     * Same effect as setCharacterStream, but synchronized on this object; setResult calls it for
     * StAX and stream results.
     */
    private synchronized Writer setCharacterStreamInternal() throws SQLException
    {
        this.stringWriter = new StringWriter();
        return this.stringWriter;
    }

    public ByteArrayOutputStream getOutputStream() {
        return outputStream;
    }

    public StringWriter getStringWriter() {
        return stringWriter;
    }

    public DOMResult getDomResult() {
        return domResult;
    }

    public int getColumnIndex() {
        return columnIndex;
    }
}
