// Stand-in for the arnage ad core (an ad service's code, downloaded at run time): see LibManager.
package com.valbedex.arnage.core;

import android.app.Activity;
import android.widget.VideoView;

import com.valbedex.arnage.common.IAdComponentCore;
import com.valbedex.arnage.common.IAdFactory;
import com.valbedex.arnage.common.IAdVideoCore;
import com.valbedex.arnage.common.IAdViewCore;

/**
 * The views the host's AdView, AdComponent and AdVideo show, made on the host's activity.
 */
public class AdFactory implements IAdFactory {

	public IAdViewCore createView(Activity activity) {
		return new AduView(activity);
	}

	public IAdComponentCore createComponent(Activity activity) {
		return new AduComponent(activity);
	}

	public IAdVideoCore createVideo(Activity activity, VideoView videoView) {
		return new AduVideo(activity, videoView);
	}
}
