/*
 * A FrameLayout that shows a progress view while LibManager loads a core component, then forwards
 * every IAdComponent call to that core. Before the core exists, init starts loading the library
 * once. The completion callback creates the core, reapplies the stored listeners, and initializes
 * the core with the merged config and parameters. After that, init passes straight through to the
 * core. Until the core exists, callbacks return fixed defaults and player events are dropped.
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
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valbedex.arnage.common.IAdComponent;
import com.valbedex.arnage.common.IAdComponentCore;
import com.valbedex.arnage.common.ProgressView;
import com.valbedex.arnage.common.ProxyUtil;
import com.valbedex.arnage.common.Util;
import com.valbedex.arnage.common.library.Manager;

import org.xmlpull.v1.XmlPullParser;

public class AdComponent extends FrameLayout implements IAdComponent {

	private static final String TAG = "Arnage.AdVideo";

	/**
	 * Attribute settings from the XML constructor; null when the Context-only constructor is used.
	 */
	private Bundle mConfig;

	private Activity mActivity;
	private Bundle mParameters;

	private IAdComponent.OnComponentListener mComponentListener = null;
	private IAdComponent.OnRequestPlayerListener mRequestPlayerListener = null;
	private IAdComponent.OnLoadingListener mLoadingListener = null;

	private IAdComponentCore mProxy;
	private LibManager mLibrary;
	
	/**
	 * Stops a second library load from starting. Both failure paths reset it to false, so a later
	 * init can try again.
	 */
	private boolean mInitialized = false; 
	
	private ProgressView mProgressView; 
	
	
	
	public AdComponent(Context context) {
		super(context);
		this.initAdComponentView();
	}
	
	/**
	 * Unlike the Context-only constructor, this one adds no progress view.
	 */
	public AdComponent(Context context, AttributeSet attrs) {
		super(context,attrs);
		if (attrs instanceof XmlPullParser) {
			this.mConfig = Util.getConfig((XmlPullParser)attrs);
		} else {
			this.mConfig = Util.getConfig(attrs);
		}
	}


	
	
	protected void initAdComponentView() {
		mProgressView = new ProgressView(this.getContext());
		this.addView(mProgressView,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	}
	
	@Override
	public void setOnComponentListener(OnComponentListener componentListener) {
		mComponentListener = componentListener;
		// Without a core the listener is only stored; onComplete calls these setters again once
		// the core exists.
		if (mProxy != null) {
			mProxy.setOnComponentListenerProxy(mComponentListener);
		}
	}

	@Override
	public void setOnRequestPlayerListener(OnRequestPlayerListener requestPlayerListener) {
		mRequestPlayerListener = requestPlayerListener;
		if (mProxy != null) {
			 mProxy.setOnRequestPlayerListenerProxy(mRequestPlayerListener);
		}
	}

	@Override
	public void setOnLoadingListener(OnLoadingListener loadingListener) {
		mLoadingListener = loadingListener;
		if (mProxy != null) {
			final FrameLayout component = this;
			// Wraps the caller's listener so the view swap happens before the caller is notified,
			// on success and on failure alike.
			mProxy.setOnLoadingListenerProxy(new OnLoadingListener() {

				// Replaces the progress view with the loaded proxy view
				protected void showProxy() {
					// The object returned for the core is cast to View. removeAllViews drops the
					// progress view so the core's view fills the frame alone.
					View proxy = (View)ProxyUtil.getProxified(mProxy);
					proxy.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					component.removeAllViews();
					component.addView(proxy);
				}
				
				@Override
				public void onLoadSucceeded(Object data) {
					this.showProxy();
					if (mLoadingListener != null) mLoadingListener.onLoadSucceeded(data);
				}

				@Override
				public void onLoadFailed(Object data) {
					this.showProxy();
					if (mLoadingListener != null) mLoadingListener.onLoadFailed(data);
				}
				
			});
		}
	}

	public void init(Activity activity) {
		this.init(activity, null);
	}
	
	@Override
	public void init(Activity activity, Bundle parameters) {
		// Merge order differs between the two paths. Here mConfig is added last, so for a key like
		// "autoPlay" present in both Bundles the XML value wins. In onComplete mParameters is
		// added last, so the caller's value wins.
		if (this.mProxy != null) {
			this.mActivity = activity;
			this.mParameters = parameters;
			Bundle params = new Bundle();
			if (this.mParameters != null) {
				params.putAll(this.mParameters);
			}
			if (this.mConfig != null) {
				params.putAll(this.mConfig);
			}
			this.mProxy.init(this.mActivity, params);
		} else {
			this.mActivity = activity;
			this.mParameters = parameters;
			// Repeated init calls while loading only replace mActivity and mParameters, which
			// onComplete reads when it finally runs.
			if (!mInitialized) {
				this.mInitialized = true;
				this.mLibrary = LibManager.getInstance();
				this.mLibrary.init(this.mActivity, parameters, new Manager.Listener() {
					@Override
					public void onComplete() {
						try {
							// A null factory result is turned into an exception so the catch below
							// resets the state.
							mProxy = mLibrary.getFactory().createComponent(mActivity);
							if (mProxy == null) {
								throw new Exception("Component not available.");
							}
							// Applies the listeners stored before the core existed; this is also
							// where the view-swapping loading wrapper is installed.
							setOnComponentListener(mComponentListener);
							setOnRequestPlayerListener(mRequestPlayerListener);
							setOnLoadingListener(mLoadingListener);
							Bundle params = new Bundle();
							if (mConfig != null) {
								params.putAll(mConfig);
							}
							if (mParameters != null) {
								params.putAll(mParameters);
							}
							mProxy.init(mActivity, params);
						} catch (Exception e) {
							// Clearing both lets a later init start a fresh load.
							mLibrary = null;
							mInitialized = false;
							Log.e(TAG,"Core initialization failed.",e);
							AdComponent.this.onFatalError(e);
						}
					}

					@Override
					public void onError(Throwable e) {
						// mLibrary is left set here, so onDestroy and onBackPressed can still
						// dispose it.
						mInitialized = false;
						Log.e(TAG,"Core loading failed.",e);
						AdComponent.this.onFatalError(e);
					}
				});
			}
		}
	}
	
	/**
	 * Failures reach the caller only through the loading listener; without one they are only
	 * logged.
	 */
	private void onFatalError(Throwable e) {
		if (this.mLoadingListener != null) {
			this.mLoadingListener.onLoadFailed(e.getMessage());
		}
	}
	
	
	@Override
	public boolean onPause() {
		if (this.mProxy != null) return this.mProxy.onPause();
		return true;
	}

	@Override
	public boolean onResume() {
		if (this.mProxy != null) return this.mProxy.onResume();
		return true;
	}

	@Override
	public boolean onNewIntent(Intent intent) {
		if (this.mProxy != null) return this.mProxy.onNewIntent(intent);
		return true;
	}

	@Override
	public boolean onDestroy() {
		boolean res = true;
		if (this.mProxy != null) {
			 res = this.mProxy.onDestroy();
		} else {
			// With no core yet, a library load that has started is disposed and forgotten.
			if (this.mLibrary != null) {
				this.mLibrary.dispose(this.mActivity);
				this.mLibrary = null;
			}
		}
		return res;
	}

	@Override
	public boolean onBackPressed() {
		boolean res = true;
		if (this.mProxy != null) {
			 res = this.mProxy.onBackPressed();
		} else {
			if (this.mLibrary != null) {
				this.mLibrary.dispose(this.mActivity);
				this.mLibrary = null;
				// Reports false only when it has just disposed a library that was still loading;
				// with no core and no library it reports true.
				res = false;
			}
		}
		return res;
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		if (this.mProxy != null) return this.mProxy.onActivityResult_2(requestCode, resultCode, data);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (this.mProxy != null) return this.mProxy.onCreateOptionsMenu(menu);
		// Without a core the menu callbacks answer false, while the lifecycle callbacks answer
		// true.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.mProxy != null) return this.mProxy.onPrepareOptionsMenu(menu);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (this.mProxy != null) return this.mProxy.onOptionsItemSelected(item);
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (this.mProxy != null) return this.mProxy.onKeyUp(keyCode, event);
		return true;
	}

	@Override
	public void dispose() {
		if (this.mProxy != null) {
			this.mProxy.dispose();
		}
	}

	@Override
	public void onPlayerStart(PreventDefaultCallback completionCallback) {
		if (this.mProxy != null) {
			// Player events sent before the core exists are dropped, not queued.
			this.mProxy.onPlayerStartProxy(completionCallback);
		}
	}

	@Override
	public void onPlayerStateChanged(String state) {
		if (this.mProxy != null) {
			// Every onPlayerStateChanged overload calls the same proxy method, passing null for
			// whatever data or callback it lacks.
			this.mProxy.onPlayerStateChangedProxy(state,null,null);
		}
	}

	@Override
	public void onPlayerStateChanged(String state, Bundle data) {
		if (this.mProxy != null) {
			this.mProxy.onPlayerStateChangedProxy(state,data,null);	
		}
	}

	@Override
	public void onPlayerStateChanged(String state, PreventDefaultCallback completionCallback) {
		if (this.mProxy != null) {
			this.mProxy.onPlayerStateChangedProxy(state,null,completionCallback);	
		}
	}

	@Override
	public void onPlayerStateChanged(String state, Bundle data, PreventDefaultCallback completionCallback) {
		if (this.mProxy != null) {
			this.mProxy.onPlayerStateChangedProxy(state,data,completionCallback);	
		}
	}

	@Override
	public void onAdContainerSizeChanged(int width, int height, String viewMode) {
		if (this.mProxy != null) {
			this.mProxy.onAdContainerSizeChanged(width,height,viewMode);
		}
	}

	@Override
	public void onVolumeLevelChanged(float level) {
		if (this.mProxy != null) {
			this.mProxy.onVolumeLevelChanged(level);
		}
	}

	@Override
	public void addCuePoint(Bundle cuepoint) {
		if (this.mProxy != null) {
			this.mProxy.addCuePoint(cuepoint);
		}
	}

	@Override
	public void removeCuePoint(int at) {
		if (this.mProxy != null) {
			this.mProxy.removeCuePoint(at);
		}
	}

}
