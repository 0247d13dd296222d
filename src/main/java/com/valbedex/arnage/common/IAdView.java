/*
 * Declares the ad view that callers use: typed listener interfaces and their setters, init from an
 * Activity and a parameters Bundle, and the start, stop, pause, resume, skip, expand and collapse
 * controls. It also offers the adLinear and adExpanded queries; IAdViewCore repeats each method,
 * with its setters taking Object.
 */
package com.valbedex.arnage.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * Ad view contract: the ad's play controls, its state, and the listeners it reports through.
 */
public interface IAdView extends ActivityStub {

	public interface OnErrorListener {
		public void onError(int code, String reason);
	}
	public interface OnReadyListener {
		public void onReady();
	}
	public interface OnCompleteListener {
		public void onComplete();
	}
	public interface OnMessageListener {
		/**
		 * Message data arrives as an untyped Object, so listeners must check its type.
		 */
		public void onMessage(String name, Object data);
	}
	public interface OnLoadedListener {
		public void onLoaded();
	}
	public void setOnErrorListener(OnErrorListener listener);
	public void setOnReadyListener(OnReadyListener listener);
	public void setOnCompleteListener(OnCompleteListener listener);
	public void setOnMessageListener(OnMessageListener listener);
	public void setOnLoadedListener(OnLoadedListener listener);
	public void init(Activity activity, Bundle parameters);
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
