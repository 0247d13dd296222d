/*
 * Loads a separately packaged library on a background daemon thread, keeps it up to date, and
 * hands out a factory proxy built from it, all through one shared instance. init stores the
 * activity and parameters once. If a library is already loaded, init reinitialises it. If a load
 * is already pending, init queues the caller's listener on it; otherwise it creates the pending
 * listener and starts a load. The loader upgrades an installed copy from a downloaded file when
 * one exists. On first run it tries assets, then a downloaded file, then the server. A failed
 * normal load is retried in recovery mode. Persistent settings carry the version, last error,
 * error count and last-modified value between runs.
 */
package com.valbedex.arnage;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.valbedex.arnage.common.Action;
import com.valbedex.arnage.common.IAdFactory;
import com.valbedex.arnage.common.ProxyUtil;
import com.valbedex.arnage.common.library.AssetLibrary;
import com.valbedex.arnage.common.library.DownloadedLibrary;
import com.valbedex.arnage.common.library.FileLibrary;
import com.valbedex.arnage.common.library.Manager;
import com.valbedex.arnage.common.library.ServerLibrary;
import com.valbedex.arnage.library.CurrentLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * LibManager
 * 
 * Arnage Library Manager intended to load, update and give access to the Arnage main class.
 * <p>
 * It's a singleton class, so access, to its unique instance, is done by calling the <code>getInstance()</code> method.<br>
 * To load the library, application must call the <code>init(Activity activity)</code> method. Application can have an optional
 * callback to handle when the library is successfully loaded.<br>
 * Once the library is loaded, the manager gives access to the factory by calling <code>getFactory()</code> method.
 * </p>
 * <p>In some case (ad playing, activity in background etc...) you could call the <code>dispose(Activity activity)</code> method
 * to force the library to release allocated resources.
 */
public class LibManager extends Manager {
	private static final String TAG = "Arnage.LibClient";
	public static final String BUILD_DATE = "17/09/2013 09:41:05.347";
	public static final String VERSION = "1.2.8";
	
	/**
	 * Created lazily by getInstance and never reset in this class.
	 */
	static protected LibManager sInstance = null;
	
	/**
	 * Proxy created on the first successful getFactory call and returned as-is on every later
	 * call.
	 */
	protected IAdFactory mFactory;
	/**
	 * Stays null until a load completes; init, dispose and loadClass all branch on it.
	 */
	protected CurrentLibrary mCurrentLibrary;
	/**
	 * Non-null only while a load is pending, so further init calls queue onto it instead of
	 * starting a second load; it clears itself after reporting.
	 */
	protected MyLibraryListener mLibraryListener;
	protected LoadLibrary mLoadLibraryRunnable;
	protected boolean mRecovery = false;
	protected boolean mDisposed = false;
	
	/**
	 * Builds the values sent with server requests; each is null when its setting was never
	 * written, so on a first run all three are null.
	 */
	protected Bundle getServerParameters() {
		Bundle params = new Bundle();
		params.putString("last-error", mSettings.getString("last-error", null));
		params.putString("current-version", mSettings.getString(Manager.VERSION, null));
		// Written only after a successful server load or an installed download, so later requests
		// carry the value from the last install.
		params.putString("last-modified",mSettings.getString("last-modified", null));
		return params;
	}
	
	/**
	 * Asks the loaded library to check for a newer core; the outcome is only logged. The outer
	 * catch stops a synchronous throw from escaping into the onReady handling that calls this.
	 */
	protected void updateLibrary(final CurrentLibrary currentLibrary) {
		try {
			Log.d(TAG, "Try to update library");
			currentLibrary.updateCore(getServerParameters(), new Manager.Listener() {

				@Override
				public void onError(Throwable e) {
					e.printStackTrace();
					Log.e(TAG, "Update failed.", e);
				}

				@Override
				public void onComplete() {
					Log.d(TAG, "Update success.");
				}
			
			});
		} catch (Throwable e) {
			Log.e(TAG, "Update failed due to an unexpected error.", e);
		}
	}
	
