/*
 * Declares the component core's contract: registering its three listeners, setting up from an
 * Activity and a config Bundle, tearing down with dispose, taking player, container size and
 * volume events, and keeping cue points.
 */
package com.valbedex.arnage.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * The core's ad component as AdComponent reaches it through ProxyUtil. Listeners and callbacks
 * cross as Objects (the *Proxy methods).
 */
public interface IAdComponentCore extends ActivityStub {
	public void setOnComponentListenerProxy(Object listener);
	public void setOnRequestPlayerListenerProxy(Object listener);
	public void setOnLoadingListenerProxy(Object listener);
	public void init(Activity activity, Bundle config);
	public void dispose();
	public void onPlayerStartProxy(Object callback);
	public void onPlayerStateChangedProxy(String state, Bundle cuePoint, Object callback);
	public void onAdContainerSizeChanged(int width, int height, String viewMode);
	public void onVolumeLevelChanged(float level);
	public void addCuePoint(Bundle cuePoint);
	/**
	 * Cue points go in as Bundles but are removed by an int time.
	 */
	public void removeCuePoint(int time);
}
