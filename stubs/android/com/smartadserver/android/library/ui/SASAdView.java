/*
 * Stand-in for the SmartAdServer ad SDK's ad view (an ad service, not rebuilt here). It serves no
 * campaign: every loadAd answers, on the main thread one second later (as a request to the ad
 * service would), that there is no ad.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

import java.util.ArrayList;
import java.util.List;

public class SASAdView extends FrameLayout {

	public interface OnStateChangeListener {
		void onStateChanged(StateChangeEvent stateChangeEvent);
	}

	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement sasAdElement);

		void adLoadingFailed(Exception e);
	}

	public static class StateChangeEvent {
		private final int mType;

		public StateChangeEvent(int type) {
			mType = type;
		}

		public int getType() {
			return mType;
		}
	}

	private final List<OnStateChangeListener> mListeners = new ArrayList<OnStateChangeListener>();
	private Location mLocation;
	private int mLoads;

	public SASAdView(Context context) {
		super(context);
	}

	public SASAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addStateChangeListener(OnStateChangeListener listener) {
		// Listeners are kept but never called here, as no ad ever shows; the SDK calls them as its
		// ad changes state.
		mListeners.add(listener);
	}

	public void setLocation(Location location) {
		mLocation = location;
	}

	/** How many ads were asked for. */
	public int getLoadCount() {
		return mLoads;
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler) {
		mLoads++;
		if (handler == null)
			return;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				handler.adLoadingFailed(new Exception("No ad"));
			}
		}, 1000);
	}

	/**
	 * Fixed false here, since no ad is shown; the SDK reports whether the ad was opened.
	 */
	public boolean isAdWasOpened() {
		return false;
	}

	public boolean isCloseButtonVisible() {
		return false;
	}
}
