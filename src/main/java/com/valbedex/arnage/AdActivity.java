/*
 * Builds a full-screen AdView from the intent extras and uses it both as the content view and as
 * the base class's stub. Its error events end the screen through onFatalError. Its completion
 * event ends it through onFinish. Ready and message events become benchmark events.
 */
package com.valbedex.arnage;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.valbedex.arnage.common.ActivityStub;
import com.valbedex.arnage.common.IAdView;

public class AdActivity extends AbstractActivity {
	
	protected AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any Throwable thrown during setup, including one from init, ends the activity with its
		// message as the reason.
		try {
			Bundle settings = this.getConfig();
			this.mAdView = new AdView(this);
			this.mAdView.setOnErrorListener(new IAdView.OnErrorListener() {
				public void onError(int code, String reason) {
					AdActivity.this.onFatalError(reason);
				}
			});
			this.mAdView.setOnReadyListener(new IAdView.OnReadyListener() {
				public void onReady() {
					AdActivity.this.fireBenchEvent("onReady");
				}
			});
			this.mAdView.setOnCompleteListener(new IAdView.OnCompleteListener() {
				public void onComplete() {
					AdActivity.this.fireBenchEvent("onComplete");
					AdActivity.this.onFinish();
				}
			});
			this.mAdView.setOnMessageListener(new IAdView.OnMessageListener() {
				public void onMessage(String type, Object data) {
					// The message type string is used directly as the benchmark event id.
					AdActivity.this.fireBenchEvent(type);
				}
			});
			this.mAdView.setBackgroundColor(Color.TRANSPARENT);
			this.mAdView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT,0f));
			// Changes the same Bundle that getConfig returned, so these two values override
			// anything the caller passed.
			settings.putBoolean("autoPlay", true);
			settings.putBoolean("activityOwner", true);
			this.mAdView.init(this, settings);
			this.setContentView(this.mAdView);
		} catch (Throwable e) {
			this.onFatalError(e.getMessage());
		}
	}

	@Override
	protected ActivityStub getActivityStub() {
		// Null until onCreate assigns it, so callbacks that arrive earlier run only the Activity
		// defaults.
		return this.mAdView;
	}
	
}
