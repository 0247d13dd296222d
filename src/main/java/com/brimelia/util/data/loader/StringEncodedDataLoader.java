/*
 * Base for loaders whose resource has a text form. Every input path (Reader, InputStream, byte
 * range) ends in decodeString, and every output path (Writer, OutputStream, HTTP entity) starts
 * from toString(). mEncoding names the charset for turning bytes into text and back. When it is
 * null, stream and byte conversions use the platform default charset. Subclasses only supply
 * decodeString and toString.
 */
package com.brimelia.util.data.loader;

import com.brimelia.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.http.entity.StringEntity;

public abstract class StringEncodedDataLoader<T> extends DataLoader<T> {
	
	/**
	 * Null means the platform default for byte conversions. buildHttpEntity passes it straight to
	 * StringEntity.
	 */
	private String mEncoding;
	
	protected StringEncodedDataLoader() {}
	
	protected StringEncodedDataLoader(T resource) {
		super();
		mResource = resource;
	}

	public String getEncoding() {
		return mEncoding;
	}
	
	/**
	 * Returns this so calls can be chained; subclasses override it to narrow the return type.
	 */
	public StringEncodedDataLoader<T> setEncoding(String encoding) {
		mEncoding = encoding;
		return this;
	}
	
	@Override
	public void read(Reader reader) throws IOException {
		// The content as sent: Tools.readString would end the last line with "\n" too.
		StringWriter string = new StringWriter();
		try {
			// The reader is closed even when copying fails. decodeString runs only after the whole
			// content has been read.
			copy(reader, string);
		} finally {
			Tools.close(reader);
		}
		decodeString(string.toString());
	}
	
	@Override
	public void decodeStream(InputStream stream) throws IOException {
		// read closes this InputStreamReader, which also closes the underlying stream.
		Reader reader = mEncoding != null ? new InputStreamReader(stream, mEncoding) : new InputStreamReader(stream);
		read(reader);
	}

	@Override
	public void decodeByteArray(byte[] data, int offset, int length) throws IOException {
		// offset and length select a slice: bytes "xhiy" with offset 1 and length 2 decode to
		// "hi".
		String str = mEncoding != null ? new String(data, offset, length, mEncoding) : new String(data, offset, length);
		decodeString(str);
	}
	
	@Override
	public abstract void decodeString(String string) throws IOException;
	
	@Override
	public void write(Writer writer) throws IOException {
		writer.write(toString());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Without an encoding, getBytes() uses the platform default charset. The stream is neither
		// flushed nor closed.
		if (mEncoding != null)
			out.write(toString().getBytes(mEncoding));
		else
			out.write(toString().getBytes());
	}

	@Override
	public StringEntity buildHttpEntity() throws IOException {
		try {
			// A null mEncoding lets StringEntity fall back to its own default charset.
			StringEntity entity = new StringEntity(toString(), mEncoding);
			return entity;
		} catch (UnsupportedEncodingException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public abstract String toString();
}
