/*
 * Runs SocialLib's Twitter flow against the stub server that App provides. Tapping the only row
 * starts the login. A successful login fills SocialUtils.mTwProfil and opens TwitterActivity with
 * the prefilled text. Sending from there saves one tweet on the server. Cancelling the login
 * dialog and being refused with an unknown consumer key are reported separately, as cancel and
 * error. Silent posts reuse the stored login; posting the same content twice gives one success and
 * one error, with only one save on the server.
 */
package com.brimelia.sociallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.brimelia.mcm.App;
import com.brimelia.sociallib.twitter.TwitterActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	private Activity activity;
	private StubServer server;

	@Before
	public void setUp() {
		Share.signOut();
		// The stub server is shared, so its recorded hits are cleared before each test to keep the
		// saved() counts per test.
		server = App.server();
		server.clearHits();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Share.Record tapTwitter(String consumerKey) {
		Share.Record record = new Share.Record();
		// No Facebook id is given; only the Twitter path is exercised.
		SocialLib lib = new SocialLib(activity, null, consumerKey, Share.TW_SECRET, record);
		lib.show(Share.content("Table basse"), SocialLib.OPTION_TWITTER);
		// With OPTION_TWITTER alone, Twitter is row 0; the click reports service 2.
		Share.tap(Share.list(lib), 0);
		return record;
	}

	@Test
	public void loginPostToTheStubApiAndLogout() {
		Share.Record record = tapTwitter(Share.TW_KEY);
		assertTrue(App.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
		assertEquals("[click 2, success 2]", record.events.toString());
		assertEquals("maisondeco", SocialUtils.mTwProfil.getPseudo());

		// Turns the activity that was just started into a live TwitterActivity so its views can be
		// used.
		TwitterActivity tweet = (TwitterActivity) App.follow(activity);
		EditText text = (EditText) tweet.findViewById(R.id.social_message);
		assertEquals("Table basse http://www.example.com/Table-basse", text.getText().toString());
		tweet.findViewById(R.id.social_send).performClick();
		assertTrue(App.waitFor(tweet::isFinishing, 10000));
		assertEquals("Message publié", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.saved().size());
		// The stub records the service, the user, a number and the text; the number changes from
		// run to run, so it is matched with \d+.
		assertTrue(server.saved().get(0).matches("twitter maisondeco \\d+ Table basse http://www.example.com/Table-basse"));

		SocialUtils.tw_logout(activity);
		assertFalse(SocialUtils.tw_isLogged(activity));
		assertEquals("Vous êtes déconnecté", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledAndRefusedLoginsAreReportedApart() {
		Share.Record cancelled = tapTwitter(Share.TW_KEY);
		// Cancelling the login dialog must give "cancel 2", never "error 2", and must leave the
		// user logged out.
		ShadowDialog.getLatestDialog().cancel();
		// The condition is never true, so this simply waits 300 ms for the cancel callback to
		// arrive.
		App.waitFor(() -> false, 300);
		assertEquals("[click 2, cancel 2]", cancelled.events.toString());
		assertFalse(SocialUtils.tw_isLogged(activity));

		Share.signOut();
		// The stub refuses an unknown consumer key, so the login ends in "error 2" and no profile
		// is stored.
		Share.Record refused = tapTwitter("unknown-key");
		assertTrue(App.waitFor(() -> refused.events.size() == 2, 10000));
		assertEquals("[click 2, error 2]", refused.events.toString());
		assertEquals(null, SocialUtils.mTwProfil);
	}

	@Test
	public void silentPostsReportSuccessAndTheRefusedDuplicate() {
		Share.Record login = new Share.Record();
		// Sets up the static clients directly, without a dialog, before shareOnTwitter logs in.
		SocialUtils.InitSociallib(activity, null, Share.TW_KEY, Share.TW_SECRET);
		SocialUtils.shareOnTwitter(activity, Share.content("Lampe"), login);
		assertTrue(App.waitFor(() -> login.events.contains("success 2"), 10000));

		Share.Record posts = new Share.Record();
		android.os.Bundle content = Share.content("Lampe");
		content.putString("comment", "Lampe en laiton");
		SocialUtils.PostOnTwitterSilent(activity, content, posts);
		assertTrue(App.waitFor(() -> posts.events.size() == 1, 10000));
		// The same content is posted again; the stub refuses the duplicate, so the second post
		// reports an error and saved() still holds one entry.
		SocialUtils.PostOnTwitterSilent(activity, content, posts);
		assertTrue(App.waitFor(() -> posts.events.size() == 2, 10000));
		assertEquals(Arrays.asList("post ok", "post error"), posts.events);
		assertEquals(1, server.saved().size());
	}
}
