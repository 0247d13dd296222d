/*
 * Shows a dialog that lists share targets and hands the caller's Bundle to the chosen target. An
 * int bitmask picks which entries initSocialList builds, and each tap runs the matching shareOn
 * method, chosen by the entry's id. Facebook and Twitter first log in through SocialUtils if
 * needed, then call their share method again on the owner activity's UI thread. The other targets
 * close the dialog and start a system intent. The two fonts are static, so every instance shares
 * them, and init or setFonts can change them for all.
 */
package com.brimelia.sociallib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.plus.PlusShare;
import com.brimelia.sociallib.facebook.FacebookActivity;
import com.brimelia.sociallib.twitter.TwitterActivity;

import java.util.ArrayList;

public class SocialLib extends Dialog {

    public static final String LOG_TAG = SocialLib.class.getSimpleName();

    /**
     * The OPTION flags are single bits, so callers combine them with |, and initSocialList tests
     * each one on its own.
     */
    public static final int OPTION_FACEBOOK = 1 << 0;
    public static final int OPTION_TWITTER = 1 << 1;
    public static final int OPTION_GOOGLE_PLUS = 1 << 2;
    public static final int OPTION_MAIL = 1 << 3;
    public static final int OPTION_OTHERS = 1 << 4;
    public static final int OPTION_CLIP = 1 << 5;
    /**
     * OPTION_ALL is 1|2|4|8|16 = 31 and leaves out OPTION_CLIP (32), so the copy entry appears
     * only when a caller adds that bit, as in OPTION_ALL | OPTION_CLIP = 63.
     */
    public static final int OPTION_ALL = OPTION_FACEBOOK | OPTION_TWITTER | OPTION_GOOGLE_PLUS
            | OPTION_MAIL | OPTION_OTHERS;

    /**
     * The ID values tag list entries and are what ShareListener receives; they are a separate
     * numbering from the OPTION bits (OPTION_MAIL is 8, ID_MAIL is 4).
     */
    public static final int ID_FACEBOOK = 1;
    public static final int ID_TWITTER = 2;
    public static final int ID_GOOGLE_PLUS = 3;
    public static final int ID_MAIL = 4;
    public static final int ID_OTHERS = 5;
    public static final int ID_CLIP = 6;

    public static final int POST_SUCCESS = 200;
    public static final int POST_ERROR = 201;

    /**
     * Static, so a font loaded or set through one instance is what every later instance sees.
     */
    public static Typeface APP_FONT;
    public static Typeface APP_FONT_BOLD;

    /**
     * Optional; every callback site checks it for null, so a dialog built without a listener
     * simply reports nothing.
     */
    private ShareListener mShareListener;

    /**
     * Built by initSocialList and read by the click listener, so list positions stay valid only
     * until the list is rebuilt.
     */
    private ArrayList<Social> mSocialList;

    /**
     * Init the social library properties
     * 
     * @param fbApiId your application id from facebook
     * @param twConsumerKey your consumer key from twitter
     * @param twConsumerSecret your secret key from twitter
     */
    public SocialLib(Activity context, String fbApiId, String twConsumerKey, String twConsumerSecret) {
        super(context);
        init(context, fbApiId, twConsumerKey, twConsumerSecret);
    }

    public SocialLib(Activity context, String fbApiId, String twConsumerKey,
            String twConsumerSecret, ShareListener shareListener) {
        super(context);
        mShareListener = shareListener;
        init(context, fbApiId, twConsumerKey, twConsumerSecret);
    }

    public void init(Activity context, String fbApiId, String twConsumerKey,
            String twConsumerSecret) {
        // The owner activity must be set here, because the Facebook and Twitter paths use
        // getOwnerActivity to log in, run on the UI thread and start activities.
        setOwnerActivity(context);
        try {
            // Each font loads only while its field is null, so after one successful load later
            // instances reuse it. If the asset fails to load, the exception is ignored and the
            // field stays null, so the next instance tries again.
            if (APP_FONT == null) {
                APP_FONT = Typeface.createFromAsset(context.getAssets(), "HelveticaLTStd-Cond.otf");
            }
            if (APP_FONT_BOLD == null) {
                APP_FONT_BOLD = Typeface.createFromAsset(context.getAssets(),
                        "HelveticaLTStd-BoldCond.otf");
            }
        } catch (Exception e) {
        }
        // Passes the service keys to SocialUtils before any share method can run.
        SocialUtils.InitSociallib(context, fbApiId, twConsumerKey, twConsumerSecret);
    }

