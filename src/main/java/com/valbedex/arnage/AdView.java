/*
 * Wraps an ad view whose real implementation, an IAdViewCore proxy, comes from a factory once
 * LibManager finishes loading asynchronously. Until then, setters store their listeners, ad
 * controls do nothing, and queries and lifecycle hooks return fixed defaults. When loading
 * completes, the proxy is created, the stored listeners are replayed, and the proxy is initialized
 * with mConfig merged with the caller's parameters. A ProgressView fills the frame until the proxy
 * reports ready, and then the proxified core view takes its place. Loading starts only after init
 * is called.
 */
package com.valbedex.arnage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valbedex.arnage.common.IAdView;
import com.valbedex.arnage.common.IAdViewCore;
import com.valbedex.arnage.common.ProgressView;
import com.valbedex.arnage.common.ProxyUtil;
import com.valbedex.arnage.common.Util;
import com.valbedex.arnage.common.library.Manager;

import org.xmlpull.v1.XmlPullParser;

/**
 * Arnage AdView class. Acts as a proxy for the real AduView derived from IAdViewCore.
 */
public class AdView extends FrameLayout implements IAdView {
	/** Logcat tag. */
	private static final String TAG = "Arnage.AdView";

	/** Activity reference. */
	private Activity mActivity;

	/** Library manager reference. */
	private LibManager mLibrary;

	/** Proxy object reference. */
	private IAdViewCore mProxy;

	/** Custom configuration bundle. */
	private Bundle mConfig;

	/** Optional custom parameters bundle. */
	private Bundle mParameters;

	/** Optional error listener reference. */
	private OnErrorListener mErrorListener = null;

	/** Optional ready listener reference. */
	private OnReadyListener mReadyListener = null;

	/** Optional complete listener reference. */
	private OnCompleteListener mCompleteListener = null;

	/** Optional message listener reference. */
	private OnMessageListener mMessageListener = null;

	/** Optional loaded listener reference. */
	private OnLoadedListener mLoadedListener = null;

	/** Progress view reference. */
	private ProgressView mProgressView;

	/** Library initialization status flag. */
	private boolean mInitialized = false;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Application context.
	 */
	public AdView(Context context) {
		super(context);

		initAdView();
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Application context.
	 * @param attrs
	 *            Attribute set.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attribute sets that are XmlPullParser instances are read through the parser overload of
		// Util.getConfig; any other set uses the AttributeSet overload.
		if (attrs instanceof XmlPullParser)
			mConfig = Util.getConfig((XmlPullParser) attrs);
		else
			mConfig = Util.getConfig(attrs);

		// Runs after the config is read, so both constructors end with the progress view as the
		// only child.
		initAdView();
	}

