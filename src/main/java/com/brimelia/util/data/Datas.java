/*
 * Static entry points that run a DataLoader against a source or sink: Android resources and
 * assets, streams, byte arrays, strings, files, HTTP GET, POST and PUT, or another loader. Most
 * loads take two steps, a decode call that fills the loader and then getResource, so the loader
 * itself carries the result between them. The HTTP helpers make a new DefaultHttpClient per call
 * and leave status handling to the loader's handleResponse. convert pairs a pipe with a worker
 * thread so that one loader's output feeds straight into another's input.
 */
package com.brimelia.util.data;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.brimelia.util.Tools;
import com.brimelia.util.data.loader.DataLoader;
import com.brimelia.util.data.loader.FileLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

public final class Datas {
	public final static String LOG_TAG = Datas.class.getSimpleName();
	
	/**
	 * Picks the pipe type in convert: bytes go through writeTo and decodeStream, characters
	 * through write and read.
	 */
	public static enum ConvertMethod {
		CONVERT_USING_STREAMS,
		CONVERT_USING_WRITER_AND_READER
    }
	
	public static <T> T loadFromResources(Resources resources, int res_id, DataLoader<T> loader) throws IOException {
		loader.inflate(resources, res_id);
		return loader.getResource();
    }

	public static <T> T loadFromAssets(AssetManager assets, String path, DataLoader<T> loader) throws IOException {
		loader.openAsset(assets, path);
		return loader.getResource();
    }

	public static <T> T loadFromInputStream(InputStream is, DataLoader<T> loader) throws IOException {
		loader.decodeStream(is);
		return loader.getResource();
    }

	public static <T> T loadFromByteArray(byte[] data, int offset, int length, DataLoader<T> loader) throws IOException {
		loader.decodeByteArray(data, offset, length);
		return loader.getResource();
    }

    public static <T> T loadFromString(String string, DataLoader<T> loader) throws IOException {
		StringReader reader = new StringReader(string);
		loader.read(reader);
		return loader.getResource();
    }
    
