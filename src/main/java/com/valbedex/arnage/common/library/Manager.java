/*
 * Builds the library sources used to update the core: a server download, a downloaded file and a
 * bundled asset. It also keeps a device id in the "sticky-arnage" preferences. setActivity must
 * run before anything that touches settings, and setParameters must run before getServerLibrary,
 * because both read fields that only those setters fill.
 */
package com.valbedex.arnage.common.library;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.valbedex.arnage.common.ObservableAction;
import com.valbedex.arnage.common.PersistentSettings;
import com.valbedex.arnage.common.Util;

import java.net.MalformedURLException;
import java.util.Random;

public class Manager
{
	protected static final String VERSION = "version";
	protected static final String CURRENT_VERSION = "current-version";
	protected static final String NEW_VERSION = "new-version";
	protected static final String ERROR_COUNT = "error-count";
	protected static final String LAST_ERROR = "last-error";
	protected static final String LAST_MODIFIED = "last-modified";

	private static final String PREFERENCES_NAME = "sticky-arnage";

	protected Activity mActivity;
	protected PersistentSettings mSettings;
	private String mUniqueId;
	protected Bundle mParameters;

	public Manager()
	{
	}

	public Manager(Activity activity)
	{
		setActivity(activity);
	}

	public String getUniqueId()
	{
		// The id is taken from memory first, then from settings, and is generated only when
		// neither has one, so it stays stable across runs.
		if (mUniqueId == null)
		{
			mUniqueId = mSettings.getString("id", null);
			if (mUniqueId == null)
			{
				mUniqueId = getUniqueId(mActivity);
				mSettings.setString("id", mUniqueId);
			}
		}
		
		return mUniqueId;
	}
	
	private static String getUniqueId(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Without a usable ANDROID_ID, the fallback joins the current millis and a random 0 to
		// 999, for example 1500000000000.42.
		if (id == null || id.equals(""))
			id = System.currentTimeMillis() + "." + new Random().nextInt(1000);
		
		return id;
	}
	
	public ServerLibrary getServerLibrary(Bundle parameters, Bundle headers) throws MalformedURLException
	{
		// mParameters chooses the base URL, while the parameters argument goes through
		// Util.addParameters onto that URL and headers go on the request.
		String url = mParameters.getString("updateUrl");
		if (url == null)
		{
			// Without an explicit updateUrl, the sandbox URL is used only when both debug and beta
			// are set.
			if (mParameters.getBoolean("debug", false) && mParameters.getBoolean("beta", false))
				url = "https://sandbox.updates.example/mobile/core-library.apk";
			else
				url = "https://cdn.updates.example/library/core-library.apk";
		}
		return new ServerLibrary(mActivity, Util.addParameters(url, parameters), headers);
	}
	
	public DownloadedLibrary getDownloadedLibrary()
	{
		return new DownloadedLibrary(mActivity, mSettings, "stickyads-arnage.downloaded.apk", null);
	}

	public AssetLibrary getAssetLibrary()
	{
		return new AssetLibrary(mActivity, "stickyads-arnage.apk");
	}
	
	public Activity getActivity()
	{
		return mActivity;
	}
	
	public void setActivity(Activity activity)
	{		
		mActivity = activity;

		// A null activity leaves the previous settings object in place.
		if (mActivity != null)
		{
			mSettings = new PersistentSettings(mActivity, PREFERENCES_NAME);
		}
	}

	protected void setParameters(Bundle parameters)
	{
		mParameters = parameters;
	}

	public interface Listener extends ObservableAction.Listener
	{
	}

}
