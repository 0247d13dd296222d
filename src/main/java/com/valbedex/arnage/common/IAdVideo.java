/*
 * Defines a video view contract that joins MediaController.MediaPlayerControl playback controls
 * with MediaPlayer prepared, error and completion listeners, a ready callback and a named-message
 * channel. Callers give a path or URI, attach listeners and an optional controller, and pass the
 * activity and a configuration Bundle to init.
 */
package com.valbedex.arnage.common;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;

public interface IAdVideo  extends ActivityStub, MediaController.MediaPlayerControl {
	
	public interface OnMessageListener {
		public void onMessage(final String name, final Object data);
	}
	public interface OnReadyListener {
		public void onReady();
	}
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener);
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
	public void setOnReadyListener(OnReadyListener listener);
	public void setOnMessageListener(OnMessageListener listener);
	public void setVideoPath(String path);
	public void setVideoURI(Uri uri);
	public void setMediaController(MediaController controller);
	public void stopPlayback();
	public void init(Activity activity, Bundle config);
	
}
