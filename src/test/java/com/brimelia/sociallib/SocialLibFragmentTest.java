/*
 * Drives SocialLibFragment from a FragmentActivity host that implements the fragment's listener
 * interfaces. The test shows the fragment with share content and credentials in its arguments,
 * then waits for the dialog. It checks the row count and labels and taps the Facebook row. It then
 * waits for the login to start the post screen. Host records each callback with the service's
 * display name and, for a successful login, whether it arrived on the main looper. This shows that
 * the fragment delivers the result on the UI thread.
 */
package com.brimelia.sociallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.brimelia.mcm.App;
import com.brimelia.sociallib.facebook.FacebookActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android framework, so the dialog and the started activities can be
 * inspected without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLibFragmentTest {

	/** A host as the fragment wants one: it hears the taps and the logins, by service name. */
	public static class Host extends FragmentActivity
			implements SocialLibFragment.SocialDialogListener, SocialLibFragment.ShareListener {
		/**
		 * Synchronized because the login callbacks may arrive on another thread while the test
		 * reads the list.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		public void onDialogClick(DialogFragment dialog, int which) {
			events.add("tap " + which);
		}

		public void onProfilConnectSuccess(int service) {
			// The suffix records the thread: a success heard on a worker thread would show as " on
			// worker" and fail the event assertion below.
			events.add("success " + SocialUtils.getName(this, service)
					+ (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " on worker"));
		}

		public void onProfilConnectError(int service) {
			events.add("error " + SocialUtils.getName(this, service));
		}

		public void onProfilConnectCancel(int service) {
			events.add("cancel " + SocialUtils.getName(this, service));
		}

		public void onShareClick(int service) {
			events.add("click " + service);
		}
	}

	@Test
	public void hostTapsFacebookLogsInAndOpensThePostScreen() {
		// Clears any Facebook or Twitter login left by an earlier test, so the tap below starts a
		// fresh login.
		Share.signOut();
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		Bundle args = Share.content("Table basse");
		args.putString(SocialLibFragment.ARG_ITEM_FB_ID, Share.FB_APP);
		args.putString(SocialLibFragment.ARG_ITEM_TW_KEY, Share.TW_KEY);
		args.putString(SocialLibFragment.ARG_ITEM_TW_SECRET, Share.TW_SECRET);
		SocialLibFragment fragment = new SocialLibFragment();
		fragment.setArguments(args);
		fragment.show(host.getSupportFragmentManager(), "share");
		// The dialog is created asynchronously after show, so the list is read only once getDialog
		// returns non-null.
		App.waitFor(() -> fragment.getDialog() != null, 2000);

		ListView list = ((AlertDialog) fragment.getDialog()).getListView();
		// Six rows, with Facebook and the clipboard entry at the positions given by their ID
		// constants; the row order and the constants must agree.
		assertEquals(6, list.getCount());
		assertEquals("Facebook", list.getItemAtPosition(SocialLibFragment.ID_FACEBOOK));
		assertEquals("Copier le lien", list.getItemAtPosition(SocialLibFragment.ID_CLIP));
		// A null view is enough here because the AlertDialog's item handler only needs the
		// position and the id.
		list.performItemClick(null, SocialLibFragment.ID_FACEBOOK, SocialLibFragment.ID_FACEBOOK);
		assertTrue(App.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null, 10000));
		// The tap is reported first as "tap 0", then the login succeeds on the main thread, then
		// FacebookActivity is started.
		assertEquals("[tap 0, success Facebook on main]", host.events.toString());
		assertEquals(FacebookActivity.class.getName(),
				shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}
}
