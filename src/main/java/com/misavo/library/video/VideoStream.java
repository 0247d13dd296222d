/*
 * Each play builds a fresh MediaPlayer, prepares it asynchronously and starts it from the prepared
 * callback. It also posts a TimeoutTask for this stream to the main looper, config.timeout ms
 * later. prepared, url and source describe the current attempt. stop releases the player and
 * clears url and source, and errors reach the listener only through handleError.
 */
package com.misavo.library.video;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.misavo.library.error.PlayerError;

import java.io.IOException;

/**
 * Plays a url from a source. A stream that is not ready config.timeout ms after play() reports a
 * LinearFileTimeout to its listener (TimeoutTask).
 */
public class VideoStream {

	public static final class Config {
		/** Time, in ms, the stream has to get ready. */
		public final int timeout;

		public Config(int timeout) {
			this.timeout = timeout;
		}
	}

	public interface Listener {
		void onError(PlayerError error);
	}

	final Config config;
	private final Listener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer mediaPlayer;
	boolean prepared;
	String url;
	String source;

	public VideoStream(Config config, Listener listener) {
		this.config = config;
		this.listener = listener;
	}

	/**
	 * Starts loading url, named by source, and plays it once it is ready.
	 */
	public void play(String url, String source) throws IOException {
		this.url = url;
		this.source = source;
		prepared = false;
		mediaPlayer = new MediaPlayer();
		// setDataSource can throw IOException; the player is then never prepared and no timeout is
		// posted.
		mediaPlayer.setDataSource(url);
		mediaPlayer.setOnPreparedListener(mp -> {
			prepared = true;
			mp.start();
		});
		mediaPlayer.prepareAsync();
		handler.postDelayed(new TimeoutTask(this), config.timeout);
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		url = null;
		source = null;
	}

	void handleError(PlayerError error) {
		// With no listener the error is dropped.
		if (listener != null)
			listener.onError(error);
	}
}
