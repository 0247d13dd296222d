/*
 * Calls made on the loaded core manager: init and dispose bracket its use with an activity, update
 * calls take a listener, and getVersion reports its version.
 */
package com.valbedex.arnage.common.library;

import android.app.Activity;
import android.os.Bundle;

public interface ICoreManager
{
	public void init(Activity activity, Bundle parameters);
	public void updateProxy(Bundle parameters, Object listener);
	public void update(Bundle parameters, Manager.Listener listener);
	public void dispose(Activity activity);
	
	public String getVersion();
	
}
