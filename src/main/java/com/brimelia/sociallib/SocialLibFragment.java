package com.brimelia.sociallib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.plus.PlusShare;
import com.brimelia.sociallib.facebook.FacebookActivity;
import com.brimelia.sociallib.twitter.TwitterActivity;

/**
 * Share dialog as a support DialogFragment. Its arguments hold both the service keys and the
 * content to share. The host activity must implement SocialDialogListener and ShareListener.
 */
public class SocialLibFragment extends DialogFragment {

	public static final String LOG_TAG = SocialLibFragment.class.getSimpleName();
	public static final String ARG_ITEM_FB_ID = "item_fb_id";
	public static final String ARG_ITEM_TW_KEY = "item_tw_key";
	public static final String ARG_ITEM_TW_SECRET = "item_tw_secret";
	/**
	 * These ids are item positions in R.array.array_share, because a tap's index is compared to
	 * them. Reordering the array changes which service runs.
	 */
	public static final int ID_FACEBOOK = 0;
	public static final int ID_TWITTER = 1;
	public static final int ID_GOOGLE_PLUS = 2;
	public static final int ID_MAIL = 3;
	public static final int ID_OTHERS = 4;
	public static final int ID_CLIP = 5;
	
	SocialDialogListener mListener;
	ShareListener mShareListener;
	private Activity fromActivity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		/* INITIALISATION */
		if (!getArguments().containsKey(ARG_ITEM_FB_ID)) {
			throw new IllegalStateException("DialogFragment must implement facebook's id.");
		}
		String idFb = getArguments().getString(ARG_ITEM_FB_ID);
		if (!getArguments().containsKey(ARG_ITEM_TW_KEY)) {
			throw new IllegalStateException("DialogFragment must implement twitter's key.");
		}
		String idTwKey = getArguments().getString(ARG_ITEM_TW_KEY);
		if (!getArguments().containsKey(ARG_ITEM_TW_SECRET)) {
			throw new IllegalStateException("DialogFragment must implement twitter's secret.");
		}
		String idTwSecret = getArguments().getString(ARG_ITEM_TW_SECRET);
		SocialUtils.InitSociallib(getActivity(), idFb, idTwKey, idTwSecret);

		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.share)
				.setItems(R.array.array_share, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The host hears the raw item index before the share starts.
						mListener.onDialogClick(SocialLibFragment.this, which);
						if (which == ID_FACEBOOK) {
							// The whole arguments Bundle, service keys included, is passed as the
							// content.
							shareOnFacebook(getArguments());
						} else if (which == ID_TWITTER) {
							shareOnTwitter(getArguments());
						} else if (which == ID_GOOGLE_PLUS) {
							shareOnGooglePlus(getArguments());
						} else if (which == ID_MAIL) {
							shareOnMail(getArguments());
						} else if (which == ID_OTHERS) {
							shareOnOthers(getArguments());
						} else if (which == ID_CLIP) {
							shareOnClip(getArguments());
						}
					}
				});
		
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// Kept so the share methods can still start activities from it after dismiss().
		fromActivity = activity;
		Log.i(LOG_TAG, "onAttach activity: " + activity);
		// Both casts throw ClassCastException, so attaching to an activity that lacks either
		// interface fails right away.
		try {
			mListener = (SocialDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement SocialDialogListener");
		}
		
		try {
			mShareListener = (ShareListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement ShareListener");
		}
	}
	
	public static interface SocialDialogListener {
		public void onDialogClick(DialogFragment dialog, int which);
	}
	
	/**
	 * Use for FACEBOOK
	 * 
	 * @param content data to push on social
	 */
	public void shareOnFacebook(final Bundle content) {
		// When not logged in, log in first and run this method again on success. The list closed
		// on the tap, so by then the fragment is removed and is not dismissed again.
		if (!SocialUtils.fb_isLogged(getActivity())) {
			SocialUtils.fb_login(getActivity(), new SocialUtils.ConnectionListener() {
				@Override
				public void onProfilConnectError() {
					Log.i(LOG_TAG, "FB onProfilConnectError***********");
	    			if (mShareListener != null) {
	    				mShareListener.onProfilConnectError(SocialLib.ID_FACEBOOK);
	    			}
				}
				
				@Override
				public void onProfilConnectSuccess() {
					// Called on SocialUtils' worker thread: the share starts on the UI thread.
					fromActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (mShareListener != null) {
								mShareListener.onProfilConnectSuccess(SocialLib.ID_FACEBOOK);
							}
							shareOnFacebook(content);
						}
					});
				}
				
				@Override
				public void onProfilConnectCancel() {
					if (mShareListener != null) {
						mShareListener.onProfilConnectCancel(SocialLib.ID_FACEBOOK);
					}
				}
			});
		} else {
			if (isAdded()) {
				dismiss();
			}
			Intent i = new Intent(fromActivity, FacebookActivity.class);
			i.putExtra("description", content);
			fromActivity.startActivity(i);
		}
	}
	
	
	/**
	 * Use for TWITTER
	 * 
	 * @param content data to push on social
	 */
	public void shareOnTwitter(final Bundle content) {
		if (!SocialUtils.tw_isLogged(getActivity())) {
			SocialUtils.tw_login( getActivity(), new SocialUtils.ConnectionListener() {
				@Override
				public void onProfilConnectError() {
	    			if (mShareListener != null) {
	    				mShareListener.onProfilConnectError(SocialLib.ID_TWITTER);
	    			}
				}
				
				@Override
				public void onProfilConnectSuccess() {
					// Called on SocialUtils' worker thread: the share starts on the UI thread.
					fromActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (mShareListener != null) {
								mShareListener.onProfilConnectSuccess(SocialLib.ID_TWITTER);
							}
							shareOnTwitter(content);
						}
					});
				}
				
				@Override
				public void onProfilConnectCancel() {
					if (mShareListener != null) {
						mShareListener.onProfilConnectCancel(SocialLib.ID_TWITTER);
					}
				}
			});
		} else {
			if (isAdded()) {
				dismiss();
			}
			Intent i = new Intent(fromActivity, TwitterActivity.class);
			i.putExtra("description", content);
			fromActivity.startActivity(i);
		}
	}
	
	/**
	 * Use for Shared on Mail
	 * 
	 * @param content data to push on social
	 */
	private String getMailContent(Bundle content) {

		// Same body as SocialLib.getMailContent. Null and empty values are skipped alike, and the
		// link needs both "link" and "link_name".
		StringBuffer sb = new StringBuffer();
		sb.append("<HTML>");
		sb.append("<HEAD></HEAD>");
		sb.append("<BODY>");
		// DESCRIPTION
		if (content.getString("description_email") != null
				&& !content.getString("description_email").equals("")) {
			sb.append(content.getString("description_email"));
			sb.append("<BR/><BR/>");
		}

		// LINK
		if (content.getString("link") != null && !content.getString("link").equals("")) {
			if (content.getString("link_name") != null
					&& !content.getString("link_name").equals("")) {
				sb.append("<A href=\"");
				sb.append(content.getString("link"));
				sb.append("\">");
				sb.append(content.getString("link_name"));
				sb.append("</A>");
				sb.append("<BR/><BR/>");
			}
		}

		// Source : [Application]
		if (content.getString("action_name") != null && !content.getString("action_name").equals("")) {
			sb.append(fromActivity.getString(R.string.source) + " : ");
			sb.append(content.getString("action_name"));

		}

		sb.append("</BODY>");
		sb.append("</HTML>");

		return sb.toString();
	}
	
	/**
	 * Use for GoogleDialog
	 * 
	 * @param content data to push on social
	 */
	public void shareOnGooglePlus(Bundle content) {
		dismiss();
		Intent shareIntent = new PlusShare.Builder(fromActivity)
		        .setText(content.getString("description"))
		        .setType("text/plain")
		        .setContentUrl(Uri.parse(content.getString("link")))
		        .getIntent();
		fromActivity.startActivity(shareIntent);
	}
	
	/**
	 * Use for open mail application
	 * 
	 * @param content data to push
	 */
	public void shareOnMail(Bundle content) {
		dismiss();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/html");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, content.getString("action_name"));
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getMailContent(content)));

		fromActivity.startActivity(Intent.createChooser(sendIntent, fromActivity.getString(R.string.title) + " : "));
	}
	
	/**
	 * Use for open message application
	 * 
	 * @param content data to push
	 */
	@SuppressLint("NewApi")
	public void shareOnSms(Bundle content) {
		dismiss();
		// "link_name" is used only when "description" is absent.
		String text = content.getString("description");
		if (text == null) {
			text = content.getString("link_name");
		}
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		
		// From API 19 the intent aims at the default SMS app if one is set. Older versions use the
		// mms-sms type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(fromActivity);
			smsIntent.putExtra("sms_body", text);
			if (defaultSmsPackageName != null) {
				smsIntent.setPackage(defaultSmsPackageName);
			}
		} else {
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.putExtra("sms_body", text);
		}
		fromActivity.startActivity(smsIntent);
	}
	
	/**
	 * Use for open all shared application
	 * 
	 * @param content data to push
	 */
	@SuppressLint("NewApi")
	public void shareOnOthers(Bundle content) {
		dismiss();
		String text = content.getString("description");
		if (text == null) {
			text = content.getString("link_name");
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		fromActivity.startActivity(sendIntent);
	}
	
	/**
	 * Use to add link to clipbard
	 * 
	 * @param content data to push
	 */
	public void shareOnClip(Bundle content) {
		dismiss();
		ClipboardManager clipboard = (ClipboardManager) fromActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
		// A missing key shows up as the text "null".
		clipboard.setText(content.getString("link_name") + " " + content.getString("link"));
		Toast.makeText(fromActivity, R.string.clip_ok, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Listener which are called when a service is connected
	 */
	public interface ShareListener {

		/**
		 * Called when a service is successfully connected
		 */
		public abstract void onProfilConnectSuccess(int service);

		/**
		 * Called when an error occured during connection to a service
		 */
		public abstract void onProfilConnectError(int service);

		/**
		 * Called when a service is canceled
		 */
		public abstract void onProfilConnectCancel(int service);
		
		/**
		 * Called when a service is clicked
		 */
		public abstract void onShareClick(int service);
	}
}
