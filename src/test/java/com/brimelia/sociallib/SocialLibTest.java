/*
 * Exercises SocialLib's share dialog against a plain Activity. It checks which rows appear for
 * each option mask and whether telephony is reported. It checks what tapping a row does: copying
 * the link to the clipboard, or starting a mail chooser, a send intent or a Google+ share carrying
 * the content's fields. setUp signs out and builds a fresh activity for every test, so started
 * intents and dialogs from one test are not seen by the next. The show and tap helpers build a
 * SocialLib, open its dialog and tap a row. Only then is the next started intent read.
 */
package com.brimelia.sociallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ListView;

import com.google.android.gms.plus.PlusShare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialLibTest {

	private Activity activity;

	@Before
	public void setUp() {
		Share.signOut();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * record may be null when a test does not need the callbacks.
	 */
	private SocialLib show(Bundle content, int options, Share.Record record) {
		SocialLib lib = new SocialLib(activity, Share.FB_APP, Share.TW_KEY, Share.TW_SECRET, record);
		lib.show(content, options);
		return lib;
	}

	/**
	 * Reads names from the adapter's items rather than the rendered rows, so the test checks the
	 * data the list holds, not how it is displayed.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((Social) list.getAdapter().getItem(i)).getSocialName());
		return names;
	}

	@Test
	public void listsTheAskedTargetsAndDispatchesATapById() {
		// With telephony reported, OPTION_ALL also lists "Autres".
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// Together with OPTION_CLIP the list has six rows, in the fixed order asserted below.
		SocialLib all = show(Share.content("Table basse"), SocialLib.OPTION_ALL | SocialLib.OPTION_CLIP, null);
		assertEquals(Arrays.asList("Facebook", "Twitter", "Google+", "E-mail", "Autres", "Copier le lien"),
				names(Share.list(all)));

		// No telephony: "others" is left out, so the copy entry moves up to the second row.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		Share.Record record = new Share.Record();
		// OPTION_OTHERS is asked for but dropped for lack of telephony, so only two rows remain.
		SocialLib lib = show(Share.content("Table basse"), SocialLib.OPTION_MAIL | SocialLib.OPTION_OTHERS
				| SocialLib.OPTION_CLIP, record);
		ListView list = Share.list(lib);
		assertEquals(Arrays.asList("E-mail", "Copier le lien"), names(list));
		// The label is shown upper-cased in the row view, while the adapter item keeps the
		// mixed-case name.
		assertEquals("COPIER LE LIEN", ((android.widget.TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.filter_name)).getText().toString());
		// The copy row's tap reports service 6, copies "link_name link" to the clipboard, shows a
		// toast and closes the dialog.
		Share.tap(list, 1);
		assertEquals(Arrays.asList("click 6"), record.events);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Table basse http://www.example.com/Table-basse", clipboard.getText().toString());
		assertEquals("Lien copié dans le presse-papiers", ShadowToast.getTextOfLatestToast());
		assertFalse(lib.isShowing());
	}

	/**
	 * Each call opens a new dialog with a single option and taps its only row, so the first
	 * started activity is the one that row launches.
	 */
	private Intent tap(Bundle content, int option) {
		Share.tap(Share.list(show(content, option, null)), 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void mailOthersSmsAndGooglePlusIntentsCarryTheContent() {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Bundle content = Share.content("Table basse");

		// The mail entry wraps its send intent in a chooser; the real mail intent is read from
		// EXTRA_INTENT.
		Intent chooser = tap(content, SocialLib.OPTION_MAIL);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Partager via : ", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", mail.getType());
		assertEquals("MCM", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body joins description_email, link_name and a source line built from action_name,
		// separated by blank lines; trim drops whatever whitespace the HTML text adds at the ends.
		assertEquals("Chêne massif\n\nTable basse\n\nSource : MCM",
				mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

		// "Others" and Google+ send the full description, not description_email.
		Intent others = tap(content, SocialLib.OPTION_OTHERS);
		assertEquals(Intent.ACTION_SEND, others.getAction());
		assertEquals("text/plain", others.getType());
		assertEquals("Chêne massif, 120 cm", others.getStringExtra(Intent.EXTRA_TEXT));

		Intent plus = tap(content, SocialLib.OPTION_GOOGLE_PLUS);
		assertEquals(Intent.ACTION_SEND, plus.getAction());
		assertEquals("Chêne massif, 120 cm", plus.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("http://www.example.com/Table-basse", plus.getStringExtra(PlusShare.EXTRA_CONTENT_URL));

		// SMS is offered to callers only: without a description it falls back to the link's name.
		content.remove("description");
		// The four-argument constructor builds a SocialLib without a listener, enough for a direct
		// shareOnSms call.
		new SocialLib(activity, Share.FB_APP, Share.TW_KEY, Share.TW_SECRET).shareOnSms(content);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("Table basse", sms.getStringExtra("sms_body"));
		// The SMS call must have started exactly one activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
