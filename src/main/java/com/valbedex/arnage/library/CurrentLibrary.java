/*
 * Wraps the active core library file. load opens it with a DexClassLoader, instantiates
 * com.valbedex.arnage.core.LibManager, reaches it through ICoreManager via ProxyUtil and takes its
 * version from it. A mNewVersion flag, set by replaceBy and cleared by rollback, is handed to the
 * core once in init. load must succeed before init, updateCore or loadClass are used.
 */
package com.valbedex.arnage.library;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.valbedex.arnage.common.ProxyUtil;
import com.valbedex.arnage.common.Util;
import com.valbedex.arnage.common.library.FileLibrary;
import com.valbedex.arnage.common.library.ICoreManager;
import com.valbedex.arnage.common.library.Library;
import com.valbedex.arnage.common.library.Manager;

import dalvik.system.DexClassLoader;

import java.io.File;

public class CurrentLibrary extends FileLibrary
{
	private DexClassLoader mClassLoader;
	private ICoreManager mLibManagerCore;
	private boolean mNewVersion = false;

	public CurrentLibrary(Activity activity, String fileName, String version)
	{
		super(activity, fileName, version);
	}

	@Override
	public String toString()
	{
		return getFile().getAbsolutePath() + "," + getFile().exists();
	}
	
	public DexClassLoader getClassLoader()
	{
		return mClassLoader;
	}
	
	public void updateCore(Bundle parameters, Manager.Listener listener) throws Exception
	{
		if (mLibManagerCore == null)
		{
			throw new Exception("Core library not loaded.");
		}
		mLibManagerCore.updateProxy(parameters, listener);
	}

	@Override
	public void rollback() throws Exception
	{
		super.rollback();
		
		mNewVersion = false;
	}
	
	protected File getOptimizedDexOutputFile()
	{
		return mActivity.getDir("outdex", Context.MODE_PRIVATE);
	}
	
	@Override
	public void replaceBy(Library library) throws Exception
	{
		super.replaceBy(library);

		// Optimized output from the previous file is removed so the next load rebuilds it from the
		// new one.
		Util.deleteTree(getOptimizedDexOutputFile());

		mNewVersion = true;
	}

	public void load() throws Exception
	{
		// The parent is the system loader's parent, so core classes are not resolved through the app's loader.
		DexClassLoader cl = new DexClassLoader(
				getFile().getAbsolutePath(), 
				getOptimizedDexOutputFile().getAbsolutePath(), 
				null, 
				ClassLoader.getSystemClassLoader().getParent());
		Class<?> managerClass = cl.loadClass("com.valbedex.arnage.core.LibManager");
		
		mLibManagerCore = ProxyUtil.newInstance(managerClass.newInstance(), ICoreManager.class);
		// The core's own version replaces the one given at construction.
		mVersion = mLibManagerCore.getVersion();
		
		// The loader is stored last, so a failed load leaves the earlier loader in place.
		mClassLoader = cl;
	}

	public void init(Activity activity, Bundle parameters)
	{
		// The bundle is copied so the caller's bundle does not gain the newVersion key; the flag
		// is then cleared so a later init reports false.
		Bundle config = new Bundle(parameters);
		config.putBoolean("newVersion", mNewVersion);
		mNewVersion = false;
		
		mLibManagerCore.init(activity, config);
	}

	public boolean isNewVersion()
	{
		return mNewVersion;
	}

	public Class<?> loadClass(String name) throws ClassNotFoundException 
	{
		return mClassLoader.loadClass(name);
	}

	public void dispose(Activity activity) throws Exception
	{
		if (mLibManagerCore != null)
		{
			try
			{
				mLibManagerCore.dispose(activity);
			}
			catch (Throwable t)
			{
				// Any Throwable from the core, errors included, surfaces as a checked Exception.
				throw new Exception(t);
			}
		}
		
		mClassLoader = null;
	}
}
