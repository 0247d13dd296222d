/*
 * Boots the app under Robolectric the way a launch would, then steps from screen to screen. start
 * brings up the stub server and SplashScreen and follows it to MCM, and follow turns each started
 * Intent into a created, resumed activity. waitFor, list and tap poll the main looper until
 * asynchronous loads show, while frames advances the looper's clock for delayed posts.
 */
package com.brimelia.mcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import stubserver.StubServer;

/**
 * Runs the app as its launcher would under Robolectric: the stub server, SplashScreen, then each
 * activity a screen starts.
 */
public final class App {

	public static StubServer server() {
		return StubServer.start();
	}

	/**
	 * Lets the main looper run until the condition holds; false when it still fails after ms.
	 */
	public static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Each pass runs whatever is queued on the main looper, then sleeps 50 ms of real time
			// so work on other threads can progress.
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is tried before the deadline check, so one that holds on the last pass
			// still counts.
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/**
	 * The activity that from started last, created and resumed, or null when it started none.
	 */
	public static Activity follow(Activity from) {
		// getNextStartedActivity takes the Intent off the shadow's record, so each started
		// activity is followed once; the intent must name its component class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * From the launcher to MCM: SplashScreen waits for the five tab loads, then starts MCM.
	 */
	public static MCM start() {
		server();
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		frames(1000); // the interstitial's answer
		final Intent[] next = new Intent[1];
		// peekNextStartedActivity leaves the Intent in place for follow below to take; up to 30 s
		// is allowed for the splash's loads.
		if (!waitFor(() -> (next[0] = shadowOf(splash).peekNextStartedActivity()) != null, 30000))
			throw new AssertionError("SplashScreen started nothing");
		// The cast fails if SplashScreen started any activity other than MCM.
		return (MCM) follow(splash);
	}

	/**
	 * The activity's list once it holds count rows.
	 */
	public static ListView list(Activity activity, int id, int count) {
		ListView list = (ListView) activity.findViewById(id);
		// Waits for the exact count, so a list that overshoots also fails, with the count it held
		// in the message.
		if (!waitFor(() -> list.getCount() == count, 10000))
			throw new AssertionError("list holds " + list.getCount() + " rows, not " + count);
		return list;
	}

	/**
	 * Taps a row of the activity's list once it is filled, and follows what the tap started.
	 */
	public static Activity tap(Activity activity, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		if (!waitFor(() -> list.getCount() > position, 10000))
			throw new AssertionError("list holds " + list.getCount() + " rows");
		// The clicked view is null, and the row id passed is the position.
		list.performItemClick(null, position, position);
		return follow(activity);
	}

	/**
	 * Lets ms of the clock pass, as on a device: delayed posts run, and view animations play
	 * to their end, their listeners hearing start and end.
	 */
	public static void frames(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Named in this package's robolectric.properties (shadows=): the real ViewAnimator
	 * (ViewFlipper), whose showNext and showPrevious play the in and out animations as a device
	 * does; Robolectric's own shadow plays none.
	 */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	public static String text(View view, int id) {
		// The id must name a TextView under view; its text is copied to a String.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Draws the activity's window into target/screens/name.png.
	 */
	public static File snapshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// Measuring with EXACTLY at the display's size makes the root fill the whole screen before
		// layout and draw.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; mkdirs creates target/screens when it is
		// missing.
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