    private boolean telephonyExist() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Builds the list lazily with OPTION_ALL when nothing has built it yet; after show it returns
     * the list made from that call's option.
     */
    public ArrayList<Social> getSocialList() {
        if (mSocialList == null) {
            initSocialList();
        }
        return mSocialList;
    }

    /**
     * Replaces the shared fonts for all instances; passing null makes the next init load the asset
     * font again.
     */
    public void setFonts(Typeface tf, Typeface tfBold) {
        APP_FONT = tf;
        APP_FONT_BOLD = tfBold;
    }

    public void initSocialList() {
        initSocialList(OPTION_ALL);
    }

    /**
     * Each call throws away the previous list. Entries are added in the fixed order below,
     * whatever bits are set: option 34 (OPTION_TWITTER | OPTION_CLIP) gives [Twitter, copy].
     */
    public void initSocialList(int option) {
        mSocialList = new ArrayList<Social>();
        if ((option & OPTION_FACEBOOK) == OPTION_FACEBOOK) {
            Social s = new Social();
            s.setSocialId(ID_FACEBOOK);
            s.setSocialName("Facebook");
            s.setSocialImage(R.drawable.icon_facebook);
            mSocialList.add(s);
        }
        if ((option & OPTION_TWITTER) == OPTION_TWITTER) {
            Social s = new Social();
            s.setSocialId(ID_TWITTER);
            s.setSocialName("Twitter");
            s.setSocialImage(R.drawable.icon_twitter);
            mSocialList.add(s);
        }
        if ((option & OPTION_GOOGLE_PLUS) == OPTION_GOOGLE_PLUS) {
            Social s = new Social();
            s.setSocialId(ID_GOOGLE_PLUS);
            s.setSocialName(getContext().getString(R.string.googleplus));
            s.setSocialImage(R.drawable.icon_gplus_disabled);
            mSocialList.add(s);
        }
        if ((option & OPTION_MAIL) == OPTION_MAIL) {
            Social s = new Social();
            s.setSocialId(ID_MAIL);
            s.setSocialName(getContext().getString(R.string.mail));
            s.setSocialImage(R.drawable.icon_email);
            mSocialList.add(s);
        }
        // The generic share entry needs both its bit and the telephony feature, so on a device
        // without telephony OPTION_ALL yields four entries.
        if ((option & OPTION_OTHERS) == OPTION_OTHERS && telephonyExist()) {
            Social s = new Social();
            s.setSocialId(ID_OTHERS);
            s.setSocialName(getContext().getString(R.string.others));
            s.setSocialImage(R.drawable.icon_share);
            mSocialList.add(s);
        }
        if ((option & OPTION_CLIP) == OPTION_CLIP) {
            Social s = new Social();
            s.setSocialId(ID_CLIP);
            s.setSocialName(getContext().getString(R.string.copy));
            s.setSocialImage(R.drawable.icon_clip);
            mSocialList.add(s);
        }
    }

    /**
     * Show dialog with all socials
     * 
     * @param content data to push on social
     */
    public void show(final Bundle content) {
        show(content, OPTION_ALL);
    }

