package com.misavo.library.video;

import com.misavo.library.error.ErrorCode;
import com.misavo.library.error.PlayerError;
import com.misavo.library.dev.Debug;

/**
 * Keeps the stream it watches. run() reads prepared, url and source only when it fires, so a
 * stream that became ready or was cleared by then reports nothing.
 */
class TimeoutTask implements Runnable {

	final VideoStream player;
	
	TimeoutTask(VideoStream vstream) {
		this.player=vstream;
	}
	
	
	@Override
	public void run() {
		// Report a timeout only if the stream was started but never got ready
		if (!player.prepared && player.url!=null && player.source!=null) {
			Debug.w("Video stream has timed out");
			player.handleError(new PlayerError(
					ErrorCode.LinearFileTimeout,
					"timeout="+player.config.timeout+"ms "+player.source+" url="+player.url));
		}
	}

}
