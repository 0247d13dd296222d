/*
 * Declares the video core's contract: listeners, a path or URI to play, init from an Activity and
 * a config Bundle, and stopPlayback. As a MediaController.MediaPlayerControl it can also be driven
 * by the MediaController passed to setMediaController.
 */
package com.valbedex.arnage.common;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;

/**
 * The core's ad video as AdVideo reaches it through ProxyUtil. Listeners cross as Objects (the
 * *Proxy setters).
 */
public interface IAdVideoCore extends ActivityStub, MediaController.MediaPlayerControl {
	public void setOnErrorListenerProxy(Object listener);
	public void setOnPreparedListenerProxy(Object listener);
	public void setOnCompletionListenerProxy(Object listener);
	public void setOnReadyListenerProxy(Object listener);
	public void setOnMessageListenerProxy(Object listener);
	public void setVideoPath(String path);
	public void setVideoURI(Uri uri);
	public void setMediaController(MediaController controller);
	public void stopPlayback();
	public void init(Activity activity, Bundle config);
}