    /**
     * Call once per instance: requestWindowFeature has to run before setContentView, and the list
     * is rebuilt from option on each call.
     */
    public void show(final Bundle content, int option) {
        // Removes the title bar and sets the window to full width, with height fitted to the list.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Rebuilds the list from this call's option, so the adapter and the click listener below
        // index the same list.
        initSocialList(option);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        ListView lv = (ListView) inflater.inflate(R.layout.dialog, null);
        lv.setAdapter(new SocialAdapter(getContext(), R.layout.social_item, mSocialList));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mSocialList as built above, because the adapter was given that
                // same list.
                Social s = mSocialList.get(position);
                // The listener hears about the tap before the share starts, even when the share
                // then needs a login.
                if (mShareListener != null) {
                    mShareListener.onShareClick(s.getSocialId());
                }
                // Dispatch goes by id, not by position, because the entries present depend on
                // option and on telephony.
                if (s.getSocialId() == ID_FACEBOOK) {
                    shareOnFacebook(content);
                } else if (s.getSocialId() == ID_TWITTER) {
                    shareOnTwitter(content);
                } else if (s.getSocialId() == ID_GOOGLE_PLUS) {
                    shareOnGooglePlus(content);
                } else if (s.getSocialId() == ID_MAIL) {
                    shareOnMail(content);
                } else if (s.getSocialId() == ID_OTHERS) {
                    shareOnOthers(content);
                } else if (s.getSocialId() == ID_CLIP) {
                    shareOnClip(content);
                }
            }
        });
        setContentView(lv);
        show();
    }

    /**
     * Use for FACEBOOK
     * 
     * @param content data to push on social
     */
    public void shareOnFacebook(final Bundle content) {
        // When not logged in, nothing is dismissed here: the dialog stays open through the login,
        // and on error or cancel it only notifies the listener.
        if (!SocialUtils.fb_isLogged(getContext())) {
            SocialUtils.fb_login(getOwnerActivity(), new SocialUtils.ConnectionListener() {
                @Override
                public void onProfilConnectError() {
                    if (mShareListener != null) {
                        mShareListener.onProfilConnectError(ID_FACEBOOK);
                    }
                }

                @Override
                public void onProfilConnectSuccess() {
                    // The connection callback may arrive off the UI thread, so both the
                    // notification and the retried share are posted to the owner activity.
                    getOwnerActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mShareListener != null) {
                                mShareListener.onProfilConnectSuccess(ID_FACEBOOK);
                            }
                            // Calls this method again, which checks the login state once more and,
                            // if logged in, takes the share branch.
                            shareOnFacebook(content);
                        }
                    });
                }

                @Override
                public void onProfilConnectCancel() {
                    if (mShareListener != null) {
                        mShareListener.onProfilConnectCancel(ID_FACEBOOK);
                    }
                }
            });
        } else {
            // Once logged in, the dialog closes first, and then FacebookActivity starts with the
            // whole content Bundle under the "description" key.
            dismiss();
            Intent i = new Intent(getContext(), FacebookActivity.class);
            i.putExtra("description", content);
            getOwnerActivity().startActivity(i);
        }
    }

    /**
     * Use for TWITTER
     * 
     * @param content data to push on social
     */
    public void shareOnTwitter(final Bundle content) {
        // Same flow as shareOnFacebook, using the Twitter login and TwitterActivity.
        if (!SocialUtils.tw_isLogged(getContext())) {
            SocialUtils.tw_login(getOwnerActivity(), new SocialUtils.ConnectionListener() {
                @Override
                public void onProfilConnectError() {
                    if (mShareListener != null) {
                        mShareListener.onProfilConnectError(ID_TWITTER);
                    }
                }

                @Override
                public void onProfilConnectSuccess() {
                    getOwnerActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mShareListener != null) {
                                mShareListener.onProfilConnectSuccess(ID_TWITTER);
                            }
                            // This retry runs only after a successful login; error and cancel only
                            // notify the listener.
                            shareOnTwitter(content);
                        }
                    });
                }

                @Override
                public void onProfilConnectCancel() {
                    if (mShareListener != null) {
                        mShareListener.onProfilConnectCancel(ID_TWITTER);
                    }
                }
            });
        } else {
            // Closes the dialog and passes the whole Bundle to TwitterActivity under the
            // "description" key.
            dismiss();
            Intent i = new Intent(getContext(), TwitterActivity.class);
            i.putExtra("description", content);
            getOwnerActivity().startActivity(i);
        }
    }

    /**
     * Use for Shared on Mail
     * 
     * @param content data to push on social
     */
    public static String getMailContent(Context c, Bundle content) {

        // Static so it can build mail text without a dialog. Each section is added only when its
        // value is present and not empty, and values are inserted as they are, without escaping.
        StringBuffer sb = new StringBuffer();
        sb.append("<HTML>");
        sb.append("<HEAD></HEAD>");
        sb.append("<BODY>");
        // DESCRIPTION
        if (content.getString("description_email") != null
                && !content.getString("description_email").equals("")) {
            // With description_email "Hi" and no link or action_name, the body is the HTML shell
            // wrapping "Hi<BR/><BR/>".
            sb.append(content.getString("description_email"));
            sb.append("<BR/><BR/>");
        }

        // LINK
        if (content.getString("link") != null && !content.getString("link").equals("")) {
            // A link is written only when both link and link_name are present; a link without a
            // name adds nothing.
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
        if (content.getString("action_name") != null
                && !content.getString("action_name").equals("")) {
            // Adds a source line, the localized "source" string followed by " : " and the
            // action_name, with no line break after it.
            sb.append(c.getString(R.string.source) + " : ");
            sb.append(content.getString("action_name"));

        }

        sb.append("</BODY>");
        sb.append("</HTML>");

        return sb.toString();
    }

    public void shareOnGooglePlus(Bundle content) {
        dismiss();
        // Uses description as the post text and link as the content URL; the plain dismiss runs
        // first, so the dialog is already closed when the share screen opens.
        Intent shareIntent = new PlusShare.Builder(getContext())
                .setText(content.getString("description")).setType("text/plain")
                .setContentUrl(Uri.parse(content.getString("link"))).getIntent();

        getContext().startActivity(shareIntent);
    }

    /**
     * Use for open mail application
     * 
     * @param content data to push
     */
    public void shareOnMail(final Bundle content) {
        dismiss();
        // Sends mail with action_name as the subject.
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, content.getString("action_name"));
        // Html.fromHtml turns the HTML from getMailContent into styled text, so the extra holds
        // that styled text and not the markup.
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                Html.fromHtml(getMailContent(getContext(), content)));

        // A chooser is always shown, titled with the localized title string followed by " : ".
        getContext().startActivity(
                Intent.createChooser(sendIntent, getContext().getString(R.string.title) + " : "));
    }

    /**
     * Use for open message application
     * 
     * @param content data to push
     */
    @SuppressLint("NewApi")
    public void shareOnSms(final Bundle content) {
        dismiss();
        // Uses description as the message text, falling back to link_name; if both are missing the
        // text is null.
        String text = content.getString("description");
        if (text == null) {
            text = content.getString("link_name");
        }
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);

        // From KitKat on, the intent goes to the default SMS app when one is set; otherwise it
        // stays implicit. Older versions target SMS apps through the MIME type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getContext());
            smsIntent.putExtra("sms_body", text);
            if (defaultSmsPackageName != null) {
                smsIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("sms_body", text);
        }
        getContext().startActivity(smsIntent);
    }

    /**
     * Use for open all shared application
     * 
     * @param content data to push
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void shareOnOthers(final Bundle content) {
        dismiss();
        // Same text choice as shareOnSms: description first, then link_name.
        String text = content.getString("description");
        if (text == null) {
            text = content.getString("link_name");
        }

        // A plain-text ACTION_SEND started directly, with no chooser, so the system decides
        // whether to ask the user.
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        getContext().startActivity(sendIntent);
    }

    /**
     * Use to add link to clipbard
     * 
     * @param content data to push
     */
    @SuppressWarnings("deprecation")
    public void shareOnClip(final Bundle content) {
        dismiss();
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        // Copies link_name and link joined by a space; because this uses string concatenation, a
        // missing key becomes the text "null".
        clipboard.setText(content.getString("link_name") + " " + content.getString("link"));
        Toast.makeText(getContext(), R.string.clip_ok, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every callback receives one of the ID constants. onShareClick fires on each tap, and the
     * connect callbacks fire only on the Facebook and Twitter login paths.
     */
    public interface ShareListener {

        /**
         * Called when a service is clicked
         */
        public abstract void onShareClick(int service);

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
    }

}
