/*
 * Wraps a video player whose real implementation, an IAdVideoCore proxy, is created only after
 * LibManager finishes loading asynchronously. Until that happens, every setter only stores its
 * value, controls do nothing, and queries return fixed defaults. Once loading completes,
 * onComplete creates the proxy, replays the stored listeners, sources and controller, and then
 * initializes the proxy. The frame shows a ProgressView until the proxy reports ready; at that
 * point the proxified core view replaces it. init(Activity, Bundle) must be called for any of this
 * to start.
 */
package com.valbedex.arnage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.valbedex.arnage.common.IAdVideo;
import com.valbedex.arnage.common.IAdVideoCore;
import com.valbedex.arnage.common.ProgressView;
import com.valbedex.arnage.common.ProxyUtil;
import com.valbedex.arnage.common.Util;
import com.valbedex.arnage.common.library.Manager;

import org.xmlpull.v1.XmlPullParser;

/**
 * Arnage AdVideo class. Acts as a proxy for the real AduVideo derived from IAdVideoCore.
 */
public class AdVideo extends FrameLayout implements IAdVideo {
	/** Logcat tag. */
	private static final String TAG = "Arnage.AdVideo";

	/** Activity reference. */
	private Activity mActivity;

	/** Library manager reference. */
	private LibManager mLibrary;

	/** Proxy object reference. */
	private IAdVideoCore mProxy;

	/** Video view reference. */
	private VideoView mVideoView;

	/** Optional media controller reference. */
	private MediaController mMediaController;

	/** Optional video path reference. */
	private String mPath;

	/** Optional video Uri reference. */
	private Uri mUri;

	/** Custom configuration bundle. */
	private Bundle mConfig;

	/** Optional custom parameters bundle. */
	private Bundle mParameters;

	/** Optional error listener reference. */
	private MediaPlayer.OnErrorListener mErrorListener = null;

	/** Optional ready listener reference. */
	private OnReadyListener mReadyListener = null;

	/** Optional prepared listener reference. */
	private MediaPlayer.OnPreparedListener mPreparedListener = null;

	/** Optional completion listener reference. */
	private MediaPlayer.OnCompletionListener mCompletionListener = null;

