/*
 * Stand-in for the Facebook SDK's Facebook client (a sign-in service, not rebuilt here). Its
 * sign-in page signs in one account, the stand-in's own user, and completes by itself on the main
 * thread unless the user cancels the page first. Requests are answered from the stand-in's own
 * state: the signed-in profile, the posts on its wall and the likes.
 */
package com.brimelia.sociallib.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** The account the sign-in page signs in. */
	static final String USER_ID = "100004005006";
	static final String EXPIRES_IN = "5184000";

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;
	private final List<JSONObject> mPosts = new ArrayList<JSONObject>();
	private final List<String> mLikes = new ArrayList<String>();

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	/** Seconds from now; null or "0" never expires. */
	public void setAccessExpiresIn(String expiresIn) {
		mAccessExpires = (expiresIn == null || expiresIn.equals("0")) ? 0
				: System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/** The token the service issues to this app for its user. */
	private String issuedToken() {
		return "fb." + mAppId + "." + USER_ID;
	}

	/**
	 * Shows the sign-in page; backing out of it cancels, else it completes with the token set.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		final AlertDialog page = new AlertDialog.Builder(activity).setTitle("Facebook")
				.setMessage("Connexion de l'application " + mAppId + "…").create();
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
				Bundle values = new Bundle();
				values.putString("access_token", issuedToken());
				values.putString("expires_in", EXPIRES_IN);
				setAccessToken(values.getString("access_token"));
				setAccessExpiresIn(EXPIRES_IN);
				listener.onComplete(values);
			}
		});
	}

	/**
	 * Only the session is cleared and "true" returned; the SDK's logout also clears the web
	 * cookies and calls auth.expireSession on the service, returning that answer.
	 */
	public String logout(Context context) throws IOException {
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	public String request(String graphPath, Bundle params) throws IOException {
		return request(graphPath, params, "GET");
	}

	/**
	 * Graph calls: GET me, POST me/feed, POST {id}/likes. The token is the params' or the session's.
	 */
	public String request(String graphPath, Bundle params, String method) throws IOException {
		// A token in params wins here, and the session's is used even once expired; the SDK
		// instead writes the session's token into params whenever isSessionValid() holds.
		String token = params.containsKey("access_token") ? params.getString("access_token") : mAccessToken;
		try {
			if (!issuedToken().equals(token))
				return error("Invalid OAuth access token.");
			if (graphPath.equals("me") && method.equals("GET"))
				return new JSONObject().put("id", USER_ID).put("name", "Maison Déco").put("first_name", "Maison")
						.put("last_name", "Déco").put("link", "https://www.facebook.com/maisondeco")
						.put("username", "maisondeco").toString();
			if (graphPath.equals("me/feed") && method.equals("POST")) {
				if (params.getString("message") == null && params.getString("link") == null)
					return error("(#100) Missing message or attachment");
				JSONObject post = new JSONObject().put("id", USER_ID + "_" + (mPosts.size() + 1));
				for (String key : params.keySet())
					post.put(key, params.getString(key));
				mPosts.add(post);
				return new JSONObject().put("id", post.getString("id")).toString();
			}
			if (graphPath.endsWith("/likes") && method.equals("POST")) {
				mLikes.add(graphPath.substring(0, graphPath.length() - "/likes".length()));
				return "true";
			}
			return error("Unknown path components: /" + graphPath);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The old REST call fql.query, for "... FROM link_stat WHERE url in ("u1","u2")": one row per
	 * url; total_count counts the posts of that link and their likes. No comments are kept.
	 */
	public String request(Bundle params) throws IOException {
		if (!"fql.query".equals(params.getString("method")))
			return "{\"error_code\":3,\"error_msg\":\"Unknown method\"}";
		Matcher url = Pattern.compile("\"([^\"]*)\"").matcher(params.getString("query"));
		JSONArray rows = new JSONArray();
		try {
			while (url.find()) {
				int total = 0;
				for (JSONObject post : mPosts)
					if (url.group(1).equals(post.optString("link")))
						total += 1 + countLikes(post.getString("id"));
				rows.put(new JSONObject().put("total_count", total).put("commentsbox_count", 0));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return rows.toString();
	}

	private int countLikes(String id) {
		int count = 0;
		for (String liked : mLikes)
			if (liked.equals(id))
				count++;
		return count;
	}

	private static String error(String message) throws JSONException {
		// Errors carry only a message here; the Graph API's error objects also give a type and a
		// code.
		return new JSONObject().put("error", new JSONObject().put("message", message)).toString();
	}
}
