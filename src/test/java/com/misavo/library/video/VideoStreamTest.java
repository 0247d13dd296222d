/*
 * Drives VideoStream against ShadowMediaPlayer media registered under two URLs and checks its 3000
 * ms preparation timeout by advancing the main looper's clock.
 */
package com.misavo.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.misavo.library.error.ErrorCode;
import com.misavo.library.error.PlayerError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamTest {

	private static final String NEVER_READY = "http://media.example/never.mp4";
	private static final String READY = "http://media.example/ready.mp4";

	private final List<PlayerError> errors = new ArrayList<>();

	/**
	 * Both media are registered on every call, so one test can play both URLs; each lasts 10000
	 * ms, and READY prepares after 100 ms.
	 */
	private VideoStream play(String url) throws Exception {
		// a preparation delay of -1: prepare never completes
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NEVER_READY), new ShadowMediaPlayer.MediaInfo(10000, -1));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(READY), new ShadowMediaPlayer.MediaInfo(10000, 100));
		VideoStream stream = new VideoStream(new VideoStream.Config(3000), errors::add);
		stream.play(url, "preroll");
		return stream;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void streamThatNeverGetsReadyReportsTimeout() throws Exception {
		play(NEVER_READY);
		// Nothing is reported at 2999 ms; one more millisecond reaches the 3000 ms limit and gives
		// exactly one timeout naming the limit, the second play argument and the URL.
		idle(2999);
		assertTrue(errors.isEmpty());
		idle(1);
		assertEquals(1, errors.size());
		assertEquals(ErrorCode.LinearFileTimeout, errors.get(0).code);
		assertEquals("timeout=3000ms preroll url=" + NEVER_READY, errors.get(0).message);
	}

	@Test
	public void readyOrStoppedStreamReportsNothing() throws Exception {
		play(READY);
		// stop before the limit must cancel the pending timeout, and READY prepares well within
		// it, so five seconds pass with no error.
		play(NEVER_READY).stop();
		idle(5000);
		assertTrue(errors.isEmpty());
	}
}