	/** Optional message listener reference. */
	private OnMessageListener mMessageListener = null;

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
	public AdVideo(Context context) {
		super(context);

		// The progress view fills the frame until the ready wrapper installed by
		// setOnReadyListener removes it.
		initAdVideoView();
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Application context.
	 * @param attrs
	 *            Attribute set.
	 */
	public AdVideo(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attribute sets that are XmlPullParser instances are read through the parser overload of
		// Util.getConfig; any other set goes through the AttributeSet overload. This constructor
		// adds no progress view.
		if (attrs instanceof XmlPullParser)
			mConfig = Util.getConfig((XmlPullParser) attrs);
		else
			mConfig = Util.getConfig(attrs);
	}

	/**
	 * Constructor. Use for external video view.
	 * 
	 * @param context
	 *            Application context.
	 * @param videoView
	 *            Video view reference.
	 */
	public AdVideo(Context context, VideoView videoView) {
		super(context);
		// Kept so that onComplete can hand it to the factory's createVideo; the other two
		// constructors leave it null.
		mVideoView = videoView;

		initAdVideoView();
	}

	/**
	 * Init AdVideo view method.
	 */
	protected void initAdVideoView() {
		// Add progress bar, centered.
		mProgressView = new ProgressView(getContext());
		// Added as this frame's only child, so removeAllViews in the ready wrapper removes exactly
		// this view.
		addView(mProgressView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setOnReadyListener(OnReadyListener listener) {
		// Stored even when there is no proxy yet, so onComplete can replay it through this same
		// method.
		mReadyListener = listener;

		if (mProxy != null) {
			final AdVideo video = this;

			// The proxy gets a wrapper, not the caller's listener, so the layout swap always
			// happens before the caller is notified.
			mProxy.setOnReadyListenerProxy(new OnReadyListener() {
				@Override
				public void onReady() {
					// Make the ad view occupy all space.
					View coreView = (View) ProxyUtil.getProxified(mProxy);
					// The core view is given full-size frame params before it is added, so it
					// covers the area the progress view used.
					coreView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

					// Replace progress bar with ad view.
					video.removeAllViews();
					// Clears the progress view first; if onReady fired twice, the second addView
					// would receive an already removed view.
					video.addView(coreView);

					// Reads the field when the event fires, so a listener set after the wrapper
					// was installed is the one that gets notified.
					if (mReadyListener != null)
						mReadyListener.onReady();
				}
			});
		}
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		// The same store-then-forward pattern as the other setters: a null proxy means the value
		// waits for onComplete.
		mErrorListener = listener;
		if (mProxy != null)
			mProxy.setOnErrorListenerProxy(mErrorListener);
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mPreparedListener = listener;
		if (mProxy != null)
			mProxy.setOnPreparedListenerProxy(mPreparedListener);
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mCompletionListener = listener;
		if (mProxy != null)
			mProxy.setOnCompletionListenerProxy(mCompletionListener);
	}

	@Override
	public void setOnMessageListener(OnMessageListener listener) {
		mMessageListener = listener;
		if (mProxy != null)
			mProxy.setOnMessageListenerProxy(mMessageListener);
	}

	/** Fatal error handler. */
	private void onFatalError(Throwable e) {
		e.printStackTrace();

		// Reports the failure through the standard MediaPlayer callback with a null player, what =
		// -1 and extra = 0, so listeners must not dereference mp here.
		if (mErrorListener != null)
			mErrorListener.onError(null, -1, 0);
	}

	/** Shortcut init method. */
	public void init(Activity activity) {
		// Passes null parameters, so only the attribute config reaches the proxy.
		init(activity, null);
	}

	@Override
	public void init(Activity activity, Bundle parameters) {
		// With a proxy already built, the library is not reloaded; the proxy is simply initialized
		// again with a new combined bundle.
		if (mProxy != null) {
			// Remember activity and parameters.
			mActivity = activity;
			mParameters = parameters;

			// Use combined bundle.
			Bundle config = new Bundle();
			// A fresh bundle is filled, so neither mParameters nor mConfig is modified by the
			// merge.
			if (mParameters != null)
				config.putAll(mParameters);
			if (mConfig != null)
				config.putAll(mConfig);

			// Init proxy.
			mProxy.init(mActivity, config);
		} else {
			// Remember activity and parameters.
			mActivity = activity;
			mParameters = parameters;

			// Load library only once.
			if (!mInitialized) {
				// Set before the asynchronous load starts, so a second init made while loading is
				// still running only updates mActivity and mParameters.
				mInitialized = true;

				// Init Arnage library with specified parameters.
				mLibrary = LibManager.getInstance();
				mLibrary.init(mActivity, parameters, new Manager.Listener() {
					@Override
					public void onComplete() {
						try {
							// Create video view.
							mProxy = mLibrary.getFactory().createVideo(mActivity, mVideoView);
							// A null proxy goes down the same catch path as any other exception,
							// which resets the state so init can be retried.
							if (mProxy == null)
								throw new Exception("Video Ad component not available.");

							// Replays the listeners through the public setters; before this point
							// those setters only stored the values because mProxy was null.
							setOnErrorListener(mErrorListener);
							setOnPreparedListener(mPreparedListener);
							setOnCompletionListener(mCompletionListener);
							setOnMessageListener(mMessageListener);
							setOnReadyListener(mReadyListener);

							// If both a path and a URI were stored, both are forwarded, and the
							// URI is forwarded last.
							if (mPath != null)
								setVideoPath(mPath);

							if (mUri != null)
								setVideoURI(mUri);

							if (mMediaController != null)
								setMediaController(mMediaController);

							// Use combined bundle.
							Bundle config = new Bundle();
							// mConfig goes in first and mParameters second, so parameters win on
							// equal keys: config {a=1} plus parameters {a=2} gives a=2.
							if (mConfig != null)
								config.putAll(mConfig);
							if (mParameters != null)
								config.putAll(mParameters);

							// Init proxy.
							mProxy.init(mActivity, config);

						} catch (Exception e) {
							// Clearing both fields lets a later init call start a fresh library
							// load.
							mLibrary = null;
							mInitialized = false;

							Log.e(TAG, "Core initialization failed.", e);

							onFatalError(e);
						}
					}

					@Override
					public void onError(Throwable e) {
						// mLibrary is kept here, so a later onDestroy or onBackPressed still
						// disposes it.
						mInitialized = false;

						Log.e(TAG, "Core loading failed.", e);
						onFatalError(e);
					}
				});
			}
		}
	}

	@Override
	public boolean canPause() {
		// Before the proxy exists, capability and state queries report false, and the numeric
		// getters below report 0.
		return mProxy != null ? mProxy.canPause() : false;
	}

	@Override
	public boolean canSeekBackward() {
		return mProxy != null ? mProxy.canSeekBackward() : false;
	}

	@Override
	public boolean canSeekForward() {
		return mProxy != null ? mProxy.canSeekForward() : false;
	}

	@Override
	public int getBufferPercentage() {
		return mProxy != null ? mProxy.getBufferPercentage() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return mProxy != null ? mProxy.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		return mProxy != null ? mProxy.getDuration() : 0;
	}

	@Override
	public int getAudioSessionId() {
		return mProxy != null ? mProxy.getAudioSessionId() : 0;
	}

	@Override
	public boolean isPlaying() {
		return mProxy != null ? mProxy.isPlaying() : false;
	}

	@Override
	public void pause() {
		if (mProxy != null)
			mProxy.pause();
	}

	@Override
	public void seekTo(int msec) {
		if (mProxy != null)
			mProxy.seekTo(msec);
	}

	@Override
	public void start() {
		if (mProxy != null)
			mProxy.start();
	}

	@Override
	public boolean onPause() {
		// Lifecycle hooks report true while no proxy exists.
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
		// Without a proxy, but with a library load started, the library is disposed and forgotten
		// so it is not disposed twice.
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
		boolean result;
		// Returns false only on the path where a pending library was just disposed; with no proxy
		// and no library it returns true.
		if (mProxy != null)
			result = mProxy.onBackPressed();
		else if (mLibrary != null) {
			mLibrary.dispose(mActivity);
			mLibrary = null;

			result = false;
		} else
			result = true;

		return result;
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		return mProxy != null ? mProxy.onActivityResult_2(requestCode, resultCode, data) : true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mProxy != null ? mProxy.onCreateOptionsMenu(menu) : false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return mProxy != null ? mProxy.onPrepareOptionsMenu(menu) : false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mProxy != null ? mProxy.onOptionsItemSelected(item) : false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mProxy != null ? mProxy.onKeyUp(keyCode, event) : true;
	}

	@Override
	public void setMediaController(MediaController controller) {
		// Stored so that onComplete can apply it to a proxy created later.
		mMediaController = controller;
		if (mProxy != null)
			mProxy.setMediaController(controller);
	}

	@Override
	public void setVideoURI(Uri uri) {
		// Stored for replay in onComplete; calling this again replaces the earlier URI.
		mUri = uri;
		if (mProxy != null)
			mProxy.setVideoURI(uri);
	}

	@Override
	public void setVideoPath(String path) {
		// Stored for replay in onComplete; onComplete forwards it before any stored URI.
		mPath = path;
		if (mProxy != null)
			mProxy.setVideoPath(path);
	}

	@Override
	public void stopPlayback() {
		if (mProxy != null)
			mProxy.stopPlayback();
	}
}
