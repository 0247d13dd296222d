/*
 * Wraps one non-directory file so it can be filled from an incoming stream, copied out to another
 * stream, or sent as an HTTP request body. decodeStream overwrites the file with the stream's
 * bytes through encodeFile. writeTo streams the file out in BUFFER_SIZE chunks. buildHttpEntity
 * wraps the file in a FileEntity typed by mimeType(). The file on disk is the resource, so its
 * content is never held in memory as a whole.
 */
package com.brimelia.util.data.loader;

import android.webkit.MimeTypeMap;

import com.brimelia.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.FileEntity;

public class FileLoader extends DataLoader<File> {

	public FileLoader(File file) {
		super(file);
		// These assertions run only when assertions are enabled, so otherwise a null file or a
		// directory is not rejected here.
		assert file != null;
		assert !file.isDirectory();
	}

	@Override
	public String mimeType() {
		String type = "";
		try {
			String fileName = mResource.getName();
			// The extension is the text after the last dot, so "photo.tar.gz" gives "gz". A name
			// without a dot falls back to MimeTypeMap's extension lookup on the file URL.
			String ext = fileName.contains(".") ?
					fileName.split("\\.")[fileName.split("\\.").length-1] :
					MimeTypeMap.getFileExtensionFromUrl(mResource.toURI().toURL().toString());
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		} catch (MalformedURLException e) {
			/* do nothing, just return empty string */
		}
		return type;
	}

	@Override
	public void read(Reader reader) throws IOException {
	
	}

	@Override
	public void decodeStream(InputStream stream) throws IOException {
		try {
			// The finally closes the caller's stream even when the copy fails, so decodeStream
			// takes ownership of it.
			encodeFile(stream, mResource);
		} finally {
			Tools.close(stream);
		}
	}

	/**
	 * Creates the file if it is missing, then truncates it and writes every remaining byte of the
	 * stream into it. A null file is skipped, and the input stream is never closed here.
	 */
	public static void encodeFile(InputStream stream, File file) throws IOException {
		if (file != null) {
			if (!file.exists())
				file.createNewFile();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				Tools.copyStream(stream, fos, BUFFER_SIZE);
			} finally {
				Tools.close(fos);
			}
		}
	}

	@Override
	public void write(Writer writer) throws IOException {
	
	}

	@Override
	public void writeTo(OutputStream stream) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mResource);
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			// read returns -1 at end of file, and only the count actually read is written because
			// the last chunk is usually shorter than the buffer. The target stream is left open
			// for the caller.
			while ((read = fis.read(buffer)) != -1) {
				stream.write(buffer, 0, read);
			}
		} finally {
			Tools.close(fis);
		}
	}

	@Override
	public HttpEntity buildHttpEntity() throws IOException {
		return new FileEntity(mResource, mimeType());
	}

}
