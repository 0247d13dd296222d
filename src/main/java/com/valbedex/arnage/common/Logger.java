/*
 * Forwards messages to android.util.Log at debug, verbose, info, warning or error level, always
 * under the one tag "Arnage", so all output can be filtered together.
 */
package com.valbedex.arnage.common;

import android.util.Log;

public class Logger {
	
	private final static String TAG = "Arnage";


	public static void d(final String log) {
		Log.d(TAG, log);
	}
	public static void v(final String log) {
		Log.v(TAG, log);
	}
	public static void i(final String log) {
		Log.i(TAG, log);
	}
	public static void w(final String log) {
		Log.w(TAG, log);
	}
	public static void e(final String log) {
		Log.e(TAG, log);
	}
}
