/*
 * Base for loaders that hold one value of type T in mResource and move it between formats.
 * Subclasses supply decodeStream, read, write, mimeType and ContentProducer's writeTo. File, byte
 * array, resource and asset input all funnel into decodeStream, and decodeString funnels into
 * read. As a ResponseHandler it decodes HTTP reply bodies and records the status code, and as a
 * ContentProducer it streams itself into request bodies via buildHttpEntity.
 */
package com.brimelia.util.data.loader;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.brimelia.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

public abstract class DataLoader<T> implements ResponseHandler<T>,
		ContentProducer {
	/**
	 * Not final: copy reads it on every call, while BitmapLoader reads it once when that class
	 * loads.
	 */
	public static int BUFFER_SIZE = 1024;

	public static final int HTTP_STATUS_ALL_OK = 200;
	public static final int HTTP_STATUS_CREATED = 201;
	public static final int HTTP_STATUS_DELETED = 204;
	public static final int HTTP_STATUS_BAD_REQUEST = 400;
	public static final int HTTP_STATUS_FORBIDDEN = 401;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_NOT_HERE = 410;
	public static final int HTTP_STATUS_DUPLICATE_ENTRY = 409;
	public static final int HTTP_STATUS_INTERNAL_SERVER_ERROR = 500;
	public static final int HTTP_STATUS_NOT_IMPLEMENTED = 501;
	public static final int HTTP_STATUS_SERVICE_UNAVAILABLE = 503;

	public final static String LOG_TAG = DataLoader.class.getSimpleName();

	protected T mResource;
	/**
	 * Set by handleResponse; it is 0 until a response has been handled, and reset does not clear
	 * it.
	 */
	private int mStatusCode;

	protected DataLoader() {
	}

	protected DataLoader(T content) {
		mResource = content;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public T getResource() {
		return mResource;
	}

	public void setResource(T resource) {
		mResource = resource;
	}

	public void reset() {
		mResource = null;
	}

	public abstract void decodeStream(InputStream is) throws IOException;

	public abstract void write(Writer writer) throws IOException;

	public abstract void read(Reader reader) throws IOException;

	/**
	 * Copies until read returns -1, and neither flushes nor closes either stream.
	 */
	protected static void copy(InputStream in, OutputStream out)
			throws IOException {
		byte b[] = new byte[BUFFER_SIZE];
		int read;

		while (true) {
			read = in.read(b);
			if (read == -1)
				break;
			out.write(b, 0, read);
		}
	}

	protected static void copy(Reader reader, Writer writer) throws IOException {
		char[] buffer = new char[BUFFER_SIZE];
		int read;

		while ((read = reader.read(buffer)) != -1)
			writer.write(buffer, 0, read);
	}

	public void decodeString(String string) throws IOException {
		StringReader reader = null;

		try {
			reader = new StringReader(string);
			this.read(reader);
		} catch (IOException e) {
			throw e;
		} finally {
			Tools.close(reader);
		}
	}

	/**
	 * A missing file is not an error: nothing is decoded and mResource keeps its earlier value.
	 */
	public void decodeFile(File file) throws IOException {
		InputStream is = null;

		try {
			if (file.exists()) {
				is = new FileInputStream(file);
				this.decodeStream(is);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			Tools.close(is);
		}
	}

	/**
	 * On failure the file is deleted, except in append mode, where its earlier content stays.
	 */
	public void encodeFile(File file, boolean append) throws IOException {
		FileOutputStream fos = null;

		try {
			if (!file.exists())
				file.createNewFile();
			
			fos = new FileOutputStream(file, append);
			this.writeTo(fos);
		} catch (IOException e) {
			if (!append && file.exists())
				file.delete();
			
			throw e;
		} finally {
			Tools.close(fos);
		}
	}

	public void decodeByteArray(byte[] array, int offset, int length) throws IOException {
		InputStream is = new ByteArrayInputStream(array, offset, length);
		this.decodeStream(is);
	}

	public void inflate(Resources res, int id) throws IOException {
		this.decodeStream(res.openRawResource(id));
	}

	public void openAsset(AssetManager assets, String path) throws IOException {
		this.decodeStream(assets.open(path));
	}

	// implement this one to return an appropriate mimeType for this
	// implementation. if needed
	public abstract String mimeType();

	public T handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {

		mStatusCode = response.getStatusLine().getStatusCode();
		String message = response.getStatusLine().getReasonPhrase();

		boolean ignoreErrors = false;
		// The status class comes from integer division. For 404, 404 / 100 = 4, which logs a
		// warning and lets a failing body decode pass silently. For 503, 503 / 100 = 5, which
		// throws before the body is read. Other classes go on normally.
		switch (mStatusCode / 100) {
		case 4:
			ignoreErrors = true;
			Log.w(LOG_TAG, "handleResponse: Invalid Status Code: " + mStatusCode
					+ ", Message: " + message);
			break;
		case 5:
			throw new IOException("handleResponse: Error Status Code: "
					+ mStatusCode + ", Message: " + message);
		}

		Log.i(LOG_TAG, "handleResponse: statusCode: " + mStatusCode
				+ ", message: " + message);

		HttpEntity entity = response.getEntity();

		// With no entity in the reply, whatever mResource already held is returned.
		if (entity == null)
			return mResource;

		InputStream is = null;

		try {
			if ((is = entity.getContent()) != null)
				try {
					decodeStream(is);
				} catch (IOException e) {
					// On 4xx only an IOException is swallowed; a runtime exception from
					// decodeStream still propagates, and mResource keeps whatever the failed
					// decode left.
					if (!ignoreErrors)
						throw e;
				}
		} catch (IOException e) {
			throw e;
		} finally {
			Tools.close(is);
		}

		return mResource;
	}

	public HttpEntity buildHttpEntity() throws IOException {
		// EntityTemplate calls this loader's writeTo when the request is sent, so the body is
		// produced lazily and its length is reported as unknown. A null mimeType leaves the
		// Content-Type unset.
		AbstractHttpEntity entity = new EntityTemplate(this);
		String mimeType;

		if ((mimeType = mimeType()) != null)
			entity.setContentType(mimeType);

		return entity;
	}

	public String toString() {
		// With no resource held, this falls back to Object's class-name-and-hash text.
		return mResource != null ? mResource.toString() : super.toString();
	}
}
