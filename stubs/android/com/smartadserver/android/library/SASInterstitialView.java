/*
 * Stand-in for the SmartAdServer SDK's interstitial view (an ad service): it never has an ad.
 */
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {

	public SASInterstitialView(Context context) {
		super(context);
	}

	public SASInterstitialView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
