/*
 * A file library for a downloaded copy that also keeps the server's Last-Modified header in
 * persistent settings, in step with the file: it is written after a replace and removed on delete.
 */
package com.valbedex.arnage.common.library;

import android.app.Activity;

import com.valbedex.arnage.common.PersistentSettings;

public class DownloadedLibrary extends FileLibrary
{
	PersistentSettings mSettings;

	private final static String LAST_MODIFIED = "downloadedLastModified";
	
	public DownloadedLibrary(Activity activity, PersistentSettings settings, String fileName, String version)
	{
		super(activity, fileName, version);
		
		mSettings = settings;
	}

	public String getLastModified()
	{
		// A stored value is reported only while the file exists.
		return getFile().exists() ? mSettings.getString(LAST_MODIFIED, null) : null;
	}
	
	public void replaceBy(ServerLibrary library) throws Exception 
	{
		super.replaceBy(library);
		mSettings.setString(LAST_MODIFIED, library.getLastModified());
	}

	@Override
	public void delete()
	{
		super.delete();
		mSettings.delete(LAST_MODIFIED);
	}
}
