/*
 * Creates the three core objects (view, component and video), each for a given Activity, and hands
 * them back through the common interfaces.
 */
package com.valbedex.arnage.common;

import android.app.Activity;
import android.widget.VideoView;

/**
 * The core's factory (com.valbedex.arnage.core.AdFactory) as LibManager.getFactory gives it.
 */
public interface IAdFactory {
	public IAdViewCore createView(Activity activity);
	public IAdComponentCore createComponent(Activity activity);
	/**
	 * videoView may be null: the core then plays in a view of its own.
	 */
	public IAdVideoCore createVideo(Activity activity, VideoView videoView);
}
