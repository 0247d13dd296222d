/*
 * Carries the same ad controls and queries as IAdView, method for method, so each call can be
 * passed straight through. Only the listener setters differ: each takes an Object.
 */
package com.valbedex.arnage.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * The core's ad view as AdView reaches it through ProxyUtil. The core has its own copies of the
 * listener types, so each listener crosses as an Object (the *Proxy setters).
 */
public interface IAdViewCore extends ActivityStub {
	public void setOnErrorListenerProxy(Object listener);
	public void setOnReadyListenerProxy(Object listener);
	public void setOnCompleteListenerProxy(Object listener);
	public void setOnMessageListenerProxy(Object listener);
	public void setOnLoadedListenerProxy(Object listener);
	public void init(Activity activity, Bundle config);
	public void startAd();
	public void stopAd();
	public void pauseAd();
	public void resumeAd();
	public void skipAd();
	public void expandAd();
	public void collapseAd();
	public boolean adLinear();
	public boolean adExpanded();
}
