/*
 * Shows a web page with JavaScript enabled. Its chrome client can swap the page for an ad view and
 * back, and it doubles as the activity stub for the base class.
 */
package com.valbedex.arnage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.valbedex.arnage.common.ActivityStub;

public class WebActivity extends AbstractActivity {
	protected WebView mWebView;
	protected ChromeClient mChromeClient;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle params = getConfig();
			
			mWebView = new WebView(this);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// Set before the client is built, so its constructor receives the flag.
			params.putBoolean("activityOwner", true);
			mChromeClient = new MyChromeClient(this,params);
			mWebView.setWebChromeClient(mChromeClient);
			String webURL = params.getString("webURL");
			// The URL is checked after the client is attached; a missing URL ends in onFatalError.
			if(webURL == null || webURL.length() == 0) throw new Exception("'webURL' property missing.");
			mWebView.loadUrl(webURL);
			setContentView(mWebView);
		} catch(Throwable t) {
			t.printStackTrace();
			onFatalError(t.getMessage());
		}
	}
	
	@Override
	protected ActivityStub getActivityStub() {
		return mChromeClient;
	}
	
	public class MyChromeClient extends ChromeClient {
		AdViewCallback mCallback;
		
		public MyChromeClient(Activity activity, Bundle params) {
			super(activity,params);
		}
		
		/**
		 * Expects onShowAdView to have run first, since mCallback is only set there; it restores
		 * the web view and then reports the hide.
		 */
		public void onHideAdView() {
			WebActivity.this.setContentView(WebActivity.this.mWebView);
			mCallback.onAdViewHidden();
		}
		
		public void onShowAdView(View adView, AdViewCallback callback)  {
			// Kept so the matching onHideAdView can report back to the same callback.
			mCallback = callback;
			WebActivity.this.setContentView(adView);
		}
	}
}
