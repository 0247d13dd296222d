/*
 * Plays a video ad full screen from the URL in the activity's config. A VideoView is wrapped in
 * AdVideo, and player events are routed to the base activity: errors go to onFatalError, while
 * prepare, completion and messages go to fireBenchEvent. Completion also calls onFinish. The
 * AdVideo doubles as the activity stub the base class asks for.
 */
package com.valbedex.arnage;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.valbedex.arnage.common.ActivityStub;
import com.valbedex.arnage.common.IAdVideo;

public class VideoActivity extends AbstractActivity {
	protected AdVideo mAdVideo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle params = getConfig();
			String videoUrl = params.getString("videoURL");
			// A missing or empty URL throws into the catch below, so the activity reports a fatal
			// error with this message instead of showing a view.
			if(videoUrl == null || videoUrl.length() == 0) throw new Exception("'videoURL' property missing.");
			VideoView videoView = new VideoView(this);
			videoView.setVideoURI(Uri.parse(videoUrl));
			mAdVideo = new AdVideo(this,videoView);
			mAdVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// The error codes are formatted as text, for example what 1 and extra -1004
					// give "what:1,extra:-1004".
					onFatalError(String.format("what:%d,extra:%d", what,extra));
					return false;
				}
			});
		
			mAdVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					fireBenchEvent("AdVideo::onPrepared");
				}
			});
			mAdVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					fireBenchEvent("AdVideo::onComplete");
					onFinish();
				}
			});
			mAdVideo.setOnMessageListener( new IAdVideo.OnMessageListener() {
				@Override
				public void onMessage(String message, Object param) {
					fireBenchEvent(message);
				}

			});
			mAdVideo.setBackgroundColor(Color.TRANSPARENT);
			
			mAdVideo.setMediaController( new MediaController(this));
			mAdVideo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
			// Both flags are put on the config bundle that init receives, so the video starts
			// automatically and AdVideo is told it owns the activity.
			params.putBoolean("autoPlay", true);
			params.putBoolean("activityOwner",true);
			mAdVideo.init(this, params);
			
			setContentView(mAdVideo);
			
		} catch(Throwable t) {
			t.printStackTrace();
			onFatalError(t.getMessage());
		}
		
	}
	
	@Override
	protected ActivityStub getActivityStub() {
		// Null when onCreate failed before the AdVideo was built.
		return mAdVideo;
	}
}
