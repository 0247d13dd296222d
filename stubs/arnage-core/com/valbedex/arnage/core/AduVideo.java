// Stand-in for the arnage ad core (an ad service's code, downloaded at run time): see LibManager.
package com.valbedex.arnage.core;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.valbedex.arnage.common.IAdVideo;
import com.valbedex.arnage.common.IAdVideoCore;

/**
 * The core's ad video, with no campaign: it plays in the video view it is given (or one of its
 * own), is ready once initialized and its ad break is over (completion) as soon as it starts:
 * at init with "autoPlay", else at start().
 */
public class AduVideo extends CoreView implements IAdVideoCore {

	private final VideoView mVideoView;

	private MediaPlayer.OnCompletionListener mCompletionListener;
	private IAdVideo.OnReadyListener mReadyListener;
	private IAdVideo.OnMessageListener mMessageListener;

	public AduVideo(Activity activity, VideoView videoView) {
		super(activity);
		mVideoView = videoView != null ? videoView : new VideoView(activity);
		addView(mVideoView);
	}

	public void setOnErrorListenerProxy(Object listener) {
		mVideoView.setOnErrorListener(HostProxy.wrap(listener, MediaPlayer.OnErrorListener.class));
	}

	public void setOnPreparedListenerProxy(Object listener) {
		mVideoView.setOnPreparedListener(HostProxy.wrap(listener, MediaPlayer.OnPreparedListener.class));
	}

	/**
	 * Kept apart from the video view, so the view's own end of playback never reaches the host;
	 * only start() fires this listener, and with a null player, where MediaPlayer passes itself.
	 */
	public void setOnCompletionListenerProxy(Object listener) {
		mCompletionListener = HostProxy.wrap(listener, MediaPlayer.OnCompletionListener.class);
	}

	public void setOnReadyListenerProxy(Object listener) {
		mReadyListener = HostProxy.wrap(listener, IAdVideo.OnReadyListener.class);
	}

	public void setOnMessageListenerProxy(Object listener) {
		mMessageListener = HostProxy.wrap(listener, IAdVideo.OnMessageListener.class);
	}

	public void setVideoPath(String path) {
		mVideoView.setVideoPath(path);
	}

	public void setVideoURI(Uri uri) {
		mVideoView.setVideoURI(uri);
	}

	public void setMediaController(MediaController controller) {
		mVideoView.setMediaController(controller);
	}

	public void stopPlayback() {
		mVideoView.stopPlayback();
	}

	@Override
	public void init(Activity activity, Bundle config) {
		super.init(activity, config);
		if (mReadyListener != null)
			mReadyListener.onReady();
		if (mConfig.getBoolean("autoPlay", false))
			start();
	}

	/**
	 * Unlike VideoView.start, this never begins playback of the path or URI set on the view; it
	 * only reports completion.
	 */
	public void start() {
		if (mCompletionListener != null)
			mCompletionListener.onCompletion(null);
	}

	public void pause() {
		mVideoView.pause();
	}

	public void seekTo(int msec) {
		mVideoView.seekTo(msec);
	}

	public boolean isPlaying() {
		return mVideoView.isPlaying();
	}

	public int getDuration() {
		return mVideoView.getDuration();
	}

	public int getCurrentPosition() {
		return mVideoView.getCurrentPosition();
	}

	public int getBufferPercentage() {
		return mVideoView.getBufferPercentage();
	}

	public boolean canPause() {
		return mVideoView.canPause();
	}

	public boolean canSeekBackward() {
		return mVideoView.canSeekBackward();
	}

	public boolean canSeekForward() {
		return mVideoView.canSeekForward();
	}

	public int getAudioSessionId() {
		return mVideoView.getAudioSessionId();
	}

	@Override
	protected void release() {
		stopPlayback();
		if (mMessageListener != null)
			mMessageListener.onMessage("adDispose", null);
	}
}
