/*
 * Runs the Facebook path of SocialLib against the stub: login from the share dialog, posting an
 * edited message, reading link stats, a like that raises a link's count, and logout clearing the
 * saved profile id.
 */
package com.brimelia.sociallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.brimelia.mcm.App;
import com.brimelia.sociallib.facebook.FacebookActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private Activity activity;

	@Before
	public void setUp() {
		// Sign-out first, so that a login left over from another test cannot skip the login this
		// test expects.
		Share.signOut();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void loginPostLikeStatsAndLogout() {
		Share.Record record = new Share.Record();
		// The record collects the dialog's events, so the order "click 1, success 1" can be
		// checked after login.
		SocialLib lib = new SocialLib(activity, Share.FB_APP, Share.TW_KEY, Share.TW_SECRET, record);
		lib.show(Share.content("Table basse"), SocialLib.OPTION_FACEBOOK);
		Share.tap(Share.list(lib), 0);
		// A successful login starts the posting activity. Its intent is the sign that the profile
		// has been loaded and saved.
		assertTrue(App.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
		assertEquals("[click 1, success 1]", record.events.toString());
		assertEquals("Maison Déco", SocialUtils.mFbProfil.getName());
		assertEquals("100004005006", activity.getSharedPreferences(SocialUtils.PREF_NAME, Context.MODE_PRIVATE)
				.getString(SocialUtils.PREF_FB_ID, null));

		FacebookActivity post = (FacebookActivity) App.follow(activity);
		EditText message = (EditText) post.findViewById(R.id.social_message);
		// The post screen is prefilled with the shared content's text and can be edited before
		// sending.
		assertEquals("Chêne massif, 120 cm", message.getText().toString());
		message.setText("Notre table préférée");
		post.findViewById(R.id.social_send).performClick();
		assertTrue(App.waitFor(post::isFinishing, 10000));
		assertEquals("Message publié", ShadowToast.getTextOfLatestToast());

		String link = "http://www.example.com/Table-basse";
		// Stats come back as one JSON entry per link, in the order the links were given.
		assertEquals("[{\"total_count\":1,\"commentsbox_count\":0},{\"total_count\":0,\"commentsbox_count\":0}]",
				SocialUtils.GetStatsOnFacebook(link, "http://www.example.com/autre"));
		ShadowToast.reset();
		// The like target is the profile id joined to "_1". It raises the first link's total_count
		// from 1 to 2.
		SocialUtils.LikeOnFacebook(activity, SocialUtils.mFbProfil.getId() + "_1");
		assertTrue(App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals("Message publié", ShadowToast.getTextOfLatestToast());
		assertEquals("[{\"total_count\":2,\"commentsbox_count\":0}]", SocialUtils.GetStatsOnFacebook(link));

		final boolean[] out = new boolean[1];
		// Logout reports through the listener. Only success sets the flag the wait below watches.
		SocialUtils.fb_logout(activity, new SocialUtils.DisconnectionListener() {
			public void onProfilDisconnectSuccess() {
				out[0] = true;
			}

			public void onProfilDisconnectError() {
			}
		});
		assertTrue(App.waitFor(() -> out[0], 10000));
		assertFalse(SocialUtils.fb_isLogged(activity));
		assertEquals("Vous êtes déconnecté", ShadowToast.getTextOfLatestToast());
		// Logout also removes the Facebook id from the shared preferences.
		assertNull(activity.getSharedPreferences(SocialUtils.PREF_NAME, Context.MODE_PRIVATE)
				.getString(SocialUtils.PREF_FB_ID, null));
	}
}
