/*
 * Static wrapper that sends warnings to the Android log under one fixed tag.
 */
package com.misavo.library.dev;

import android.util.Log;

/**
 * The library's log.
 */
public final class Debug {

	private static final String TAG = "misavo";

	private Debug() {
	}

	public static void w(String message) {
		Log.w(TAG, message);
	}
}
