/*
 * Exposes a library packaged as an app asset: its version is a fixed "1.0" whenever a file of the
 * configured name sits at the asset root, otherwise null, and its stream opens that asset.
 */
package com.valbedex.arnage.common.library;

import android.app.Activity;

import java.io.InputStream;

public class AssetLibrary extends Library
{
	private String mFileName;

	public AssetLibrary(Activity activity, String fileName)
	{
		super(activity);
		
		mFileName = fileName;
	}
	
	@Override
	public String getVersion() throws Exception
	{
		String[] files = mActivity.getAssets().list(""); 
		for (String file : files)
		{
			if (file.equals(mFileName))
				return "1.0";
		}
		return null;
	}
	
	@Override
	public InputStream getInputStream() throws Exception
	{
		return mActivity.getAssets().open(mFileName);
	}
}
