/*
 * Static helpers that read the context's DisplayMetrics.
 */
package com.brimelia.util;

import android.content.Context;

/**
 * Screen measures.
 */
public class UITools {

	/**
	 * Pixels for a size in density-independent pixels.
	 */
	public static int getPixelDensity(Context context, int dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 80 dp at density 1.5 gives 120
		// px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
