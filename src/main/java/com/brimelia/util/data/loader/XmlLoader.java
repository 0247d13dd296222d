/*
 * Decodes XML into a resource of type T through one of three strategies (DOM, SAX or pull
 * parsing). The most recent setReadConfig call picks the strategy. read and decodeStream delegate
 * to it and turn any failure into an IOException. write and writeTo create an Android
 * XmlSerializer and hand it, with the resource, to the configured Serializer. Caller callbacks
 * build or emit the actual data; the loader only sets up and drives the parsers.
 */
package com.brimelia.util.data.loader;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlLoader<T> extends DataLoader<T> {

	/**
	 * The loader only sets the output before calling serialize and calls nothing on the serializer
	 * afterwards. Any startDocument, endDocument or flush must therefore come from the
	 * implementation.
	 */
	public static interface Serializer<T> {
		public void serialize(T resource, XmlSerializer serializer)
				throws IOException;
	}
	
	/**
	 * Before parsing, the factory hook runs first and then the builder hook. readDocument then
	 * maps the parsed Document to T.
	 */
	public static interface DOMReader<T> {
		public T readDocument(Document document) throws DOMException;
		public void configureDocumentBuilderFactory(DocumentBuilderFactory factory);
		public void configureDocumentBuilder(DocumentBuilder builder);
	}
	
	/**
	 * The content handler receives all parse events. getHandledResource is read only after parsing
	 * returns, so the handler must keep the result it built.
	 */
	public static interface SAXHandler<T> {
		public T getHandledResource();
		public ContentHandler getContentHandler();
		public void configureSAXParserFactory(SAXParserFactory factory);
		public void configureSAXParser(SAXParser parser);
	}
	
	/**
	 * parse must drive the parser itself, for example calling next() until END_DOCUMENT, and
	 * return the T it built.
	 */
	public static interface PullParser<T> {
		public T parse(XmlPullParser parser) throws XmlPullParserException;
		public void configureXmlPullParserFactory(XmlPullParserFactory factory);
		public void configureXmlPullParser(XmlPullParser parser);
	}
	
	/**
	 * Shared shape of the three decoders. Methods may throw any Exception; XmlLoader wraps it in
	 * IOException.
	 */
	private static abstract class DecodingStrategy<T> {
		protected String mEncoding;
		
		public DecodingStrategy(String encoding) {
			mEncoding = encoding;
		}
		
		public abstract T read(Reader reader) throws Exception;
		public abstract T decodeStream(InputStream stream) throws Exception;
	}
	
	private static class SAXHandlerStrategy<T> extends DecodingStrategy<T> {
		private SAXHandler<T> mHandler;
		
		public SAXHandlerStrategy(SAXHandler<T> handler, String encoding) {
			super(encoding);
			mHandler = handler;
		}
		
		@Override
		public T decodeStream(InputStream stream) throws Exception {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			mHandler.configureSAXParserFactory(factory);
			SAXParser parser = factory.newSAXParser();
			mHandler.configureSAXParser(parser);
			XMLReader xmlr = parser.getXMLReader();
			xmlr.setContentHandler(mHandler.getContentHandler());
			InputSource in = new InputSource(stream);
			// A null encoding lets the parser detect the encoding from the byte order mark or the
			// XML declaration.
			in.setEncoding(mEncoding);
			xmlr.parse(in);
			return mHandler.getHandledResource();
		}

		@Override
		public T read(Reader reader) throws Exception {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			mHandler.configureSAXParserFactory(factory);
			SAXParser parser = factory.newSAXParser();
			mHandler.configureSAXParser(parser);
			XMLReader xmlr = parser.getXMLReader();
			xmlr.setContentHandler(mHandler.getContentHandler());
			InputSource in = new InputSource(reader);
			// With a character stream the text is already decoded, so this encoding does not
			// change how characters are read.
			in.setEncoding(mEncoding);
			xmlr.parse(in);
			return mHandler.getHandledResource();
		}
		
	}
	
	private static class PullParserStrategy<T> extends DecodingStrategy<T> {
		private PullParser<T> mParser;
		
		public PullParserStrategy(PullParser<T> parser, String encoding) {
			super(encoding);
			mParser = parser;
		}
		
		@Override
		public T decodeStream(InputStream stream) throws Exception {
			 XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		     mParser.configureXmlPullParserFactory(factory);
		     XmlPullParser parser = factory.newPullParser();
		     mParser.configureXmlPullParser(parser);
		     // With a null encoding the pull parser detects the encoding itself.
		     parser.setInput(stream, mEncoding);
		     return mParser.parse(parser);
		}

		@Override
		public T read(Reader reader) throws Exception {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		     mParser.configureXmlPullParserFactory(factory);
		     XmlPullParser parser = factory.newPullParser();
		     mParser.configureXmlPullParser(parser);
		     // A Reader already supplies characters, so mEncoding is not used on this path.
		     parser.setInput(reader);
		     return mParser.parse(parser);
		}
		
	}
	
	// DOM parsing works on streams only; reading from a Reader is unsupported.
	private static class DOMReaderStrategy<T> extends DecodingStrategy<T> {

		private DOMReader<T> mReader;
		
		public DOMReaderStrategy(DOMReader<T> reader) {
			// No encoding is kept; the document builder detects it from the document.
			super(null);
			mReader = reader;
		}
		
		@Override
		public T read(Reader reader) throws Exception {
			throw new UnsupportedOperationException();
		}

		@Override
		public T decodeStream(InputStream stream) throws Exception {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			mReader.configureDocumentBuilderFactory(docBuilderFactory);
			DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
			mReader.configureDocumentBuilder(builder);
			// Parse errors raised here are wrapped into IOException by decodeStream.
			Document document = builder.parse(stream);
			return mReader.readDocument(document);
		}
		
	}
	
	/**
	 * Both fields are set together by setWriteConfig.
	 */
	private static class SerializeConfiguration<T> {
		String mEncoding;
		Serializer<T> mSerializer;
	}
	
    /**
     * Null until setWriteConfig is called; write and writeTo do nothing while it is null.
     */
    private SerializeConfiguration<T> mSerializeConfiguration;
    /**
     * Null until setReadConfig is called. Decoding before that throws NullPointerException inside
     * the try, which surfaces as an IOException with a null message.
     */
    private DecodingStrategy<T> mDecodingStrategy;
	
    public XmlLoader(T resource) {
    	super(resource);
    }
    
    public XmlLoader() {}
    
    /**
     * Configure the serialization of the resource. If no write
     * configuration has been set, writing does nothing.
     * 
     * @param encoding the encoding of the stream.
     * @param serializer the serializer to use to serialize data.
     * 
     * @see #writeTo(OutputStream)
     * 
     */
	public void setWriteConfig(String encoding, Serializer<T> serializer) {
		// The configuration object is reused, so a later call replaces both the encoding and the
		// serializer.
		if (mSerializeConfiguration == null)
			mSerializeConfiguration = new SerializeConfiguration<T>();
		mSerializeConfiguration.mEncoding = encoding;
		mSerializeConfiguration.mSerializer = serializer;
	}
	
	/**
	 * Configure the deserialization of an input stream
	 * into a DOM document. A read configuration must be
	 * set before reading or decoding.
	 * 
	 * @param reader the reader to use to read the document.
	 * 
	 *  @see #decodeStream(InputStream)
	 */
	public void setReadConfig(DOMReader<T> reader) {
		// Each setReadConfig overload replaces any strategy set before; only the latest one is
		// used.
		mDecodingStrategy = new DOMReaderStrategy<T>(reader);
	}
	
	/**
	 * A null encoding leaves encoding detection to the SAX parser when decoding streams.
	 */
	public void setReadConfig(String encoding, SAXHandler<T> handler) {
		mDecodingStrategy = new SAXHandlerStrategy<T>(handler, encoding);
	}
	
	/**
	 * A null encoding leaves encoding detection to the pull parser when decoding streams.
	 */
	public void setReadConfig(String encoding, PullParser<T> parser) {
		mDecodingStrategy = new PullParserStrategy<T>(parser, encoding);
	}
	
	@Override
	public String mimeType() {
		return "application/xml";
	}
	
	@Override
	public void read(Reader reader) throws IOException {
		try {
			mResource = mDecodingStrategy.read(reader);
		} catch (Exception e) {
			// Only the message is kept, so an exception without a message, such as the
			// UnsupportedOperationException from the DOM strategy, yields an IOException whose
			// message is null.
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public void decodeStream(InputStream stream) throws IOException {
		try {
			// The stream is not closed here; the caller keeps ownership of it.
			mResource = mDecodingStrategy.decodeStream(stream);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public void write(Writer writer) throws IOException {
		if (mSerializeConfiguration != null) {
			// A new serializer is made per call. Output goes to the writer as characters, so no
			// encoding is set on this path.
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			mSerializeConfiguration.mSerializer.serialize(mResource, serializer);
		}
	}

	@Override
	public void writeTo(OutputStream stream) throws IOException {
		if (mSerializeConfiguration != null) {
			XmlSerializer serializer = Xml.newSerializer();
			// Bytes are encoded with the encoding given to setWriteConfig, and the caller's stream
			// is not closed afterwards.
			serializer.setOutput(stream, mSerializeConfiguration.mEncoding);
			mSerializeConfiguration.mSerializer.serialize(mResource, serializer);
		}
	}

}