	public static <T> T loadFromUrl(String url, DataLoader<T> loader) throws IOException {
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);
        HttpResponse response = client.execute(request);
        return loader.handleResponse(response);
    }

	public static <T> T loadFromFile(File file, DataLoader<T> loader) throws IOException {
		loader.decodeFile(file);
		return loader.getResource();
    }

	/**
	 * The file acts as a cache: it is downloaded only when absent, and an existing file is decoded
	 * as it is. A null loader just makes sure the file is there and returns null.
	 */
	public static <T> T loadFromFileOrDownload(String url, File file, DataLoader<T> loader) throws IOException {
        InputStream is = null;
		
        try {
            if (!file.exists()) {
                URL resURL = new URL(url);
                is = resURL.openStream();
                
                try {
                    FileLoader.encodeFile(is, file);
                } catch (IOException e) {
                    // Removing the partial copy stops the next call from taking it for a finished
                    // download.
                    Tools.deleteFile(file);
                    throw e;
                }
            }
            
            if (loader == null)
            	return null;
            
            loader.decodeFile(file);
            return loader.getResource();
        } catch (IOException e) {
            throw e;
        } finally {
            Tools.close(is);
        }
    }

	public static <T> T read(Reader reader, DataLoader<T> loader) throws IOException {
		BufferedReader in = null;
		
        try {
            // A BufferedReader passed in is used directly, so no second buffer layer is added.
            if (reader instanceof BufferedReader)
            	in = (BufferedReader)reader;
            else
            	in = new BufferedReader(reader);
            loader.read(in);
            return loader.getResource();
        } catch (IOException e) {
            throw e;
        } finally {
        	// Only a wrapper made here is closed, and closing it also closes the Reader it wraps;
        	// a BufferedReader passed in stays open for the caller.
        	if (in != reader)
        	    Tools.close(in);
        }
    }
	
	public static <T> void write(Writer writer, DataLoader<T> loader) throws IOException {
		BufferedWriter out = null;
		
        try {
            if (writer instanceof BufferedWriter)
            	out = (BufferedWriter)writer;
            else
            	out = new BufferedWriter(writer);
            loader.write(out);
        } catch (IOException e) {
            throw e;
        } finally {
        	// Closing the wrapper flushes its buffered text into writer and then closes writer
        	// too; a BufferedWriter passed in is left open.
        	if (out != writer)
        	    Tools.close(out);
        }
    }
	
	public static <T> String writeToString(DataLoader<T> res) throws IOException {
		return res.toString();
    }

	public static <T> void writeToOutputStream(final OutputStream os, final DataLoader<T> res) throws IOException {
		res.writeTo(os);
    }
	
	/**
	 * The content loader becomes an EntityTemplate that streams its writeTo output when the
	 * request is sent. The result loader parses the reply as the ResponseHandler, so its status
	 * rules apply: 5xx throws, and decode errors on 4xx are swallowed.
	 */
	public static <C, R> R postToUrl(String url, DataLoader<C> contentLoader, DataLoader<R> resultLoader) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        
        httpPost.setEntity(contentLoader.buildHttpEntity());
        
        HttpClient httpclient = new DefaultHttpClient();
        
        return httpclient.execute(httpPost, resultLoader);
	}
	
	public static <C, R> R putInUrl(String url, DataLoader<C> contentLoader, DataLoader<R> resultLoader) throws IOException {
        HttpPut httpPut = new HttpPut(url);
        
        httpPut.setEntity(contentLoader.buildHttpEntity());
        
        HttpClient httpclient = new DefaultHttpClient();
        
        return httpclient.execute(httpPut, resultLoader);
	}
	
	/**
	 * Synchronized on the class, so calls through here write one at a time. With useBackup the
	 * data goes to a sibling file first. For example, /data/a.json is written as
	 * /data/a.json.backup and only then renamed over /data/a.json, so an encode that throws leaves
	 * the target as it was.
	 */
	public synchronized static <T> void writeToFile(File file, DataLoader<T> loader, boolean append, boolean useBackup) throws IOException {
	    assert file != null;
	    
	    File workingFile;
	    
	    if (useBackup) {
    	    String backupFilePath = file.getAbsolutePath() + ".backup";
    	    File backupFile = new File(backupFilePath);
    	    
    	    // A stale backup is removed first, so even with append the backup starts empty and the
    	    // result never holds the target's old content.
    	    if (backupFile.exists())
    	        backupFile.delete();
    	    
    	    workingFile = backupFile;
	    } else
	        workingFile = file;
	    
	    loader.encodeFile(workingFile, append);
	    
	    // Errors thrown while swapping the files are logged and not passed to the caller.
	    if (useBackup) {
    	    try {
    	        if (file.exists())
    	            file.delete();
    	        
                workingFile.renameTo(file);
    	    } catch (Exception e) {
    	        Log.e(LOG_TAG, "cacheToFile error:", e);
    	    }
	    }
	}
	
	/**
	 * Piped streams block when their buffer is full, so the consumer runs on a new thread and the
	 * producer on the caller's thread. This returns once `to` has finished decoding, and throws
	 * the error it met.
	 */
	public static <F, T> void convert(final DataLoader<F> from, final DataLoader<T> to, final ConvertMethod method) throws IOException {
		switch (method) {
		case CONVERT_USING_STREAMS:
			final PipedInputStream in = new PipedInputStream();
			PipedOutputStream out = new PipedOutputStream(in);
			
			// An IOException here is kept for the caller, who gets it once the worker has ended.
			final IOException[] error = new IOException[1];
			Thread worker = new Thread() {
				
				public void run() {
					try {
						to.decodeStream(in);
					} catch (IOException e) {
						error[0] = e;
					}
				};
			};
			// The worker must already be reading: once the pipe's buffer fills, writeTo blocks
			// until the other side drains it.
			worker.start();
			
			from.writeTo(out); // this follows through and writes directly to the input stream
			// Closing the writing end lets decodeStream see end of stream; without it the reader,
			// and so join, would wait forever.
			out.close();
			join(worker, error);
			
			break;
		case CONVERT_USING_WRITER_AND_READER:
			final PipedReader reader = new PipedReader();
			PipedWriter writer = new PipedWriter(reader);
			
			// A one-slot array lets the anonymous thread hand its exception back through a final
			// local.
			final IOException[] readError = new IOException[1];
			Thread readWorker = new Thread() {
				
				public void run() {
					try {
						to.read(reader);
					} catch (IOException e) {
						readError[0] = e;
					}
				};
			};
			readWorker.start();
			
			from.write(writer); // this follows through and writes directly to the reader
			writer.close();
			join(readWorker, readError);
			
			break;
		}
	}

	/**
	 * Waits for a convert worker and throws the error it kept.
	 */
	private static void join(Thread worker, IOException[] error) throws IOException {
		try {
			worker.join();
		} catch (InterruptedException e) {
			// Interrupting the caller ends the wait as an InterruptedIOException, but the worker
			// thread keeps running.
			throw new InterruptedIOException();
		}
		if (error[0] != null)
			throw error[0];
	}

	/**
	 * A null listener means no callback is made.
	 */
	protected static <T> void onResourceLoaded(DataLoader<T> res, DataLoadingListener<T> listener) {
		if (listener != null)
			listener.onResourceLoaded(res);
	}
	
	protected static <T> void onResourceLoadingError(DataLoader<T> res, Exception e, DataLoadingListener<T> listener) {
		if (listener != null)
			listener.onResourceLoadingError(res, e);
	}
}
