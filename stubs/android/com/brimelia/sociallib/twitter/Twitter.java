/*
 * Stand-in for the Twitter sign-in part (a sign-in service, not rebuilt here): its sign-in page
 * signs in one account, the stub server's (stubs/server/data/accounts.json), and completes by
 * itself unless the user cancels the page first. The access token and its secret are set before
 * onComplete, which runs on a worker thread since the caller then makes a blocking call.
 */
package com.brimelia.sociallib.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Twitter {

	/** The account the sign-in page signs in: the stub server's access token and secret. */
	static final String ACCOUNT_TOKEN = "stub-access-token";
	static final String ACCOUNT_TOKEN_SECRET = "stub-token-secret";

	public interface TwitterDialogListener {
		void onComplete(Bundle values);

		void onTwitterError(TwitterError e);

		void onError(TwitterDialogError e);

		void onCancel();
	}

	/** The app's consumer key and secret, which sign its REST calls. */
	public static String mConsumerKey;
	public static String mConsumerSecret;

	private String mAccessToken;
	private String mSecretToken;

	public Twitter(String consumerKey, String consumerSecret) {
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getSecretToken() {
		return mSecretToken;
	}

	public void setSecretToken(String token) {
		mSecretToken = token;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mSecretToken != null;
	}

	public void authorize(Activity activity, final TwitterDialogListener listener) {
		final AlertDialog page = new AlertDialog.Builder(activity).setTitle("Twitter")
				.setMessage("Autoriser l'application " + mConsumerKey + " ?").create();
		page.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
		page.show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!page.isShowing())
					return;
				page.dismiss();
				final Bundle values = new Bundle();
				values.putString("access_token", ACCOUNT_TOKEN);
				values.putString("secret_token", ACCOUNT_TOKEN_SECRET);
				setAccessToken(ACCOUNT_TOKEN);
				setSecretToken(ACCOUNT_TOKEN_SECRET);
				new Thread(new Runnable() {
					public void run() {
						listener.onComplete(values);
					}
				}).start();
			}
		});
	}

	public void logout(Context context) {
		mAccessToken = null;
		mSecretToken = null;
	}
}
