/*
 * Base for library sources, holding the activity and a numeric version comparison.
 */
package com.valbedex.arnage.common.library;

import android.app.Activity;

public abstract class Library implements ILibrary
{
	protected Activity mActivity;
	
	public Library(Activity activity)
	{
		mActivity = activity;
	}
	
	public static int compareVersion(String v1, String v2)
	{
		// Versions parse as floats, so "1.10" equals 1.1 and is less than "1.9"; non-numeric text
		// such as "?.?" throws.
		float f1 = Float.valueOf(v1);
		float f2 = Float.valueOf(v2);
	    
		return f1 > f2 ? 1 : (f1 < f2 ? -1 : 0);
	}
}