	/**
	 * In recovery mode the given listener is used directly, so a failure is reported to it.
	 * Otherwise a wrapper is used: on error it restarts loading in recovery mode with the same
	 * listener, unless mDisposed is set. This gives a failing normal load one recovery attempt.
	 * The normal attempt ignores forceUpdate; only the recovery attempt honours it.
	 */
	protected void loadLibrary(LibraryListener listener, boolean recovery) {
		boolean forceUpdate = mParameters.getBoolean("forceUpdate", false);
		// The default of 15 * 1000 gives 15000 ms, passed as the Action timeout for both attempts.
		int loadingTimeout = mParameters.getInt("loadingTimeout",15 * 1000);
		
		if(recovery) {
			Log.d(TAG, "recovery mode enabled");
			mLoadLibraryRunnable = new LoadLibrary(listener, true, forceUpdate, loadingTimeout); 
		} else {
			mLoadLibraryRunnable = new LoadLibrary( new LibraryListener() {

				@Override
				public void onReady(CurrentLibrary currentLibrary) {
					listener.onReady(currentLibrary);
				}

				@Override
				public void onError(Throwable e) {
					Log.e(TAG, "An error occurred while loading 'sticky-arnage' library. (" + e.toString() + ")");
					if(mDisposed) {
						listener.onError(e);
					} else {
						loadLibrary(listener, true);	
					}
				}
			}, false, false, loadingTimeout);
		}
		
		Thread t = new Thread(mLoadLibraryRunnable);
		t.setName("sticky-arnage");
		// The daemon flag means a pending load never keeps the process from exiting.
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * The count is stored as a string: a missing value reads as "0" and is written back as "1",
	 * then "2" on the next error.
	 */
	protected void setError(String error) {
		mSettings.setString("last-error", error);
		Integer count = Integer.valueOf(mSettings.getString("error-count", "0"));
		mSettings.setString("error-count", String.valueOf(count + 1));
	}
	
	/**
	 * Only the last error is removed; the error count is never reset.
	 */
	protected void clearError() {
		mSettings.delete("last-error");
	}
	
	/**
	 * Initialize the Arnage library. Required to allow arnage factory to provide Arnage instances.
	 * @param activity the current application activity where arnage shall be displayed.
	 */
	public void init(Activity activity) {
		init(activity, null, null);
	}
	
	/**
	 * Initialize the Arnage library. Required to allow arnage factory to provide Arnage instances.
	 * @param activity the current application activity where arnage shall be displayed.
	 * @param params some parameters used by library loading and embedded client code.
	 * <ul>
	 * <li>
	 * 'forceUpdate' : flag used in recovery mode to skip the asset and downloaded versions and load the library from the server. By default false.
	 * </li>
	 * <li>
	 * 'update' : flag to indicate if the library must check the server for updates; it is possible to disable this to save battery and bandwidth. By default true.
	 * </li>
	 * <li>
	 * 'loadingTimeout' : timeout in milliseconds to load the library. by default 15000 ms (15s).
	 * </li>
	 * <li>
	 * 'recovery' : flag to load the library directly in recovery mode (installed and downloaded libraries are removed and loaded again). By default false.
	 * </li>
	 * </ul>
	 */
	public void init(final Activity activity, Bundle params) {
		init(activity, params, null);
	}
	/**
	 * Activity and params are stored only by the first call that supplies an activity, so a later
	 * call's params never change loading. Once a library is loaded, though, that call's activity
	 * and params are passed to it.
	 */
	public void init(final Activity activity, Bundle params, final Manager.Listener listener) {
		Log.d(TAG, "version:" + VERSION + ",build date:" + BUILD_DATE);
		// A null bundle becomes empty, so every lookup falls back to its default.
		if(params == null) params = new Bundle();
		if(mActivity == null && activity != null) {
			setActivity(activity);
			setParameters(params);	
		}
		if(mCurrentLibrary == null) {
			if(mLibraryListener != null) {
				if(listener != null) mLibraryListener.addListener(listener);
			} else {
				// The pending listener sets up the library before notifying anyone. It inits the
				// library with the stored activity and parameters. It starts a server update check
				// only when 'update' is on (default true) and isNewVersion is false. Then it
				// records the version and publishes mCurrentLibrary.
				mLibraryListener = new MyLibraryListener() {
					public void onReady(CurrentLibrary currentLibrary) {
						mLoadLibraryRunnable = null;
						boolean newVersion = currentLibrary.isNewVersion();
						currentLibrary.init(mActivity,mParameters);
						if(mParameters.getBoolean("update", true) && !newVersion) {
							updateLibrary(currentLibrary);
						}
						String version = currentLibrary.getVersion();
						Log.i(TAG, "Sticky arnage version : " + version);
						// LoadLibrary.execute reads this back as the mandatory version for the
						// next CurrentLibrary.
						mSettings.setString("version", version);
						// Set before the queued listeners run, so one that calls getFactory from
						// onComplete can already load classes.
						mCurrentLibrary = currentLibrary;
						
						super.onReady(currentLibrary);
						mLibraryListener = null;
					};
					
					public void onError(Throwable e) {
						mLoadLibraryRunnable = null;
						super.onError(e);
						// After a failure mCurrentLibrary stays null, so the next init call starts
						// a fresh load.
						mLibraryListener = null;
					};
				};
				if(listener != null) mLibraryListener.addListener(listener);
				loadLibrary(mLibraryListener, mParameters.getBoolean("recovery", false));	
			}
		} else {
			// Already loaded: the library is reinitialised with this call's arguments and the
			// listener completes synchronously on the calling thread.
			mCurrentLibrary.init(activity, params);
			if(listener != null) listener.onComplete();
		}
	}
	
	/**
	 * Dispose the library
	 */
	public void dispose(Activity activity) {
		// Does nothing before a load completes. Errors are logged and swallowed. mCurrentLibrary
		// and mFactory are kept, so a later init reuses the same library.
		if(mCurrentLibrary != null) {
			try {
				mCurrentLibrary.dispose(activity);
			} catch(Exception e) {Log.w(TAG,e);}
		}
	}
	
	/**
	 * Return the factory associated with this library.
	 * Throw an exception if library not yet loaded.
	 * @return the factory object.
	 * @throws Exception if any occur.
	 */
	public IAdFactory getFactory() throws Exception {
		// On first use, the class is instantiated through its no-argument constructor and wrapped
		// by ProxyUtil as IAdFactory. A success clears last-error. Any failure, including a call
		// before loading, is recorded through setError and rethrown.
		try {
			if(mFactory == null) {
				Class<?> clazz = loadClass("com.valbedex.arnage.core.AdFactory");
				mFactory = ProxyUtil.newInstance(clazz.newInstance(), IAdFactory.class);
			}
			clearError();
			return mFactory;
		} catch(Exception e) {
			setError(e.toString());
			throw e;
		}
	}
	
	/**
	 * Load a class from the arnage library.
	 * Throw an exception if library not yet loaded.
	 * @param className the class name.
	 * @return the class needed.
	 * @throw an exception if any errors occurs (e.g. : class not found, library not initialized ...)
	 */
	protected Class<?> loadClass(String className) throws Exception {
		// Precondition: a load must have completed, otherwise every class lookup fails with this
		// exception.
		if(mCurrentLibrary == null) throw new Exception("CoreLib not initialized.");
		return mCurrentLibrary.loadClass(className);
	}
	
	/**
	 * @returns the instance of the LibManager and create it if needed.
	 */
	public static LibManager getInstance() {
		if(sInstance == null) {
			sInstance = new LibManager();
		}
		return sInstance;
	}
	
	/**
	 * Fans a single load result out to every queued Manager.Listener: an error maps to onError and
	 * success to onComplete. The list is swapped out to null before iterating.
	 */
	private class MyLibraryListener implements LibraryListener {
		protected List<Manager.Listener> mListeners = new ArrayList<Manager.Listener>();
		
		public void addListener(Manager.Listener listener) {
			mListeners.add(listener);
		}
		
		@Override
		public void onError(Throwable e) {
			List<Manager.Listener> list = mListeners;
			mListeners  = null;
			for(Manager.Listener l : list) {
				l.onError(e);
			}
		}

		@Override
		public void onReady(CurrentLibrary currentLibrary) {
			List<Manager.Listener> list = mListeners;
			mListeners  = null;
			for(Manager.Listener l : list) {
				l.onComplete();
			}
		}
	}

	
	// Private interface
	private interface LibraryListener {
		void onReady(CurrentLibrary currentLibrary);
		void onError(Throwable e);
	}
	
	// Private class
	private class LoadLibrary extends Action {
		private LibraryListener mListener;
		private CurrentLibrary mLibrary;
		/**
		 * Shadows the outer mRecovery; this copy decides whether loadLibrary wipes the installed
		 * and downloaded copies.
		 */
		private boolean mRecovery;
		private boolean mForceUpdate;
		
		private LoadLibrary(LibraryListener listener, boolean runInRecoveryMode, boolean forceUpdate, int timeout) {
			super(timeout);
			mListener = listener;
			mRecovery = runInRecoveryMode;
			mForceUpdate = forceUpdate;
		}
		
		@Override
		protected void onComplete() {
			mListener.onReady(mLibrary);
		}

		@Override
		protected void onError(Throwable e) {
			mListener.onError(e);
		}
		
		/**
		 * A null version means no bundled jar. A load failure is logged and false returned, so
		 * loadFirstTime moves on to the next source.
		 */
		protected boolean loadAssetLibrary(CurrentLibrary currentLibrary) throws Exception {
			Log.d(TAG, "Loading library from assets.");
			AssetLibrary assetLibrary = getAssetLibrary();
			if(assetLibrary.getVersion() != null) {
				currentLibrary.replaceBy(assetLibrary);
				try {
					currentLibrary.load();
					return true;
				} catch(Throwable e) {
					Log.e(TAG, "Asset library loading failed. ('" + e.toString() + "')", e);
				}
			} else {
				Log.e(TAG, "'stickyads-arnage.jar' missing in '/assets' directory.");
			}
			return false;
		}
		
		protected boolean loadDownloadedLibrary(CurrentLibrary currentLibrary) throws Exception {
			Log.d(TAG, "Loading library from downloaded file.");
			FileLibrary downloadedLibrary = getDownloadedLibrary();
			if(downloadedLibrary.getVersion() != null) {
				currentLibrary.replaceBy(downloadedLibrary);
				try {
					currentLibrary.load();
					return true;
				} catch(Throwable e) {
					// A downloaded file that fails to load is deleted so it is not tried again on
					// the next start.
					downloadedLibrary.delete();
					Log.e(TAG, "Downloaded library loading failed. ('" + e.toString() + "')", e);
				}
			}
			return false;
		}
		
		/**
		 * Adds rescue=true to the usual parameters. Unlike the other sources, a load failure here
		 * is not caught, so it fails the whole attempt.
		 */
		protected boolean loadServerLibrary(CurrentLibrary currentLibrary) throws Exception {
			Bundle params = getServerParameters();
			params.putString("rescue", "true");
			ServerLibrary serverLibrary = getServerLibrary(params, null);
			Log.d(TAG,"Loading library from server : " + serverLibrary.toString());
			if(serverLibrary.getVersion() != null) {
				currentLibrary.replaceBy(serverLibrary);
				currentLibrary.load();
				mSettings.setString("last-modified", serverLibrary.getLastModified());
				return true;
			} else {
				Log.e(TAG, "Server library not found. (" + serverLibrary.getResponseCode() + ")");
			}
			return false;
		}
		
		/**
		 * Installs a pending download over the installed library as a transaction: backup,
		 * replace, load, commit. If the backup fails, nothing changes and false makes the caller
		 * load the installed copy. If an install step fails, the error is recorded, the backup is
		 * rolled back and the download deleted; false again leads the caller to load the restored
		 * copy.
		 */
		protected boolean updateLibrary(CurrentLibrary currentLibrary) throws Exception {
			DownloadedLibrary downloaded = getDownloadedLibrary();
			if(downloaded.getVersion() != null) {
				Log.d(TAG, "Try to install downloaded file.");
				try {
					Log.d(TAG, "Backuping previous version");
					currentLibrary.backup();
				} catch(Throwable e) {
					// Cannot update the library because the backup stage failed.
					Log.e(TAG, "backup failed.", e);
					return false;
				}
				try {
					Log.d(TAG, "Copy new version.");
					currentLibrary.replaceBy(downloaded);
					currentLibrary.load();
					currentLibrary.commit();
					Log.d(TAG, "New version installed : " + currentLibrary.getVersion());
					
					try {
						// Cleanup failures are only logged, because the new version is already
						// committed.
						mSettings.setString("last-modified", downloaded.getLastModified());
						downloaded.delete();
					} catch(Throwable e) {
						//  Cannot be clean up.
						Log.w(TAG, "Downloaded library removing failed.", e);
					}
					return true;
				} catch(Throwable e) {
					setError(e.toString());
					Log.e(TAG, "Installation failed.", e);
					// Installation failed !
					// we have to rollback the installation.
					Log.d(TAG, "try to rollback.");
					// A throw from rollback escapes to the catch in loadLibrary, which still calls
					// load on the current library.
					currentLibrary.rollback();
					try {
						Log.d(TAG, "Remove downloaded library.");
						downloaded.delete();
					} catch(Throwable e1) {
						Log.e(TAG, "downloaded library remove failed.", e1);
					}
					Log.d(TAG, "rollback ok.");
				}
			}
			return false;
		}
		
		/**
		 * With forceUpdate the bundled and downloaded copies are skipped and only the server is
		 * tried. Exceptions from the first two sources are logged so the chain continues.
		 */
		protected boolean loadFirstTime(CurrentLibrary currentLibrary) throws Exception {
			// In this case, the library isn't yet installed.
			// Unless an update is forced, try the assets first, then a previously downloaded file,
			// and finally load (download) the library from the server.
			 
			if(! mForceUpdate) {
				try {
					if(loadAssetLibrary(currentLibrary)) return true;
				} catch(Throwable e) {
					Log.e(TAG, "Library installation from asset failed.", e);
				}
				try {
					if(loadDownloadedLibrary(currentLibrary)) return true;
				} catch(Throwable e) {
					Log.e(TAG, "Updated version installation failed.", e);
				}
			}
			return loadServerLibrary(currentLibrary);
		}
		
		protected boolean loadLibrary(CurrentLibrary currentLibrary) throws Exception {
			// No installed version means a first run.
			if(currentLibrary.getVersion() == null) {
				Log.d(TAG, "Loading : first time.");
				return loadFirstTime(currentLibrary);
			} else {
				if(mRecovery) {
					Log.d(TAG, "Loading : recovery mode.");
					FileLibrary downloadedLibrary = getDownloadedLibrary();
					// Recovery deletes both the installed and downloaded copies, then reruns the
					// first-run chain from scratch.
					currentLibrary.delete();
					downloadedLibrary.delete();
					return loadFirstTime(currentLibrary);
				} else {
					// here, the library has been installed before, so we can try to install the downloaded version.
					
					try {
						if(updateLibrary(currentLibrary)) {
							Log.d(TAG, "Loading : update ok.");
							return true;
						}
					} catch(Throwable e) {
						Log.w(TAG,"Update failed.", e);
						// Cannot be updated right now.
					}
					// Fallback when there is no download or installing it failed; a throw here
					// fails the action.
					currentLibrary.load();
				}
				// Reached only when load did not throw, so the installed copy counts as loaded.
				return true;
			}

		}
		
		@Override
		public void execute() throws Exception {
			// Null on a first run, before any load has stored a version.
			String mandatoryVersion = mSettings.getString("version", null);
			// The activity is set by init, so running the loader before init always fails here.
			if(mActivity != null) {
				mLibrary = new CurrentLibrary(mActivity, "stickyads-arnage.jar", mandatoryVersion);
				if(!loadLibrary(mLibrary)) {
					throw new Exception("Library loading failed.");
				}
			} else {
				throw new Exception("Library not initialized.");
			}
		}

	}
}
