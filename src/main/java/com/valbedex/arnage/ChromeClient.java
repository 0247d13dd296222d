package com.valbedex.arnage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.MediaController;
import android.widget.VideoView;

import com.valbedex.arnage.common.ActivityStub;

/**
 * Embedded ad view chrome client class.
 */
public abstract class ChromeClient extends WebChromeClient implements ActivityStub {
	/** Activity reference. */
	protected Activity mActivity;

	/** Parameters bundle reference. */
	protected Bundle mParameters;

	/** Ad video reference. */
	protected AdVideo mAdVideo;

	/**
	 * Ad view callback interface.
	 */
	public interface AdViewCallback {
		/**
		 * The onShowAdView implementation calls this when the ad view is gone. It stops and drops
		 * the ad video, then tells the WebView its custom view is hidden.
		 */
		void onAdViewHidden();
	}

	/**
	 * Ad view management methods to be overridden.
	 */
	public abstract void onShowAdView(View view, AdViewCallback callback);

	/**
	 * Called when the WebView hides its custom view, and when the ad video completes or fails.
	 */
	public abstract void onHideAdView();

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            Activity reference.
	 * @param parameters
	 *            Parameters bundle reference.
	 */
	public ChromeClient(Activity activity, Bundle parameters) {
		super();

		mActivity = activity;
		mParameters = parameters;
	}

	/** Get AdVideo instance. */
	protected AdVideo getVideo() {
		return mAdVideo;
	}

	/** Create AdVideo instance. */
	protected AdVideo createVideoView(Context context, VideoView videoView) {
		// Init AdVideo view.
		AdVideo video = new AdVideo(context, videoView);
		// AdVideo stores the controller and applies it once the library has loaded.
		video.setMediaController(new MediaController(context));

		return video;
	}

	@Override
	public void onHideCustomView() {
		onHideAdView();
	}

	@Override
	public void onShowCustomView(View view, final CustomViewCallback callback) {
		// This is a view shown fullscreen when playing video.
		if (view instanceof ViewGroup) {
			// Get child video view.
			ViewGroup viewGroup = ((ViewGroup) view);
			// Only a VideoView that is the focused child is taken over. Anything else gets the
			// default handling.
			View child = viewGroup.getFocusedChild();
			if (child instanceof VideoView) {
				// Video view.
				VideoView videoView = (VideoView) child;

				// Init AdVideo view.
				mAdVideo = createVideoView(view.getContext(), videoView);
				// Listeners are set before init so AdVideo can replay them onto the proxy.
				mAdVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Hide ad view.
						onHideAdView();
					}
				});
				mAdVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Hide ad view.
						onHideAdView();

						return false;
					}
				});

				// Replace video layout.
				viewGroup.removeView(videoView);
				// The ad video takes the VideoView's place with its layout parameters. The
				// VideoView is passed to AdVideo as its external view.
				viewGroup.addView(mAdVideo, videoView.getLayoutParams());

				// Show ad view.
				onShowAdView(view, new AdViewCallback() {
					@Override
					public void onAdViewHidden() {
						// Stop playback and release the ad video.
						if (mAdVideo != null)
							mAdVideo.stopPlayback();
						// Clearing the reference makes the lifecycle methods below fall back to
						// returning true.
						mAdVideo = null;

						// Hide custom view.
						if (callback != null)
							callback.onCustomViewHidden();
					}
				});

				// Initialize the ad video.
				mAdVideo.init(mActivity, mParameters);
			} else {
				// Not a video view - process standard.
				super.onShowCustomView(view, callback);
			}
		} else
			// Not a viewgroup - process standard.
			super.onShowCustomView(view, callback);
	}

	/**
	 * With no ad video shown, every call returns true.
	 */
	@Override
	public boolean onPause() {
		return mAdVideo != null ? mAdVideo.onPause() : true;
	}

	@Override
	public boolean onResume() {
		return mAdVideo != null ? mAdVideo.onResume() : true;
	}

	@Override
	public boolean onNewIntent(Intent intent) {
		return mAdVideo != null ? mAdVideo.onNewIntent(intent) : true;
	}

	@Override
	public boolean onDestroy() {
		return mAdVideo != null ? mAdVideo.onDestroy() : true;
	}

	@Override
	public boolean onBackPressed() {
		return mAdVideo != null ? mAdVideo.onBackPressed() : true;
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		return mAdVideo != null ? mAdVideo.onActivityResult_2(requestCode, resultCode, data) : true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mAdVideo != null ? mAdVideo.onCreateOptionsMenu(menu) : true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return mAdVideo != null ? mAdVideo.onPrepareOptionsMenu(menu) : true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mAdVideo != null ? mAdVideo.onOptionsItemSelected(item) : true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mAdVideo != null ? mAdVideo.onKeyUp(keyCode, event) : true;
	}
}