	/**
	 * Init AdView view method.
	 */
	protected void initAdView() {
		// Add progress bar, centered.
		mProgressView = new ProgressView(getContext());
		addView(mProgressView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		// Stored even without a proxy; onComplete replays it through this same setter.
		mErrorListener = listener;
		if (mProxy != null)
			mProxy.setOnErrorListenerProxy(mErrorListener);
	}

	@Override
	public void setOnLoadedListener(OnLoadedListener listener) {
		mLoadedListener = listener;
		if (mProxy != null)
			mProxy.setOnLoadedListenerProxy(mLoadedListener);
	}

	@Override
	public void setOnReadyListener(OnReadyListener listener) {
		mReadyListener = listener;

		if (mProxy != null) {
			final AdView adView = this;

			// The proxy receives a wrapper so the progress view is swapped for the core view
			// before the caller's listener runs.
			mProxy.setOnReadyListenerProxy(new OnReadyListener() {
				@Override
				public void onReady() {
					// Make the ad view occupy all space.
					View coreView = (View) ProxyUtil.getProxified(mProxy);
					// Full-size frame params make the core view take the whole area the progress
					// view occupied.
					coreView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

					// Replace progress bar with ad view.
					adView.removeAllViews();
					// removeAllViews drops the progress view, which is the frame's only child
					// before the swap.
					adView.addView(coreView);

					// The field is read when the event fires, so the most recently set ready
					// listener is the one that gets notified.
					if (mReadyListener != null)
						mReadyListener.onReady();
				}
			});
		}
	}

	@Override
	public void setOnCompleteListener(OnCompleteListener listener) {
		mCompleteListener = listener;

		if (mProxy != null)
			mProxy.setOnCompleteListenerProxy(mCompleteListener);
	}

	@Override
	public void setOnMessageListener(OnMessageListener listener) {
		mMessageListener = listener;
		if (mProxy != null)
			mProxy.setOnMessageListenerProxy(mMessageListener);
	}

	/** Fatal error handler. */
	private void onFatalError(int code, String message) {
		// Both failure paths in init call this with code -1 and the exception's toString() as the
		// message; nothing is reported without a listener.
		if (mErrorListener != null)
			mErrorListener.onError(code, message);
	}

	/** Shortcut init method. */
	public void init(Activity activity) {
		init(activity, null);
	}

	@Override
	public void init(Activity activity, Bundle parameters) {
		// Once a proxy exists, init only reinitializes it; the library is not loaded again. As on
		// the first load, parameters override mConfig values with the same key.
		if (mProxy != null) {
			// Remember activity and parameters.
			mActivity = activity;
			mParameters = parameters;

			// Use combined bundle.
			Bundle config = new Bundle();
			if (mConfig != null)
				config.putAll(mConfig);
			if (mParameters != null)
				config.putAll(mParameters);

			// Init proxy.
			mProxy.init(mActivity, config);
		} else {
			// Remember activity and parameters.
			mActivity = activity;
			mParameters = parameters;

			// Load library only once.
			if (!mInitialized) {
				// Set before the asynchronous load, so repeated init calls made during loading
				// start no second load.
				mInitialized = true;

				// Init Arnage library with specified parameters.
				mLibrary = LibManager.getInstance();
				mLibrary.init(mActivity, parameters, new Manager.Listener() {
					@Override
					public void onComplete() {
						try {
							// Create ad view.
							mProxy = mLibrary.getFactory().createView(mActivity);
							// A missing view is turned into an exception, so it shares the
							// reset-and-report path in the catch block.
							if (mProxy == null)
								throw new Exception("Ad view not available.");

							// Replays listeners stored while mProxy was null; the setters now
							// forward them because the proxy is set.
							setOnErrorListener(mErrorListener);
							setOnReadyListener(mReadyListener);
							setOnCompleteListener(mCompleteListener);
							setOnMessageListener(mMessageListener);
							setOnLoadedListener(mLoadedListener);

							// Use combined bundle.
							Bundle config = new Bundle();
							// Parameters are copied after mConfig, so a key in both takes the
							// parameters value.
							if (mConfig != null)
								config.putAll(mConfig);
							if (mParameters != null)
								config.putAll(mParameters);

							// Init proxy.
							mProxy.init(mActivity, config);

						} catch (Exception e) {
							// Resetting both fields allows a later init call to retry the whole
							// load.
							mLibrary = null;
							mInitialized = false;

							Log.e(TAG, "Core initialization failed.", e);

							onFatalError(-1, e.toString());
						}
					}

					@Override
					public void onError(Throwable e) {
						// mLibrary stays set here, so onDestroy and onBackPressed can still
						// dispose it.
						mInitialized = false;

						Log.e(TAG, "Core loading failed.", e);
						onFatalError(-1, e.toString());
					}
				});
			}
		}
	}

	@Override
	public void startAd() {
		// Ad controls are silent no-ops until the proxy exists.
		if (mProxy != null)
			mProxy.startAd();
	}

	@Override
	public void stopAd() {
		if (mProxy != null)
			mProxy.stopAd();
	}

	@Override
	public void pauseAd() {
		if (mProxy != null)
			mProxy.pauseAd();
	}

	@Override
	public void resumeAd() {
		if (mProxy != null)
			mProxy.resumeAd();
	}

	@Override
	public void skipAd() {
		if (mProxy != null)
			mProxy.skipAd();
	}

	@Override
	public void expandAd() {
		if (mProxy != null)
			mProxy.expandAd();
	}

	@Override
	public void collapseAd() {
		if (mProxy != null)
			mProxy.collapseAd();
	}

	@Override
	public boolean adLinear() {
		// With no proxy, the ad counts as linear but not expanded.
		return mProxy != null ? mProxy.adLinear() : true;
	}

	@Override
	public boolean adExpanded() {
		return mProxy != null ? mProxy.adExpanded() : false;
	}

	@Override
	public boolean onPause() {
		// Lifecycle hooks default to true while no proxy exists.
		return mProxy != null ? mProxy.onPause() : true;
	}

	@Override
	public boolean onResume() {
		return mProxy != null ? mProxy.onResume() : true;
	}

	@Override
	public boolean onNewIntent(Intent intent) {
		return mProxy != null ? mProxy.onNewIntent(intent) : true;
	}

	@Override
	public boolean onDestroy() {
		// A load that never produced a proxy is disposed here and its reference is cleared so it
		// is disposed only once.
		boolean result = true;
		if (mProxy != null)
			result = mProxy.onDestroy();
		else if (mLibrary != null) {
			mLibrary.dispose(mActivity);
			mLibrary = null;
		}

		return result;
	}

	@Override
	public boolean onBackPressed() {
		// This returns true in every case without a proxy, including right after a pending library
		// is disposed.
		boolean result = true;
		if (mProxy != null)
			result = mProxy.onBackPressed();
		else if (mLibrary != null) {
			mLibrary.dispose(mActivity);
			mLibrary = null;
		}

		return result;
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		return mProxy != null ? mProxy.onActivityResult_2(requestCode, resultCode, data) : true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu hooks also default to true until the proxy exists.
		return mProxy != null ? mProxy.onCreateOptionsMenu(menu) : true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return mProxy != null ? mProxy.onPrepareOptionsMenu(menu) : true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mProxy != null ? mProxy.onOptionsItemSelected(item) : true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mProxy != null ? mProxy.onKeyUp(keyCode, event) : true;
	}
}
