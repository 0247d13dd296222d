/*
 * Manages a library file in the app's private "dex" directory and swaps it using a backup scheme.
 * backup moves the current file to a .bak name, and replaceBy copies another library's stream into
 * a .tmp file and renames it into place. commit then drops the backup, or rollback renames it
 * back. Callers are expected to run backup before replaceBy so that rollback has something to
 * restore.
 */
package com.valbedex.arnage.common.library;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valbedex.arnage.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileLibrary extends Library
{
	private static final String TAG = "Arnage.FileLibrary";
	
	protected String mVersion;
	protected String mFileName;

	public FileLibrary(Activity activity, String fileName, String version)
	{
		super(activity);
		
		mFileName = fileName;
		mVersion = version;
	}

	@Override
	public String getVersion()
	{
		if (getFile().exists())
		{
			// An existing file with no known version reports "?.?" rather than null, because null
			// means the file is absent.
			return (mVersion != null) ? mVersion : "?.?";
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public InputStream getInputStream() throws Exception
	{
		return new FileInputStream(getFile());
	}
	
	protected File getPrivateFile(String fileName)
	{
		return new File(mActivity.getDir("dex", Context.MODE_PRIVATE), fileName);
	}
	
	protected File getBackupFile()
	{
		return getPrivateFile(mFileName + ".bak");
	}
	
	protected File getFile()
	{
		return getPrivateFile(mFileName);
	}
	
	public void replaceBy(Library library) throws Exception
	{
		// Copying to a temporary name first keeps a half-written copy from ever sitting at the
		// real path.
		File temporyFile = getPrivateFile(mFileName + ".tmp");
		try
		{
			// Copy
		    Util.copyStream(library.getInputStream(), new FileOutputStream(temporyFile));
	
		    // Rename [atomic].
		    temporyFile.renameTo(getFile());
	
		    // Success is judged by the target existing afterwards; the finally block removes the
		    // temp file either way.
		    if (!getFile().exists())
		    {
		    	throw new Exception("replaceBy failed.");
		    }
		}
	    finally
	    {
	    	// delete the temporary file.
		    temporyFile.delete();
	    	temporyFile.deleteOnExit();
	    }
	}

	public void backup() throws Exception
	{
		File backupFile = getBackupFile();
	    // Any older backup is dropped first, so only one generation is kept.
	    backupFile.delete();

	    // Backup current file.
	    File file = getFile();
	    file.renameTo(backupFile);
	    
	    if (!backupFile.exists())
	    {
	    	throw new Exception("backup : backup not exist.");
	    }
	}
	
	public void commit()
	{
		File backupFile = getBackupFile();
	    backupFile.delete();
	    backupFile.deleteOnExit();
	}

	public void rollback() throws Exception
	{
		File backupFile = getBackupFile();
	    if (!backupFile.exists())
	    {
	    	throw new Exception("rollback : backup not exist.");
	    }

	    // Revert to backup file.
	    File file = getFile();
	    backupFile.renameTo(file);

	    if (!file.exists())
	    {
	    	throw new Exception("rollback : backup rename failed");
	    }
	}

	public void delete()
	{
		File file = getFile();
	    if (file.exists())
	    {
	    	if (!file.delete())
	    	{
	    		Log.w(TAG, "Delete '" + file.getAbsolutePath() + "' failed. (delete on exit)");
	    		file.deleteOnExit();
	    	}
	    }
	}
}
