/*
 * Defines the contract for an ad component that works beside a media player. The host reports
 * player state, volume, cue points and container size to it. The component reports loading results
 * and ad lifecycle events back through the listener interfaces. The string constants are values
 * for the viewMode and state parameters. init takes the hosting activity and a configuration
 * Bundle.
 */
package com.valbedex.arnage.common;

import android.app.Activity;
import android.os.Bundle;

public interface IAdComponent  extends ActivityStub {
	
	public final static String ViewModeNormal = "normal";
	public final static String ViewModeThumbnail = "thumbnail";
	public final static String ViewModeFullscreen = "fullscreen";
	
	public final static String PlayerStateInit = "playerinit";
	public final static String PlayerStateStart = "playerstart";
	public final static String PlayerStatePlay = "playerplay";
	public final static String PlayerStatePause = "playerpause";
	public final static String PlayerStateSeek = "playerseek";
	public final static String PlayerStateStop = "playerstop";
	
	 /**
	  * Reports whether loading succeeded or failed; the type of data is left open.
	  */
	 public interface OnLoadingListener {
		 public void onLoadSucceeded(Object data);
		 public void onLoadFailed(Object data);
	 }
	public interface OnComponentListener {
		public void	onMessage(String name, Object data);
		public void	onTimeRemainingUpdate(Object data);
		public void	onAdPreLoaded(Object data);
		public void	onAdCreate(Object data);
		public void	onAdError(Object data);
		public void	onAdLoaded(Object data);
		public void	onAdStart(Object data);
		public void	onAdPause(Object data);
		public void	onAdResume(Object data);
		public void	onAdComplete(Object data);
		public void	onAdDispose(Object data);
		public void	onAdsComplete(Object data);
	}
	/**
	 * Gives empty bodies for every callback except onAdsComplete, so a subclass must implement
	 * that one and may override the rest.
	 */
	public static abstract class DefaultComponentListener implements OnComponentListener {
		public void	onTimeRemainingUpdate(Object data){};
		public void	onAdPreLoaded(Object data){};
		public void	onAdCreate(Object data){};
		public void	onAdError(Object data){};
		public void	onAdLoaded(Object data){};
		public void	onAdStart(Object data){};
		public void	onAdPause(Object data){};
		public void	onAdResume(Object data){};
		public void	onAdComplete(Object data){};
		public void	onAdDispose(Object data){};
		public void	onMessage(String msg, Object data){};
	}
	/**
	 * Lets the component ask the host player to play or pause.
	 */
	public interface OnRequestPlayerListener {
		public void	onRequestPlay(Object data);
		public void	onRequestPause(Object data);
	}
	/**
	 * Callback through which the component answers a state change or player start with a boolean
	 * prevent flag.
	 */
	public interface PreventDefaultCallback {
		public void onPreventDefault(boolean prevent);
	}
	public void onVolumeLevelChanged(float level);
	public void onPlayerStateChanged(String state);
	/**
	 * The overloads add an optional cue-point Bundle, an optional PreventDefaultCallback, or both.
	 */
	public void onPlayerStateChanged(String state, Bundle cuePoint);
	public void onPlayerStateChanged(String state, PreventDefaultCallback callback);
	public void onPlayerStateChanged(String state, Bundle cuePoint, PreventDefaultCallback callback);
	/**
	 * Cue points are added as Bundles but removed by an int time alone.
	 */
	public void addCuePoint(Bundle cuePoint);
	public void removeCuePoint(int time);
	public void onAdContainerSizeChanged(int width, int height, String viewMode);
	public void onPlayerStart(PreventDefaultCallback callback);
	public void dispose();
	public void setOnLoadingListener(OnLoadingListener listener);
	public void setOnComponentListener(OnComponentListener listener);
	public void setOnRequestPlayerListener(OnRequestPlayerListener listener);
	public void init(Activity activity, Bundle config);
	
}
