// Stand-in for the arnage ad core (an ad service's code, downloaded at run time): see LibManager.
package com.valbedex.arnage.core;

import android.app.Activity;
import android.os.Bundle;

import com.valbedex.arnage.common.IAdComponent;
import com.valbedex.arnage.common.IAdComponentCore;

/**
 * The core's ad component, with no campaign: loaded once initialized, never holds the player back
 * (no ad at its start or at a cue point) and reports its ads complete when the player starts.
 */
public class AduComponent extends CoreView implements IAdComponentCore {

	private IAdComponent.OnComponentListener mComponentListener;
	private IAdComponent.OnRequestPlayerListener mRequestPlayerListener;
	private IAdComponent.OnLoadingListener mLoadingListener;

	public AduComponent(Activity activity) {
		super(activity);
	}

	public void setOnComponentListenerProxy(Object listener) {
		mComponentListener = HostProxy.wrap(listener, IAdComponent.OnComponentListener.class);
	}

	/** Kept for an ad that would pause the player; with none, it is never called. */
	public void setOnRequestPlayerListenerProxy(Object listener) {
		mRequestPlayerListener = HostProxy.wrap(listener, IAdComponent.OnRequestPlayerListener.class);
	}

	public void setOnLoadingListenerProxy(Object listener) {
		mLoadingListener = HostProxy.wrap(listener, IAdComponent.OnLoadingListener.class);
	}

	@Override
	public void init(Activity activity, Bundle config) {
		super.init(activity, config);
		if (mLoadingListener != null)
			mLoadingListener.onLoadSucceeded(null);
	}

	public void dispose() {
		if (mComponentListener != null)
			mComponentListener.onAdDispose(null);
	}

	public void onPlayerStartProxy(Object callback) {
		IAdComponent.PreventDefaultCallback preventDefault = HostProxy.wrap(callback, IAdComponent.PreventDefaultCallback.class);
		if (preventDefault != null)
			preventDefault.onPreventDefault(false);
		if (mComponentListener != null)
			mComponentListener.onAdsComplete(null);
	}

	public void onPlayerStateChangedProxy(String state, Bundle cuePoint, Object callback) {
		IAdComponent.PreventDefaultCallback preventDefault = HostProxy.wrap(callback, IAdComponent.PreventDefaultCallback.class);
		if (preventDefault != null)
			preventDefault.onPreventDefault(false);
	}

	/** No ad on screen: nothing to lay out. */
	public void onAdContainerSizeChanged(int width, int height, String viewMode) {
	}

	/** No ad playing: nothing to set the volume of. */
	public void onVolumeLevelChanged(float level) {
	}

	/** No campaign: no ad to place at a cue point. */
	public void addCuePoint(Bundle cuePoint) {
	}

	public void removeCuePoint(int time) {
	}

	@Override
	protected void release() {
		dispose();
	}
}
