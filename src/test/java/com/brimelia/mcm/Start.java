/*
 * Runs the real start path under native graphics, from the stub server through the splash screen
 * to MCM, and saves a snapshot of each screen.
 */
package com.brimelia.mcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: mvn test -Dtest=Start): the stub server, then SplashScreen under
 * Robolectric on to MCM's home tab, each screen drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		App.server();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		System.out.println("screen: " + App.snapshot(splash, "1-splash"));
		App.frames(1000);
		// The splash can take up to 30 s to launch MCM. App.follow needs that started intent to
		// build the home activity.
		App.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 30000);
		Activity mcm = App.follow(splash);
		// The condition never holds, so this only lets 3 s pass for the home tab to fill before
		// the snapshot.
		App.waitFor(() -> false, 3000);
		System.out.println("screen: " + App.snapshot(mcm, "2-home"));
	}
}
