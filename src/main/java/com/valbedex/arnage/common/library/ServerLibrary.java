/*
 * Represents a library fetched over HTTP(S). One lazily opened connection, carrying the given
 * headers, answers the status, Last-Modified and body stream calls until disconnect drops it.
 */
package com.valbedex.arnage.common.library;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ServerLibrary extends Library
{
	private URL mUrl;
	private Bundle mHeaders;
	private HttpURLConnection mConnection;

	public ServerLibrary(Activity activity, String url, Bundle headers) throws MalformedURLException
	{
		super(activity);
		
		mHeaders = headers;

		mUrl = new URL(url);
		String protocol = mUrl.getProtocol();

		// Other schemes, such as file or ftp, are rejected at construction.
		if (protocol == null || (!protocol.equals("http") && !protocol.equals("https")))
		{
			throw new MalformedURLException("Only http/https protocol authorized");
		}
	}

	protected HttpURLConnection getConnection() throws IOException
	{
		if (mConnection == null)
		{
			mConnection = (HttpURLConnection)mUrl.openConnection();
			
			// Headers are added only when the connection is first created, before any call that
			// sends the request; null values are skipped.
			if (mHeaders != null)
			{
				for (String key : mHeaders.keySet())
				{
					Object value = mHeaders.get(key);
					if (value != null)
					{
						mConnection.addRequestProperty(key, value.toString());
					}
				}
			}
		}
		
		return mConnection;
	}
	
	@Override
	public String getVersion() throws Exception
	{
		// Any 200 response counts as available, with a placeholder version; other codes read as
		// absent.
		return getResponseCode() == HttpURLConnection.HTTP_OK ? "X.X" : null;
	}
	
	public int getResponseCode() throws IOException
	{
		return getConnection().getResponseCode();
	}

	public String getLastModified() throws IOException
	{
		return getConnection().getHeaderField("Last-Modified");
	}

	@Override
	public InputStream getInputStream() throws Exception
	{
		return getConnection().getInputStream();
	}
	
	@Override
	public String toString()
	{
		return mUrl.toString();
	}
	
	public void disconnect()
	{
		if (mConnection != null)
		{
			mConnection.disconnect();
			// Clearing the field makes the next call open a fresh connection.
			mConnection = null;
		}
	}

}
