/*
 * Frame layout whose only child is an indeterminate progress bar, built in code with no layout
 * resource.
 */
package com.valbedex.arnage.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * What the ad views show while the core loads: a spinning progress bar in the middle.
 */
public class ProgressView extends FrameLayout {

	public ProgressView(Context context) {
		super(context);
		ProgressBar bar = new ProgressBar(context);
		bar.setIndeterminate(true);
		// WRAP_CONTENT with Gravity.CENTER keeps the bar at its own size in the middle of the
		// frame.
		addView(bar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
