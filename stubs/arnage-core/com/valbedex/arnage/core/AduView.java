// Stand-in for the arnage ad core (an ad service's code, downloaded at run time): see LibManager.
package com.valbedex.arnage.core;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.valbedex.arnage.common.IAdView;
import com.valbedex.arnage.common.IAdViewCore;

/**
 * The core's ad view, with no campaign: ready once initialized, its ad break over as soon as it
 * starts (complete), and an error for the controls of an ad that isn't there.
 */
public class AduView extends CoreView implements IAdViewCore {

	public static final int ERROR_NO_AD = 1;

	private IAdView.OnErrorListener mErrorListener;
	private IAdView.OnReadyListener mReadyListener;
	private IAdView.OnCompleteListener mCompleteListener;
	private IAdView.OnMessageListener mMessageListener;
	private IAdView.OnLoadedListener mLoadedListener;

	public AduView(Activity activity) {
		super(activity);
		setBackgroundColor(Color.BLACK);
	}

	public void setOnErrorListenerProxy(Object listener) {
		mErrorListener = HostProxy.wrap(listener, IAdView.OnErrorListener.class);
	}

	public void setOnReadyListenerProxy(Object listener) {
		mReadyListener = HostProxy.wrap(listener, IAdView.OnReadyListener.class);
	}

	public void setOnCompleteListenerProxy(Object listener) {
		mCompleteListener = HostProxy.wrap(listener, IAdView.OnCompleteListener.class);
	}

	public void setOnMessageListenerProxy(Object listener) {
		mMessageListener = HostProxy.wrap(listener, IAdView.OnMessageListener.class);
	}

	/** Kept for the ad a campaign would load; with none, it is never called. */
	public void setOnLoadedListenerProxy(Object listener) {
		mLoadedListener = HostProxy.wrap(listener, IAdView.OnLoadedListener.class);
	}

	@Override
	public void init(Activity activity, Bundle config) {
		super.init(activity, config);
		if (mReadyListener != null)
			mReadyListener.onReady();
		if (mConfig.getBoolean("autoPlay", false))
			startAd();
	}

	public void startAd() {
		if (mCompleteListener != null)
			mCompleteListener.onComplete();
	}

	public void stopAd() {
	}

	public void pauseAd() {
		noAd("pauseAd");
	}

	public void resumeAd() {
		noAd("resumeAd");
	}

	public void skipAd() {
		noAd("skipAd");
	}

	public void expandAd() {
		noAd("expandAd");
	}

	public void collapseAd() {
		noAd("collapseAd");
	}

	public boolean adLinear() {
		return true;
	}

	public boolean adExpanded() {
		return false;
	}

	private void noAd(String call) {
		if (mErrorListener != null)
			mErrorListener.onError(ERROR_NO_AD, call + ": no ad playing");
	}

	@Override
	protected void release() {
		if (mMessageListener != null)
			mMessageListener.onMessage("adDispose", null);
	}
}
