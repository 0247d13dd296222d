/*
 * Connects an app to Facebook and Twitter, keeps the session objects and the signed-in profiles in
 * static fields, and saves them in one private SharedPreferences file. One of the Init methods has
 * to run first. It creates mFacebook and/or mTwitter from the given credentials and restores any
 * saved profile, and the other methods treat a null client as not connected. A login goes from the
 * network's authorize dialog to setFacebookProfil or setTwitterProfil, which fetches the profile,
 * stores it together with the tokens, and then calls a ConnectionListener. Posts, likes and
 * Facebook logout run as AsyncTasks that report through PostListener or DisconnectionListener, and
 * the share methods log in first when needed and then open a share screen.
 */
package com.brimelia.sociallib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.plus.PlusShare;
import com.brimelia.sociallib.facebook.DialogError;
import com.brimelia.sociallib.facebook.Facebook;
import com.brimelia.sociallib.facebook.FacebookActivity;
import com.brimelia.sociallib.facebook.FacebookError;
import com.brimelia.sociallib.facebook.FacebookProfil;
import com.brimelia.sociallib.facebook.Util;
import com.brimelia.sociallib.twitter.Twitter;
import com.brimelia.sociallib.twitter.TwitterActivity;
import com.brimelia.sociallib.twitter.TwitterDialogError;
import com.brimelia.sociallib.twitter.TwitterError;
import com.brimelia.sociallib.twitter.TwitterProfil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.LinkedList;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialUtils {
	public static final String LOG_TAG = SocialUtils.class.getSimpleName();

	/**
	 * Permission scopes requested by fb_login when it calls mFacebook.authorize.
	 */
	private static final String[] FB_PERMISSIONS = new String[] { "publish_stream", "read_stream", "offline_access" };

	/**
	 * The profile fetch in setTwitterProfil signs a GET to this endpoint, and PostTwitterTask
	 * POSTs new statuses to the update endpoint below.
	 */
	public static final String TW_VERIFY_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";
	public static final String TW_UPDATE_URL = "https://api.twitter.com/1.1/statuses/update.json";

	/**
	 * Shared by all static methods and the nested tasks, and null until InitConnecter,
	 * InitSociallib or InitTwitterlib creates it; fb_isLogged, tw_isLogged, fb_login and tw_login
	 * check for null before use.
	 */
	public static Facebook mFacebook;
	public static Twitter mTwitter;
	/**
	 * Filled either from SharedPreferences by the load methods or from the network by
	 * setFacebookProfil and setTwitterProfil; setFacebookProfil assigns it from a worker thread.
	 */
	public static FacebookProfil mFbProfil;
	public static TwitterProfil mTwProfil;

	/**
	 * Facebook and Twitter keys live in the same file but use separate prefixes, so removing one
	 * network's keys leaves the other's in place.
	 */
	public static final String PREF_NAME = "sociallibs_prefs";
	public static final String PREF_FB_ACCESS_TOKEN = "fb_token";
	public static final String PREF_FB_ACCESS_EXPIRES_IN = "fb_expires_in";
	public static final String PREF_FB_ID = "fb_id";
	public static final String PREF_FB_NAME = "fb_name";
	public static final String PREF_FB_FIRST_NAME = "fb_first_name";
	public static final String PREF_FB_LAST_NAME = "fb_last_name";
	public static final String PREF_FB_LINK = "fb_link";
	public static final String PREF_FB_USER_NAME = "fb_user_name";

	public static final String PREF_TW_ACCESS_TOKEN = "tw_access_token";
	public static final String PREF_TW_SECRET_TOKEN = "tw_secret_token";
	public static final String PREF_TW_ID = "tw_id";
	public static final String PREF_TW_NAME = "tw_name";
	public static final String PREF_TW_PSEUDO = "tw_pseudo";
	public static final String PREF_TW_IMAGE = "tw_image";

	/**
	 * A client is only created when its field is still null, so a second call with different keys
	 * keeps the first clients. A null Facebook key, or a null Twitter key or secret, skips that
	 * network.
	 */
	public static void InitConnecter(String mFbApi, String mTwKey, String mTwSecret) {
		/*
		 * Instantiate Facebook and Twitter objects
		 */
		if (mFacebook == null && mFbApi != null) {
			mFacebook = new Facebook(mFbApi);
		}
		if (mTwitter == null && mTwKey != null && mTwSecret != null) {
			mTwitter = new Twitter(mTwKey, mTwSecret);
		}
	}

	public static void InitSociallib(Activity mContext, String mFbApi, String mTwKey, String mTwSecret) {

		// This has to come first because loadFacebookProfil and loadTwitterProfil use mFacebook
		// and mTwitter directly.
		InitConnecter(mFbApi, mTwKey, mTwSecret);

		/*
		 * Load Facebook profil informations from SharedPreferences
		 */
		if (mFbProfil == null && mFbApi != null) {
			loadFacebookProfil(mContext);
		} else if (mFbProfil != null) {
			Log.i(LOG_TAG, "FB id: " + mFbProfil.getId());
			Log.i(LOG_TAG, "FB name: " + mFbProfil.getName());
			Log.i(LOG_TAG, "FB first name: " + mFbProfil.getFirstName());
			Log.i(LOG_TAG, "FB last name: " + mFbProfil.getLastName());
			Log.i(LOG_TAG, "FB link: " + mFbProfil.getLink());
			Log.i(LOG_TAG, "FB username: " + mFbProfil.getUserName());
		}

		/*
		 * Load Twitter profil informations from SharedPreferences
		 */
		if (mTwProfil == null && mTwKey != null && mTwSecret != null) {
			loadTwitterProfil(mContext);
		} else if (mTwProfil != null) {
			Log.i(LOG_TAG, "TW id: " + mTwProfil.getId());
			Log.i(LOG_TAG, "TW name: " + mTwProfil.getName());
			Log.i(LOG_TAG, "TW pseudo: " + mTwProfil.getPseudo());
			Log.i(LOG_TAG, "TW Image: " + mTwProfil.getImage());
		}
	}

	/**
	 * Twitter-only version of InitSociallib. It creates the client and restores the saved Twitter
	 * profile without touching any Facebook state.
	 */
	public static void InitTwitterlib(Activity mContext, String mTwKey, String mTwSecret) {

		/*
		 * Instantiate Twitter objects
		 */
		if (mTwitter == null && mTwKey != null && mTwSecret != null) {
			mTwitter = new Twitter(mTwKey, mTwSecret);
		}

		/*
		 * Load Twitter profil informations from SharedPreferences
		 */
		if (mTwProfil == null && mTwKey != null && mTwSecret != null) {
			loadTwitterProfil(mContext);
		} else if (mTwProfil != null) {
			Log.i(LOG_TAG, "TW id: " + mTwProfil.getId());
			Log.i(LOG_TAG, "TW name: " + mTwProfil.getName());
			Log.i(LOG_TAG, "TW pseudo: " + mTwProfil.getPseudo());
			Log.i(LOG_TAG, "TW Image: " + mTwProfil.getImage());
		}
	}

	/**
	 * Maps a SocialLib network id to a display label. The first two labels are literals, the rest
	 * come from string resources, and an unknown id gives "".
	 */
	public static String getName(Context context, int network) {
		return (network == SocialLib.ID_FACEBOOK) ? "Facebook" : (network == SocialLib.ID_TWITTER) ? "Twitter"
				: (network == SocialLib.ID_GOOGLE_PLUS) ? context.getString(R.string.googleplus)
						: (network == SocialLib.ID_MAIL) ? context.getString(R.string.mail)
								: (network == SocialLib.ID_OTHERS) ? context.getString(R.string.others)
										: (network == SocialLib.ID_CLIP) ? context.getString(R.string.copy) : "";
	}

	/**
	 * The work runs on a new thread because mFacebook.request does network I/O, so the listener
	 * callbacks also arrive on that worker thread. That is why shareOnFacebook switches to the UI
	 * thread with runOnUiThread. Every failure type ends in onProfilConnectError.
	 */
	private static void setFacebookProfil(final Context context, final ConnectionListener listener, final Bundle values) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The bundle returned by authorize is sent as the request parameters of the
					// "me" call.
					String response = mFacebook.request("me", values);

					Log.i(LOG_TAG, "response: " + response);

					JSONObject json = Util.parseJson(response);

					// mFbProfil is assigned before the fields are read. A key missing from the
					// JSON throws JSONException part way through, and the listener then gets
					// onProfilConnectError.
					mFbProfil = new FacebookProfil();
					mFbProfil.setId(json.getString("id"));
					mFbProfil.setName(json.getString("name"));
					mFbProfil.setFirstName(json.getString("first_name"));
					mFbProfil.setLastName(json.getString("last_name"));
					mFbProfil.setLink(json.getString("link"));
					mFbProfil.setUserName(json.getString("username"));

					// The expiry and token are stored with the profile so that loadFacebookProfil
					// can put the session back on mFacebook at the next init.
					saveFacebookProfil(context, mFbProfil, values.getString("expires_in"), values.getString("access_token"));

					if (listener != null) {
						listener.onProfilConnectSuccess();
					}
				} catch (FacebookError e) {
					if (listener != null) {
						listener.onProfilConnectError();
					}
				} catch (JSONException e) {
					if (listener != null) {
						listener.onProfilConnectError();
					}
				} catch (MalformedURLException e) {
					if (listener != null) {
						listener.onProfilConnectError();
					}
				} catch (IOException e) {
					if (listener != null) {
						listener.onProfilConnectError();
					}
				}
			}
		}).start();
	}

	/**
	 * All keys go through one editor, and commit writes them synchronously. setFacebookProfil
	 * calls this from its worker thread.
	 */
	public static void saveFacebookProfil(Context context, FacebookProfil fbProfil, String expires_in, String access_token) {
		SharedPreferences mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();

		editor.putString(PREF_FB_ACCESS_EXPIRES_IN, expires_in);
		editor.putString(PREF_FB_ACCESS_TOKEN, access_token);

		editor.putString(PREF_FB_ID, fbProfil.getId());
		editor.putString(PREF_FB_NAME, fbProfil.getName());
		editor.putString(PREF_FB_FIRST_NAME, fbProfil.getFirstName());
		editor.putString(PREF_FB_LAST_NAME, fbProfil.getLastName());
		editor.putString(PREF_FB_LINK, fbProfil.getLink());
		editor.putString(PREF_FB_USER_NAME, fbProfil.getUserName());

		editor.commit();
	}

	/**
	 * PREF_FB_ID marks whether a profile is saved. When it is absent, every Facebook key is
	 * cleared so that no token is left behind without a profile. mFacebook must be non-null before
	 * this is called.
	 */
	public static void loadFacebookProfil(Activity context) {
		SharedPreferences mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		String profilId = mPrefs.getString(PREF_FB_ID, null);
		if (profilId == null) {
			removeFacebookProfil(context);
		} else {

			mFbProfil = new FacebookProfil();

			// fb_isLogged asks mFacebook whether the session is valid, so the saved expiry and
			// token have to be restored onto the client here.
			mFacebook.setAccessExpiresIn(mPrefs.getString(PREF_FB_ACCESS_EXPIRES_IN, null));
			mFacebook.setAccessToken(mPrefs.getString(PREF_FB_ACCESS_TOKEN, null));

			mFbProfil.setId(profilId);
			mFbProfil.setName(mPrefs.getString(PREF_FB_NAME, null));
			mFbProfil.setFirstName(mPrefs.getString(PREF_FB_FIRST_NAME, null));
			mFbProfil.setLastName(mPrefs.getString(PREF_FB_LAST_NAME, null));
			mFbProfil.setLink(mPrefs.getString(PREF_FB_LINK, null));
			mFbProfil.setUserName(mPrefs.getString(PREF_FB_USER_NAME, null));
		}
	}

	/**
	 * Clears only the saved Facebook keys. mFbProfil and mFacebook in memory stay as they are.
	 */
	public static void removeFacebookProfil(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();

		editor.remove(PREF_FB_ACCESS_EXPIRES_IN);
		editor.remove(PREF_FB_ACCESS_TOKEN);

		editor.remove(PREF_FB_ID);
		editor.remove(PREF_FB_NAME);
		editor.remove(PREF_FB_FIRST_NAME);
		editor.remove(PREF_FB_LAST_NAME);
		editor.remove(PREF_FB_LINK);
		editor.remove(PREF_FB_USER_NAME);

		editor.commit();
	}

	/**
	 * Check if Facebook profil is connected
	 * 
	 * @param context
	 *            : current class context
	 * @return boolean true if Facebook profil is connected
	 */
	public static boolean fb_isLogged(Context context) {
		// Returns false instead of throwing when no init method has created the client.
		return (mFacebook == null) ? false : mFacebook.isSessionValid();
	}

	/**
	 * Connect the Facebook profil
	 * 
	 * @param context
	 *            : current class context
	 * @param listener
	 */
	public static void fb_login(final Activity context, final ConnectionListener listener) {
		// If the client was never created, this does nothing and the listener is never called.
		if (mFacebook != null) {
			mFacebook.authorize(context, FB_PERMISSIONS, new Facebook.DialogListener() {
				public void onFacebookError(FacebookError e) {
					Log.i(LOG_TAG, "onFacebookError: " + e);
					if (listener != null) {
						listener.onProfilConnectError();
					}
				}

				public void onError(DialogError e) {
					Log.i(LOG_TAG, "onError: " + e);
					if (listener != null) {
						listener.onProfilConnectError();
					}
				}

				// The keys are only logged. The profile fetch continues on setFacebookProfil's
				// worker thread.
				public void onComplete(Bundle values) {
					Log.d(LOG_TAG, "onComplete ******************");

					for (String key : values.keySet()) {
						Log.i(LOG_TAG, "key: " + key);
					}

					setFacebookProfil(context, listener, values);
				}

				public void onCancel() {
					Log.i(LOG_TAG, "onCancel");
					if (listener != null) {
						listener.onProfilConnectCancel();
					}
				}
			});
		}
	}

	/**
	 * Disconnect the Facebook profil
	 * 
	 * @param context
	 *            : current class context
	 * @param listener
	 */
	public static void fb_logout(final Context context, DisconnectionListener listener) {
		// Starts the task only when a session is valid. Otherwise nothing happens and the listener
		// gets no callback. doCheck=true makes the task check the session again in the background.
		if (mFacebook != null && fb_isLogged(context)) {
			new FacebookLogoutTask(context, true, true, listener).execute();
		}
	}

	/**
	 * Disconnect the Facebook profil without warning user
	 * 
	 * @param context
	 *            : current class context
	 * @param listener
	 */
	public static void fb_logout_silent(final Context context, DisconnectionListener listener) {
		// Same as fb_logout but showAction=false, so no progress dialog or toast is shown.
		if (mFacebook != null && fb_isLogged(context)) {
			new FacebookLogoutTask(context, false, true, listener).execute();
		}
	}

	/**
	 * doInBackground returns null on success and an error message otherwise, and onPostExecute
	 * branches on that. mShowAction turns the progress dialog and the toasts on or off, and
	 * mDoCheck checks the session again before calling logout.
	 */
	static class FacebookLogoutTask extends AsyncTask<Void, Void, String> {
		private Context mContext;
		private ProgressDialog mDialog;
		private boolean mShowAction;
		private boolean mDoCheck;

		private DisconnectionListener mListener;

		public FacebookLogoutTask(Context context, boolean showAction, boolean doCheck, DisconnectionListener listener) {
			mContext = context;
			mShowAction = showAction;
			mListener = listener;
			mDoCheck = doCheck;
		}

		@Override
		protected void onPreExecute() {
			// mDialog is only created here when mShowAction is set, which is why onPostExecute
			// tests mShowAction before touching it.
			if (mShowAction) {
				mDialog = new ProgressDialog(mContext);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setMessage(mContext.getString(R.string.disconnecting));
				mDialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String response;
			String error = null;

			// If the session has become invalid since fb_logout checked it, the saved profile is
			// cleared anyway, but the not-connected message is reported as an error.
			if (mDoCheck && !fb_isLogged(mContext)) {
				removeFacebookProfil(mContext);
				error = mContext.getString(R.string.toast_facebook_not_connect);
			} else {
				try {
					response = mFacebook.logout(mContext);
					Log.i(LOG_TAG, "fb_logout response: " + response);
					// The literal reply "true" means success. Any other reply is parsed for
					// error_msg, and JSON without that key leaves error null, so it is reported as
					// success while the saved profile stays in place.
					if (response.equals("true")) {
						removeFacebookProfil(mContext);
					} else {
						try {
							JSONObject json = Util.parseJson(response);
							if (json.has("error_msg")) {
								error = json.getString("error_msg");
							}
						} catch (FacebookError e) {
							error = e.getMessage();
						} catch (JSONException e) {
							error = e.getMessage();
						}
					}
				} catch (MalformedURLException e) {
					error = e.getMessage();
				} catch (IOException e) {
					error = e.getMessage();
				}
			}

			return error;
		}

		@Override
		protected void onPostExecute(String error) {
			// Because && short-circuits, the null mDialog of silent mode is never dereferenced.
			if (mShowAction && mDialog.isShowing()) {
				mDialog.dismiss();
			}

			Log.i(LOG_TAG, "fb_logout error: " + error);

			// A non-null error leads to an error toast (only when shown) and
			// onProfilDisconnectError. null leads to the logged-out toast and
			// onProfilDisconnectSuccess.
			if (error != null) {
				if (mShowAction) {
					Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
				}
				if (mListener != null) {
					mListener.onProfilDisconnectError();
				}
			} else {
				if (mShowAction) {
					Toast.makeText(mContext, R.string.logged_out, Toast.LENGTH_SHORT).show();
				}
				if (mListener != null) {
					mListener.onProfilDisconnectSuccess();
				}
			}
		}
	}

	/**
	 * Post a message on Facebook
	 * 
	 * @param context
	 *            : current class context
	 * @param content
	 *            : content (picture, message, link ...) for post
	 * @param listener
	 */
	public static void PostOnFacebook(final Context context, Bundle content, PostListener listener) {
		// Shows a progress dialog and a result toast, and reports to the listener.
		new FacebookPostTask(context, content, true, listener).execute();
	}

	/**
	 * Post a message on Facebook without any warning for user
	 * 
	 * @param context
	 *            : current class context
	 * @param content
	 *            : content (picture, message, link ...) for post
	 * @param listener
	 */
	public static void PostOnFacebookSilent(final Context context, Bundle content, PostListener listener) {
		// Same post with showAction=false: no dialog and no toast, only the listener callbacks.
		new FacebookPostTask(context, content, false, listener).execute();
	}

	/**
	 * Posts to the user's feed. Like the logout task, it returns a null error string on success
	 * and a message on failure, and the dialog and toasts depend on mShowAction.
	 */
	static class FacebookPostTask extends AsyncTask<Void, Void, String> {
		private Context mContext;
		private ProgressDialog mDialog;
		private boolean mShowAction;

		private PostListener mListener;
		private Bundle mContent;

		public FacebookPostTask(Context context, Bundle content, boolean showAction, PostListener listener) {
			mContext = context;
			mContent = content;
			mShowAction = showAction;
			mListener = listener;
		}

		@Override
		protected void onPreExecute() {
			if (mShowAction) {
				mDialog = new ProgressDialog(mContext, R.style.ThemeDialogCustom);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setMessage(mContext.getString(R.string.publishing));
				mDialog.show();
			}
		}

		/**
		 * Adds only non-null, non-empty values, so fields the caller left out are not sent. For
		 * example, an image_caption of "" adds no caption parameter.
		 */
		private void putOptString(Bundle param, String key, String value) {
			if (value != null && !value.equals("")) {
				param.putString(key, value);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String response;
			String error = null;

			// fb_isLogged also covers a null mFacebook, so the request below is only reached when
			// the client exists.
			if (!fb_isLogged(mContext)) {
				error = mContext.getString(R.string.toast_facebook_not_connect);
			} else {
				// Caller keys are renamed to Graph fields: image_caption→caption, link_name→name,
				// description→message, while picture and link keep their names.
				Bundle param = new Bundle();
				putOptString(param, "caption", mContent.getString("image_caption"));
				putOptString(param, "name", mContent.getString("link_name"));
				putOptString(param, "picture", mContent.getString("picture"));
				putOptString(param, "link", mContent.getString("link"));
				putOptString(param, "message", mContent.getString("description"));

				Log.i(LOG_TAG, "caption: " + param.getString("caption"));
				Log.i(LOG_TAG, "picture: " + param.getString("picture"));
				Log.i(LOG_TAG, "name: " + param.getString("name"));
				Log.i(LOG_TAG, "link: " + param.getString("link"));
				Log.i(LOG_TAG, "message: " + param.getString("message"));
				try {
					response = mFacebook.request("me/feed", param, "POST");
					Log.i(LOG_TAG, "response: " + response);

					JSONObject json = Util.parseJson(response);
					// The Graph error comes back inside the JSON body under error.message. A reply
					// without an "error" key leaves error null, which counts as success.
					if (json.has("error")) {
						JSONObject json_error = json.getJSONObject("error");
						error = json_error.getString("message");
						Log.i(LOG_TAG, "error message: " + error);
					}
				} catch (FacebookError e) {
					error = e.getMessage();
				} catch (JSONException e) {
					error = e.getMessage();
				} catch (MalformedURLException e) {
					error = e.getMessage();
				} catch (IOException e) {
					error = e.getMessage();
				}
			}

			return error;
		}

		@Override
		protected void onPostExecute(String error) {
			// The dialog only exists when mShowAction is set, so the guard keeps silent mode away
			// from a null mDialog.
			if (mShowAction && mDialog.isShowing()) {
				mDialog.dismiss();
			}

			if (error != null) {
				if (mShowAction) {
					Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
				}
				if (mListener != null) {
					mListener.onPostError();
				}
			} else {
				if (mShowAction) {
					Toast.makeText(mContext, R.string.post_published, Toast.LENGTH_SHORT).show();
				}
				if (mListener != null) {
					mListener.onPostSuccess();
				}
			}
		}
	}

	/**
	 * Add a "like" on a Facebook message
	 * 
	 * @param context
	 *            : current class context
	 * @param objetId
	 *            : id of the post to like
	 */
	public static void LikeOnFacebook(final Context context, String objetId) {
		// Always shows a progress dialog and a toast, and takes no listener, so the caller is not
		// told the outcome.
		new FacebookLikeTask(context, objetId).execute();
	}

	static class FacebookLikeTask extends AsyncTask<Void, Void, String> {
		private Context mContext;
		private ProgressDialog mDialog;
		private String mObjectId;

		public FacebookLikeTask(Context context, String objetId) {
			mContext = context;
			mObjectId = objetId;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created every time, so onPostExecute can check it without a
			// mShowAction-style guard.
			mDialog = new ProgressDialog(mContext, R.style.ThemeDialogCustom);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setMessage(mContext.getString(R.string.publishing));
			mDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String response;
			String error = null;

			if (!fb_isLogged(mContext)) {
				error = mContext.getString(R.string.toast_facebook_not_connect);
			} else {
				try {
					// A like is a POST on the object's likes edge, e.g. "123" becomes "123/likes".
					response = mFacebook.request(mObjectId + "/likes", new Bundle(), "POST");
					Log.i(LOG_TAG, "Like response: " + response);

					JSONObject json = Util.parseJson(response);
					// Same error reading as FacebookPostTask: error.message in the body becomes
					// the toast text.
					if (json.has("error")) {
						JSONObject json_error = json.getJSONObject("error");
						error = json_error.getString("message");
					}
				} catch (FacebookError e) {
					error = e.getMessage();
				} catch (JSONException e) {
					error = e.getMessage();
				} catch (MalformedURLException e) {
					error = e.getMessage();
				} catch (IOException e) {
					error = e.getMessage();
				}
			}

			return error;
		}

		@Override
		protected void onPostExecute(String error) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

			if (error != null) {
				Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
			} else {
				// Success reuses the same post_published string as FacebookPostTask.
				Toast.makeText(mContext, R.string.post_published, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Get like and comment counts for a multiple messages URLs
	 * 
	 * @param uris
	 *            : Array of URLs
	 * @return count
	 */
	public static String GetStatsOnFacebook(String... uris) {
		// Builds an FQL query and sends it synchronously on the calling thread. It returns the raw
		// response, or null when an I/O error is caught. idx counts the URLs appended so far, so
		// commas go between items but not after the last one. For example, "a","b" gives ...WHERE
		// url in ("a","b"), and an empty array gives "in ()".
		try {
			Bundle params = new Bundle();
			StringBuffer queryBuffer = new StringBuffer("SELECT total_count, commentsbox_count FROM link_stat WHERE url in (");
			int idx = 0;
			for (String uri : uris) {
				queryBuffer.append("\"" + uri + "\"");
				idx++;
				if (idx < uris.length) {
					queryBuffer.append(",");
				}
			}
			queryBuffer.append(")");

			// The query goes out through the method=fql.query form of request, not a Graph path.
			params.putString("method", "fql.query");
			params.putString("query", queryBuffer.toString());

			// Uses mFacebook without a null check, so an init method must have run first.
			return mFacebook.request(params);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Post a message on Facebook with call to Facebook share dialogue
	 * 
	 * @param context
	 *            : current class context
	 * @param content
	 *            : content (picture, message, link ...) for post
	 * @param shareListener
	 */
	public static void shareOnFacebook(final Activity context, final Bundle content, final SocialLib.ShareListener shareListener) {
		// When not logged in, this logs in first and, once that succeeds, calls itself again. The
		// second call takes the else branch and opens the share screen.
		if (!fb_isLogged(context)) {
			fb_login(context, new ConnectionListener() {

				public void onProfilConnectSuccess() {
					// Connect callbacks come from setFacebookProfil's worker thread, so the
					// listener call and the re-entry that starts an activity are moved to the UI
					// thread.
					context.runOnUiThread(new Runnable() {
						public void run() {
							if (shareListener != null) {
								shareListener.onProfilConnectSuccess(SocialLib.ID_FACEBOOK);
							}
							shareOnFacebook(context, content, shareListener);
						}
					});
				}

				public void onProfilConnectError() {
					if (shareListener != null) {
						shareListener.onProfilConnectError(SocialLib.ID_FACEBOOK);
					}
				}

				public void onProfilConnectCancel() {
					if (shareListener != null) {
						shareListener.onProfilConnectCancel(SocialLib.ID_FACEBOOK);
					}
				}

			});
		} else {
			// The whole content Bundle is passed to FacebookActivity under the extra key
			// "description".
			Intent intent = new Intent(context, FacebookActivity.class);
			intent.putExtra("description", content);
			context.startActivity(intent);
		}

	}

	/**
	 * Signs a verify_credentials GET with the app's consumer key and secret plus the user's token
	 * pair from the authorize bundle. It runs on the thread that calls it. BasicResponseHandler
	 * throws HttpResponseException, a ClientProtocolException, for any status of 300 or higher, so
	 * rejected credentials go to onProfilConnectError.
	 */
	private static void setTwitterProfil(Context context, ConnectionListener listener, Bundle values) {
		Log.i(LOG_TAG, "setTwitterProfil");

		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(Twitter.mConsumerKey, Twitter.mConsumerSecret);
		DefaultHttpClient client = new DefaultHttpClient();

		HttpGet get = new HttpGet(TW_VERIFY_URL);

		// The authorize bundle holds the token pair under "access_token" and "secret_token", which
		// are the same keys saved to prefs below.
		consumer.setTokenWithSecret(values.getString("access_token"), values.getString("secret_token"));

		try {
			consumer.sign(get);

			String response = client.execute(get, new BasicResponseHandler());

			Log.i(LOG_TAG, "Twitter login response: " + response);

			JSONObject json = Util.parseJson(response);

			mTwProfil = new TwitterProfil();
			mTwProfil.setId(json.getString("id"));
			mTwProfil.setName(json.getString("name"));
			mTwProfil.setPseudo(json.getString("screen_name"));
			mTwProfil.setImage(json.getString("profile_image_url"));

			Log.d(LOG_TAG, "mTwProfil: " + mTwProfil.getName());

			// The profile is saved together with the token pair, so loadTwitterProfil can restore
			// both onto mTwitter at the next init.
			saveTwitterProfil(context, mTwProfil, values.getString("access_token"), values.getString("secret_token"));

			if (listener != null) {
				listener.onProfilConnectSuccess();
			}
		} catch (OAuthMessageSignerException e) {
			Log.d(LOG_TAG, "OAuthMessageSignerException: " + e.getMessage());
			if (listener != null) {
				listener.onProfilConnectError();
			}
		} catch (OAuthExpectationFailedException e) {
			Log.d(LOG_TAG, "OAuthExpectationFailedException: " + e.getMessage());
			if (listener != null) {
				listener.onProfilConnectError();
			}
		} catch (OAuthCommunicationException e) {
			Log.d(LOG_TAG, "OAuthCommunicationException: " + e.getMessage());
			if (listener != null) {
				listener.onProfilConnectError();
			}
		} catch (JSONException e) {
			Log.d(LOG_TAG, "JSONException: " + e.getMessage());
			if (listener != null) {
				listener.onProfilConnectError();
			}
		} catch (ClientProtocolException e) {
			Log.d(LOG_TAG, "ClientProtocolException: " + e.getMessage());
			if (listener != null) {
				listener.onProfilConnectError();
			}
		} catch (IOException e) {
			Log.d(LOG_TAG, "IOException: " + e.getMessage());
			if (listener != null) {
				listener.onProfilConnectError();
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "Exception: " + e.getMessage());
			if (listener != null) {
				listener.onProfilConnectError();
			}
		}
	}

	/**
	 * Writes the token pair and profile in one synchronous commit, under the tw_ key prefix.
	 */
	public static void saveTwitterProfil(Context context, TwitterProfil twProfil, String access_token, String secret_token) {
		SharedPreferences mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();

		editor.putString(PREF_TW_ACCESS_TOKEN, access_token);
		editor.putString(PREF_TW_SECRET_TOKEN, secret_token);

		editor.putString(PREF_TW_ID, twProfil.getId());
		editor.putString(PREF_TW_NAME, twProfil.getName());
		editor.putString(PREF_TW_PSEUDO, twProfil.getPseudo());
		editor.putString(PREF_TW_IMAGE, twProfil.getImage());

		editor.commit();
	}

	/**
	 * PREF_TW_ID marks a saved profile. When it is absent, all Twitter keys are cleared. Otherwise
	 * the token pair goes back onto mTwitter, which PostTwitterTask later reads for signing, so
	 * mTwitter must be non-null before this call.
	 */
	public static void loadTwitterProfil(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		String profilId = mPrefs.getString(PREF_TW_ID, null);
		if (profilId == null) {
			removeTwitterProfil(context);
		} else {
			mTwitter.setAccessToken(mPrefs.getString(PREF_TW_ACCESS_TOKEN, null));
			mTwitter.setSecretToken(mPrefs.getString(PREF_TW_SECRET_TOKEN, null));

			mTwProfil = new TwitterProfil();
			mTwProfil.setId(profilId);
			mTwProfil.setName(mPrefs.getString(PREF_TW_NAME, null));
			mTwProfil.setPseudo(mPrefs.getString(PREF_TW_PSEUDO, null));
			mTwProfil.setImage(mPrefs.getString(PREF_TW_IMAGE, null));
		}
	}

	/**
	 * Clears only the saved Twitter keys. mTwProfil and mTwitter in memory stay as they are.
	 */
	public static void removeTwitterProfil(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = mPrefs.edit();

		editor.remove(PREF_TW_ACCESS_TOKEN);
		editor.remove(PREF_TW_SECRET_TOKEN);

		editor.remove(PREF_TW_ID);
		editor.remove(PREF_TW_NAME);
		editor.remove(PREF_TW_PSEUDO);
		editor.remove(PREF_TW_IMAGE);

		editor.commit();
	}

	/**
	 * Check if Twitter profil is connected
	 * 
	 * @param context
	 *            : current class context
	 * @return true if Twitter profil is connected
	 */
	public static boolean tw_isLogged(Context context) {
		// A null client counts as not logged in, just as fb_isLogged does.
		return (mTwitter == null) ? false : mTwitter.isSessionValid();
	}

	/**
	 * Connect the Twitter profil
	 * 
	 * @param context
	 *            : current class context
	 * @param listener
	 */
	public static void tw_login(final Activity context, final ConnectionListener listener) {
		// If the client was never created, this does nothing and the listener is never called.
		if (mTwitter != null) {
			mTwitter.authorize(context, new Twitter.TwitterDialogListener() {

				public void onTwitterError(TwitterError e) {
					Log.d(LOG_TAG, "onTwitterError: " + e.getMessage());
					if (listener != null) {
						listener.onProfilConnectError();
					}
				}

				public void onError(TwitterDialogError e) {
					Log.d(LOG_TAG, "onError: " + e.getMessage());
					if (listener != null) {
						listener.onProfilConnectError();
					}

					// After the listener call, this also shows an alert with the twitter_error_401
					// message.
					displayMsg(context, R.string.twitter_error_401);
				}

				public void onComplete(Bundle values) {
					Log.d(LOG_TAG, "onComplete");

					// setTwitterProfil does its network call synchronously inside this callback.
					setTwitterProfil(context, listener, values);
				}

				public void onCancel() {
					Log.d(LOG_TAG, "onCancel");
					if (listener != null) {
						listener.onProfilConnectCancel();
					}
				}
			});
		}
	}

	/**
	 * Disconnect the Twitter profil without warning user
	 * 
	 * @param context
	 *            : current class context
	 */
	public static void tw_logout_silent(Context context) {
		// Logs out and clears the saved keys synchronously, with no toast.
		if (mTwitter != null) {
			mTwitter.logout(context);
			removeTwitterProfil(context);
		}
	}

	/**
	 * Disconnect the Twitter profil
	 * 
	 * @param context
	 *            : current class context
	 */
	public static void tw_logout(Context context) {
		// Same as tw_logout_silent, then shows the logged_out toast, so it must be called from a
		// thread that can show a Toast.
		if (mTwitter != null) {
			mTwitter.logout(context);
			removeTwitterProfil(context);

			Toast.makeText(context, R.string.logged_out, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * new Handler() binds to the Looper of the calling thread, which must have one. The post
	 * defers building the dialog to that Looper. The two-argument builder constructor only exists
	 * from Honeycomb on, hence the version check and the NewApi suppression.
	 */
	@SuppressLint("NewApi")
	private static void displayMsg(final Context context, final int msg) {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					builder = new AlertDialog.Builder(context, R.style.full_screen_dialog);
				} else {
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(msg).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	/**
	 * Posts the Bundle's "comment" text as a status. A non-null JSONObject result means success,
	 * and every caught exception leaves it null, which means failure.
	 */
	static class PostTwitterTask extends AsyncTask<Void, Void, JSONObject> {
		private Context mContext;
		private ProgressDialog mDialog;
		private boolean mShowAction;

		private PostListener mListener;
		private Bundle mContent;

		public PostTwitterTask(Context context, Bundle content, boolean showAction, PostListener listener) {
			mContext = context;
			mContent = content;
			mShowAction = showAction;
			mListener = listener;
		}

		@Override
		protected void onPreExecute() {
			if (mShowAction) {
				mDialog = new ProgressDialog(mContext, R.style.ThemeDialogCustom);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setMessage(mContext.getString(R.string.publishing));
				mDialog.show();
			}
		}

		/**
		 * Turns off the Expect: 100-continue handshake for the status POST.
		 */
		public HttpParams getParams() {
			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setUseExpectContinue(params, false);
			return params;
		}

		protected JSONObject doInBackground(Void... unused) {
			JSONObject jso = null;
			try {
				// Twitter posts read the "comment" key, while FacebookPostTask reads
				// "description".
				final String status = mContent.getString("comment");
				Log.d(LOG_TAG, "POST status: " + status);

				LinkedList<BasicNameValuePair> out = new LinkedList<BasicNameValuePair>();

				out.add(new BasicNameValuePair("status", status));
				HttpPost post = new HttpPost(TW_UPDATE_URL);
				// The body is form-encoded as UTF-8. For example, the status "Hi there" is sent as
				// status=Hi+there.
				post.setEntity(new UrlEncodedFormEntity(out, HTTP.UTF_8));
				post.setParams(getParams());

				// Signing happens after the entity is set, because OAuth 1.0a signatures cover
				// form-encoded body parameters. The token pair comes from mTwitter, which
				// loadTwitterProfil restores.
				OAuthConsumer consumer = new CommonsHttpOAuthConsumer(Twitter.mConsumerKey, Twitter.mConsumerSecret);
				consumer.setTokenWithSecret(mTwitter.getAccessToken(), mTwitter.getSecretToken());
				consumer.sign(post);

				DefaultHttpClient client = new DefaultHttpClient();
				// A status of 300 or more makes BasicResponseHandler throw, which lands in the
				// ClientProtocolException catch and leaves jso null.
				String response = client.execute(post, new BasicResponseHandler());
				// Any body that parses as a JSON object counts as success, and its fields are not
				// inspected.
				jso = new JSONObject(response);
			} catch (UnsupportedEncodingException e) {
				Log.d(LOG_TAG, "UnsupportedEncodingException");
				e.printStackTrace();
			} catch (OAuthMessageSignerException e) {
				Log.d(LOG_TAG, "OAuthMessageSignerException");
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				Log.d(LOG_TAG, "OAuthExpectationFailedException");
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				Log.d(LOG_TAG, "OAuthCommunicationException");
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				Log.d(LOG_TAG, "ClientProtocolException");
				e.printStackTrace();
			} catch (IOException e) {
				Log.d(LOG_TAG, "IOException");
				e.printStackTrace();
			} catch (JSONException e) {
				Log.d(LOG_TAG, "JSONException");
				e.printStackTrace();
			}
			return jso;
		}

		@Override
		protected void onPostExecute(JSONObject jso) {
			// mDialog is null when mShowAction is false.
			if (mShowAction) {
				mDialog.dismiss();
				// The toast picks its text from whether a JSON reply was received.
				Toast.makeText(mContext, jso != null ? R.string.post_published : R.string.post_publishing_failed, Toast.LENGTH_SHORT).show();
			}
			if (mListener != null) {
				if (jso != null) {
					mListener.onPostSuccess();
				} else {
					mListener.onPostError();
				}
			}
		}
	}

	/**
	 * Post a message on Twitter
	 * 
	 * @param context
	 *            : current class context
	 * @param content
	 *            : content (picture, message, link ...) for post
	 * @param listener
	 */
	public static void PostOnTwitter(final Context context, Bundle content, PostListener listener) {
		// Shows a progress dialog and a result toast, and reports to the listener.
		new PostTwitterTask(context, content, true, listener).execute();
	}

	/**
	 * Post a message on Twitter without any warning for user
	 * 
	 * @param context
	 *            : current class context
	 * @param content
	 *            : content (picture, message, link ...) for post
	 * @param listener
	 */
	public static void PostOnTwitterSilent(final Context context, Bundle content, PostListener listener) {
		// Same post with showAction=false: only the listener is told the outcome.
		new PostTwitterTask(context, content, false, listener).execute();
	}

	/**
	 * Post a message on Twitter with call to Twitter share dialogue
	 * 
	 * @param context
	 *            : current class context
	 * @param content
	 *            : content (picture, message, link ...) for post
	 * @param shareListener
	 */
	public static void shareOnTwitter(final Activity context, final Bundle content, final SocialLib.ShareListener shareListener) {
		// Same structure as shareOnFacebook: after a successful login it calls itself again, and
		// the second call opens TwitterActivity.
		if (!tw_isLogged(context)) {
			tw_login(context, new ConnectionListener() {

				public void onProfilConnectSuccess() {
					// Switches to the UI thread before calling shareListener and starting the
					// activity, whichever thread setTwitterProfil ran on.
					context.runOnUiThread(new Runnable() {
						public void run() {
							if (shareListener != null) {
								shareListener.onProfilConnectSuccess(SocialLib.ID_TWITTER);
							}
							shareOnTwitter(context, content, shareListener);
						}
					});
				}

				public void onProfilConnectError() {
					if (shareListener != null) {
						shareListener.onProfilConnectError(SocialLib.ID_TWITTER);
					}
				}

				public void onProfilConnectCancel() {
					if (shareListener != null) {
						shareListener.onProfilConnectCancel(SocialLib.ID_TWITTER);
					}
				}

			});
		} else {
			// The whole content Bundle is passed to TwitterActivity under the extra key
			// "description".
			Intent intent = new Intent(context, TwitterActivity.class);
			intent.putExtra("description", content);
			context.startActivity(intent);
		}

	}

	/**
	 * Post a message on Google plus with call to Google Plus share dialogue
	 * 
	 * @param context
	 *            : current class context
	 * @param content
	 *            : content (picture, message, link ...) for post
	 */
	public static void shareOnGooglePlus(final Activity context, final Bundle content) {
		// Launch the Google+ share dialog.
		Intent shareIntent = new PlusShare.Builder(context).setText(content.getString("description")).setType("text/plain").setContentUrl(Uri.parse(content.getString("link"))).getIntent();

		// The intent is built from the Bundle's "description" text and its "link" URL, with type
		// text/plain.
		context.startActivity(shareIntent);
	}

	/**
	 * Start an "Intent.ACTION_SEND" to share the content for mail application
	 * 
	 * @param context
	 *            : current class context
	 * @param content
	 *            : content (picture, message, link ...) for post
	 */
	public static void shareOnMail(final Activity context, final Bundle content) {
		// The subject comes from "action_name". The body is SocialLib.getMailContent passed
		// through Html.fromHtml, so the HTML becomes styled text. The chooser title is the app
		// title followed by " : ".
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/html");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, content.getString("action_name"));
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(SocialLib.getMailContent(context, content)));
		context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.title) + " : "));
	}

	/**
	 * Reports login results from fb_login and tw_login. For Facebook the calls arrive on
	 * setFacebookProfil's worker thread.
	 */
	public interface ConnectionListener {
		public void onProfilConnectSuccess();

		public void onProfilConnectError();

		public void onProfilConnectCancel();
	}

	/**
	 * Called from onPostExecute of FacebookPostTask and PostTwitterTask, so the calls arrive on
	 * the UI thread.
	 */
	public interface PostListener {
		public void onPostSuccess();

		public void onPostError();
	}

	/**
	 * Only FacebookLogoutTask uses this. The Twitter logout methods take no listener.
	 */
	public interface DisconnectionListener {
		public void onProfilDisconnectSuccess();

		public void onProfilDisconnectError();
	}
}
