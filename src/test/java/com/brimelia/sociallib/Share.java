/*
 * Shared fixtures for the sociallib tests. signOut clears the static clients and profiles before a
 * test starts. content builds the Bundle that SocialLib shows and posts. list and tap reach the
 * share dialog's rows and click one. Record collects every callback as a short string, in the
 * order the callbacks arrived, so a test can compare the whole sequence at once.
 */
package com.brimelia.sociallib;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the sociallib tests share: a signed-out start, the content a caller shares, the share
 * dialog's list and a listener that records what it hears.
 */
final class Share {

	/**
	 * Credentials passed to SocialLib and SocialLibFragment; the tests only compare or forward
	 * them.
	 */
	static final String FB_APP = "mcm-facebook-app";
	static final String TW_KEY = "stub-consumer-key";
	static final String TW_SECRET = "stub-consumer-secret";

	/** SocialUtils keeps its clients and profiles in statics, which outlive a test in the sandbox. */
	static void signOut() {
		SocialUtils.mFacebook = null;
		SocialUtils.mTwitter = null;
		SocialUtils.mFbProfil = null;
		SocialUtils.mTwProfil = null;
	}

	static Bundle content(String name) {
		Bundle content = new Bundle();
		content.putString("link_name", name);
		content.putString("description", "Chêne massif, 120 cm");
		content.putString("description_email", "Chêne massif");
		content.putString("link", "http://www.example.com/" + name.replace(' ', '-'));
		content.putString("picture", "http://images.example/table.png");
		content.putString("action_name", "MCM");
		return content;
	}

	static ListView list(Dialog dialog) {
		// Assumes the dialog's content view holds the ListView as its first child; any other
		// layout makes this cast fail.
		return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void tap(ListView list, int position) {
		// Builds the row's view so the click looks real, and passes the position as the item id
		// too, since the list handlers may read either.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Events as "click 1", "success 2", "cancel 2", "post ok"... */
	static class Record implements SocialLib.ShareListener, SocialUtils.PostListener {
		/**
		 * Synchronized because the callbacks can come from worker threads while the test polls the
		 * list from its own thread.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		public void onShareClick(int service) {
			events.add("click " + service);
		}

		public void onProfilConnectSuccess(int service) {
			events.add("success " + service);
		}

		public void onProfilConnectError(int service) {
			events.add("error " + service);
		}

		public void onProfilConnectCancel(int service) {
			events.add("cancel " + service);
		}

		public void onPostSuccess() {
			events.add("post ok");
		}

		public void onPostError() {
			events.add("post error");
		}
	}
}
