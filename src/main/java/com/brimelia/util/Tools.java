/*
 * Static helpers for an Android app. They cover device and package queries, intents for calls,
 * mail, maps, browser and store pages, string and HTML cleanup, loose type conversion, file and
 * stream utilities, simple HTTP access, and a reminder dialog. The class keeps no instance state.
 * The only shared state is a per-name counter in one SharedPreferences file, which
 * incrementReminder, launchReminder, reminderLaunchCount and reminderLimitReached all read and
 * write. Many helpers build on each other: trimToNull and trimToEmpty use isBlank, cleanHTML uses
 * htmlEntityDecode, getExternalOrCacheDir uses getExternalAppDir and ensureDirectory,
 * queryUrlsTask uses queryUrl, and createHttpsClient uses the nested socket factory.
 */
package com.brimelia.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Every member is static, so callers use the class name and never create an instance.
 */
public class Tools {

	/**
	 * These mirror the DialogInterface button codes, so a click handler's which argument can be
	 * compared against Tools constants directly.
	 */
	public static final int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
	public static final int BUTTON_NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
	public static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;

	/**
	 * The tag resolves to the simple class name, "Tools", and is used by every Log call here.
	 */
	private static final String LOG_TAG = Tools.class.getSimpleName();

	/**
	 * Holds the charset name as a shared constant. The methods below write their own "utf-8"
	 * literals instead.
	 */
	public final static String ENCODING_UTF8 = "utf-8";

	/** Get Hardware ID **/
	public static String getAndroidID(Context context) {
		// Builds the ID in three steps: read the Android ID, swap in the telephony device ID when
		// needed, then hash the result into a UUID and keep only its letters and digits. A UUID
		// string is 36 characters with four hyphens, so the result is always 32 hex characters.
		final String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
    	final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	String uniqueId = androidId;
    	UUID deviceUuid = null;
    	
    	// One fixed Android ID value is treated as unusable, and the telephony device ID replaces
    	// it. If that device ID is null, the null branch below runs.
    	if ("9774d56d682e549c".equals(uniqueId)) {
    		uniqueId =  tm.getDeviceId();
    	}
    	    	
    	// Each value is prefixed with "" so that a null becomes the text "null". Its hashCode can
    	// then be taken without a NullPointerException.
    	if (uniqueId==null) {
    		final String tmDevice = "" + tm.getDeviceId();
    		final String tmSerial = "" + tm.getSimSerialNumber();
    		final String androidId2 = "" + androidId;
    		// The high 64 bits come from the Android ID hash. The low 64 bits combine the device
    		// ID hash, shifted into the upper half, with the SIM serial hash.
    		deviceUuid = new UUID(androidId2.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
    	} else {
    		try {
    			// A name-based UUID always gives the same result for the same bytes, so a stable
    			// source ID gives a stable output ID.
    			deviceUuid = UUID.nameUUIDFromBytes(uniqueId.getBytes("utf8"));
    		} catch (UnsupportedEncodingException e) {
    			throw new RuntimeException(e);
    		}
    	}
    	
    	// Dropping the hyphens yields a compact ID. For example, "123e4567-e89b-..." becomes
    	// "123e4567e89b...".
    	StringBuffer finalUniqueId = new StringBuffer();
    	for(char c : deviceUuid.toString().toCharArray()) {
    		if (Character.isLetter(c) || Character.isDigit(c)) {
    			finalUniqueId.append(c);
    		}
    	}
    	Log.d(LOG_TAG, "FINAL UNIQUE ID : " + finalUniqueId.toString());
    	return finalUniqueId.toString();
    }
	
	/******************************************************************************
	 * checkMarket
	 * Return true if Android Market is available
	 * 
	 ******************************************************************************/
	public static boolean isMarketAvailable(Context context) {
		// Availability means only that the store package is installed. Whether it is enabled or
		// signed in is not checked.
		return isPackageExist(context, "com.android.vending");
	}
	
	/******************************************************************************
	 * isPackageExist
	 * Return true if desired package exist
	 * 
	 ******************************************************************************/
	public static boolean isPackageExist(Context ctx, String targetPackage){
	    PackageManager pm = ctx.getPackageManager();
	    // Scans every installed application and compares package names exactly. The cost grows
	    // with the number of installed apps.
	    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages) {
	      if(packageInfo.packageName.equals(targetPackage))
	        return true;
	    }
	    return false;
	  }
	  
	
	/******************************************************************************
	 * getVersion
	 * Return version name of the current application
	 * 
	 ******************************************************************************/
	public static String getVersion(Context context) {
		// The empty default is returned when the app's own package cannot be found. The lookup
		// flag does not affect versionName.
		String versionName = "";
		try {
		      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		      versionName = pi.versionName;
		} catch (NameNotFoundException e) {
		      e.printStackTrace();
		}
		return versionName;
	}
	
	/******************************************************************************
	 * hasTelephony
	 * Return true if the device has telephony
	 * 
	 ******************************************************************************/
	public static boolean hasTelephony(Context context) {
		  // Returns false only when the phone type is PHONE_TYPE_NONE. Any other radio type counts
		  // as telephony.
		  boolean telephony = true;
		  TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		  if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
		      telephony = false;
		  }
		  return telephony;
	}

	/**
	 * Initiate phone call.
	 * Requires a permission.
	 *  <uses-permission android:name="android.permission.CALL_PHONE" /> 
	 */
	public static void makeACall(Context context, String number) throws ActivityNotFoundException {
		// ACTION_CALL dials immediately instead of opening the dialer. The number is not escaped,
		// so it must already be valid in a tel: URI.
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + number));
		context.startActivity(callIntent);
	}

	/**
	 * Send an e-mail message.
	 */
	public static void sendEmail(Context context, String mail, String subject, String body) throws ActivityNotFoundException {
		// The address is wrapped in a one-element array because EXTRA_EMAIL expects a String array
		// of recipients.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// This MIME type limits the chooser to apps that handle e-mail messages.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mail });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		// Wrapping the intent in a chooser always shows a picker titled "Send mail...", even when
		// only one mail app is installed.
		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	/**
	 * Launch external application Google maps with provided geo location.
	 * 
	 */
	public static void launchGoogleMaps(Context context, double latitude, double longitude, String label) {
		// A 0,0 center with a q= query puts a labeled pin at the coordinates. For example, 48.85,
		// 2.35 and "Home" give "geo:0,0?q=48.85,2.35(Home)".
		final String geo = "geo:0,0?q=" + Double.toString(latitude) + "," + Double.toString(longitude) + "(" + label + ")";
		final Uri uri = Uri.parse(geo);
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		// NEW_TASK lets this be called with a non-Activity context, such as an Application or
		// Service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Get URL schema for specified drawable resource id.
	 * The resource has to exist otherwise exception will be thrown during access to the URL.
	 */
	public static String getUrlToDrawableRes(Context context, int resourceId) {
		return getUrlToResource(context, "drawable", resourceId);
	}

	/**
	 * Get URL schema for specified raw resource id.
	 * The resource has to exist otherwise exception will be thrown during access to the URL.
	 */
	public static String getUrlToRawRes(Context context, int resourceId) {
		return getUrlToResource(context, "raw", resourceId);
	}

	/**
	 * Get URL schema for specified resource id.
	 * The resource has to exist otherwise exception will be thrown during access to the URL.
	 * 
	 * @param type Resource type (ie. raw, drawable, ...)
	 * @param resourceId The resource id.
	 * @return URL schema, ie. 'android.resource://com.example.example/raw/12345'
	 */
	private static String getUrlToResource(Context context, String type, int resourceId) {
		return (ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + type + "/" + resourceId);
	}
	
	
    /**
     * Returns the relative time span string of the given date compared to now.
     * @return String of relative datetime span of long date
     */
    public static CharSequence getRelativeTime(final long date) {
        // The current time is taken once. DateUtils measures the span between this value and date.
        final long now = new GregorianCalendar().getTime().getTime();
        if (isYesterday(date)) {
            final Calendar today = Calendar.getInstance();
            final Calendar someDate = Calendar.getInstance();
            someDate.setTimeInMillis(date);
            someDate.set(someDate.get(Calendar.YEAR), someDate.get(Calendar.MONTH), someDate.get(Calendar.DAY_OF_MONTH), today.get(Calendar.HOUR_OF_DAY) - 1, someDate.get(Calendar.MINUTE));
        }
        // A minimum resolution of one second and the abbreviated format give short strings such as
        // "5 min. ago". Future dates produce "in ..." forms.
        return DateUtils.getRelativeTimeSpanString(date, now, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    /**
     * Check if an instance of Calendar is setup with yesterday
     * @return boolean value of the above test
     */
    public static boolean isYesterday(final long date) {
        // Works on calendar days, not a 24-hour window. A time at 00:01 today is not yesterday,
        // while 00:01 yesterday is.
        final Calendar someDate = Calendar.getInstance();
        someDate.setTimeInMillis(date);
        final Calendar yesterday = Calendar.getInstance();
        // add() rolls over month and year boundaries. On January 1, "yesterday" is December 31 of
        // the previous year, so the year comparison still holds.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        return (yesterday.get(Calendar.YEAR) == someDate.get(Calendar.YEAR)) &&
               (yesterday.get(Calendar.DAY_OF_YEAR) == someDate.get(Calendar.DAY_OF_YEAR));
    }
    
    /**
     * Read string from reader.
     * 
     * @param reader The reader to read from
     * @return Readed string.
     * @exception IOException
     */
    public static String readString(Reader reader) throws IOException {
    	// Appends "\n" after every line, including the last one. For example, input "a\nb" returns
    	// "a\nb\n", and "a\r\nb" returns the same text.
    	StringBuilder result = new StringBuilder();
        BufferedReader br = null;
    	try {
    		br = new BufferedReader(reader);
    		String line;
    		while ((line = br.readLine()) != null)
    			result.append(line).append("\n");
    		return result.toString();
    	} finally {
    		// Closing the BufferedReader also closes the caller's reader. It must not be used
    		// after this call.
    		close(br);
    	}
    }
    
    public static String trimWhitespaces(final String string) {
    	// Only trailing whitespace is removed, because the pattern is anchored at $. Leading
    	// spaces stay, so "  hi \n" becomes "  hi".
    	return string.replaceAll("\\s+$", "");
    }

    public static String stripTags(final String string) {
		// Each tag match stops at the first '>', so "<b>x</b>" becomes "x". Text between tags is
		// kept.
		return string.replaceAll("\\<\\/?[^>]*>", "");
    }
    
    /**
     * Clean HTML entities and tags such as &#215; &amp; &nbsp; from string.
     * @param string String to clean
     * @return Cleared String
     */
    public static String cleanHTML(final String string) {
    	// Numeric entities are decoded first, then tags are stripped. &nbsp; and &amp; are removed
    	// rather than replaced, so "a&nbsp;b" becomes "ab".
    	return htmlEntityDecode(string)
    		.replaceAll("\\<.*?>", "")
    		.replaceAll("&nbsp;", "")
    		.replaceAll("&amp;", "")
    		.trim();
    }
    
	public static String htmlEntityDecode(final String s) {
		// Decodes numeric entities only; named ones such as &amp; are left alone. If nothing was
		// decoded, the input comes back unchanged. For example, "&#65;b" gives "Ab".
		final StringBuffer sb = new StringBuffer();
		// pos marks the end of the input already copied to sb. start is the index of the current
		// "&#".
		int pos = 0, start;

		while ((start = s.indexOf("&#", pos)) != -1) {
			// Without a closing ';' after the "&#", no later entity can be complete, so decoding
			// stops and the rest is copied as-is.
			int x = s.indexOf(';', start);
			if (x == -1)
				break; // none found

			// -1 means no digit has been seen yet. This lets "&#;" be told apart from "&#0;",
			// which decodes to character 0.
			int charval = -1;
			int i = start + 2;
			while (i < x) {

				char c = s.charAt(i);
				if ('0' <= c && c <= '9')
					charval = (charval == -1 ? 0 : charval * 10) + c - '0';
				else
					break;

				i++;
			}

			// Any non-digit before the ';' invalidates the entity. For "&#x41;", i stops at 'x',
			// so the text is left unchanged.
			if (i != x)
				charval = -1;

			if (charval != -1) {
				// Copies the text between the previous entity and this one, then the decoded
				// character, and skips past the ';'.
				sb.append(s, pos, start);
				sb.append((char) charval);
				pos = x + 1;
			} else {
				// For an invalid entity, copies up to the first non-digit and resumes the search
				// there. The loop always moves forward, because i is at least start + 2.
				for (int k = pos; k < i; k++)
					sb.append(s.charAt(k));
				pos = i;
			}
		}
		// sb is non-empty only if something was copied, so the unprocessed tail is appended.
		// Otherwise the original reference is returned.
		if (sb.length() != 0) {
			sb.append(s.substring(pos, s.length()));
			return sb.toString();
		}

		return s;
	}
	
	public static String toUpperCaseFirstLetter(final String text){
		// text must be non-empty, because substring(0, 1) throws on "". Upper-casing uses French
		// locale rules regardless of the device locale.
		return (text.substring(0,1)).toUpperCase(Locale.FRANCE) + text.substring(1);
	}
	
	public static int indexOfExpr(final String text, final String expr, final int start){
		// The pattern is compiled on every call, so repeated searches with the same expression pay
		// this cost each time.
		Pattern p = Pattern.compile(expr);
		Matcher m = p.matcher(text);
		// find(start) resets the matcher and searches from start. A start beyond the text length
		// throws IndexOutOfBoundsException.
		if (m.find(start)){
			return m.start();
		}
		
		return -1;
	}

	public static int indexOfExpr(final String text, final String expr){
		return indexOfExpr(text, expr, 0);
	}
	
	public static String extractExpr(final String text, final String expr, final int start){
		Pattern p = Pattern.compile(expr);
		Matcher m = p.matcher(text);
		if (m.find(start)){
			// Returns the whole match (group 0). null means no match was found, so callers must
			// check for it.
			return m.group();
		}
		
		return null;
	}
	
	public static String extractExpr(final String text, final String expr){
		return extractExpr(text, expr, 0);
	}
	
	public static String removeTags(final String str){
		// The lazy .*? stops at the first '>' but cannot cross line breaks, so a tag spread over
		// several lines stays in the text.
		return str.replaceAll("\\<.*?\\>", "");
	}
	
    public static Spanned correctLinkPaths(String domain, Spanned spantext){
        // Gathers spans of every type, but only URLSpans are replaced. Each replacement keeps its
        // original start, end and flags.
        Object[] spans=spantext.getSpans(0, spantext.length(), Object.class);
        for (Object span : spans) {
            int start=spantext.getSpanStart(span);
            int end=spantext.getSpanEnd(span);
            int flags=spantext.getSpanFlags(span);
            // The spantext argument must actually be Spannable, such as a SpannableString, or the
            // casts below throw ClassCastException.
            if(span instanceof URLSpan){
                URLSpan urlSpan = (URLSpan)span;
                // Any URL starting with "http", including https, is left alone. Relative links get
                // domain prefixed: "/a" becomes domain + "/a", and "a" becomes domain + "/a".
                if (!urlSpan.getURL().startsWith("http")){
                	if (urlSpan.getURL().startsWith("/")){
                		urlSpan=new URLSpan(domain+urlSpan.getURL());
                	} else {
                		urlSpan=new URLSpan(domain+"/"+urlSpan.getURL());
                	}
                }
                ((Spannable) spantext).removeSpan(span);
                ((Spannable) spantext).setSpan(urlSpan, start, end, flags);
            }
        }
        return spantext;
    }

	public static String truncate(String str, int numCharToTruncate){
		 // Returns at most numCharToTruncate characters. Shorter strings are returned whole. A
		 // negative count throws.
		 return str.substring(0, 
				 				(str.length() < numCharToTruncate ? str.length() : numCharToTruncate));
	}
	
	public static String truncateByWord(String str, int numCharToTruncate){
		 // Cuts to the limit, then drops the final space and the partial word after it. For
		 // example, "hello big world" with 12 gives "hello big wo", which becomes "hello big".
		 // Text with no space is kept as cut.
		 return truncate(str, numCharToTruncate).replaceAll(" ([^ ])+$", "");
	}
	    
	
	/**
	 * URL-escape given string.
	 */
	public static String encodeUTF8(String data) {
		String result;
		try {
			// Uses form encoding, so spaces become "+". For example, "a b&c" becomes "a+b%26c".
			result = java.net.URLEncoder.encode(data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			result = data;
		}
		return result;

	}

	/**
	 * URL-unescape given string.
	 */
	public static String decodeUTF8(String data) {
		String result;
		try {
			result = java.net.URLDecoder.decode(data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			result = data;
		}
		return result;

	}

	public static boolean isEmailValid(String email) {

		Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();

	}

	/**
	 * Checks if the given string is blank, which in this case means empty or
	 * only whitespace(s).
	 */
	public static boolean isBlank(String string) {
		// A null value also counts as blank. Whitespace is whatever String.trim removes, meaning
		// characters up to U+0020.
		return string == null || "".equals(string.trim());
	}

	/**
	 * Trims the specified string to be null if it consists of white spaces only,
	 * or return the trimmed version otherwise.
	 */
	public static String trimToNull(String string) {
		// For example, "  x " gives "x", and "   " or null gives null.
		return (isBlank(string) ? null : string.trim());
	}

	/**
	 * Trims the specified string to be empty if it consists of white spaces only,
	 * or return the trimmed version otherwise.
	 */
	public static String trimToEmpty(String string) {
		// For example, "  x " gives "x", and "   " or null gives "".
		return (isBlank(string) ? "" : string.trim());
	}

	/**
	 * URL-escapes a given string by using the UTF-8 encoding. This is necessary
	 * to use an UTL part in a query string for instance.
	 */
	public static String urlEncode(String string) {
		// Unlike encodeUTF8, this passes null through instead of calling the encoder with it.
		if (string == null) {
			return null;
		}
		try {
			return URLEncoder.encode(string, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return string;
		}
	}

	/**
	 * Restores the original UTF-8 string from a string that has been encoded
	 * with urlEncode(). This is necessary to restore the original value of an
	 * transferred URL.
	 */
	public static String urlDecode(String string) {
		if (string == null) {
			return null;
		}
		try {
			// The decoder turns "+" into a space, so this reverses urlEncode. Malformed %
			// sequences throw IllegalArgumentException.
			return URLDecoder.decode(string, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return string;
		}
	}

	/**
	 * Convert string into a byte array using UTF-8.
	 *
	 * @return the byte array
	 * @throws NullPointerException if the string is null
	 * @see String#getBytes(String)
	 */
	public static byte[] toBytes(String string) {
		if (string == null) {
			throw new NullPointerException("Parameter 'string' cannot be null.");
		}
		try {
			return string.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Platform doesn't support utf-8", e);
		}
	}

	/**
	 * Read the content of a stream into a String.
	 * 
	 * @param inputStream the input stream to read
	 * @return The content of the input stream, or null if the stream is null
	 * @throws IOException if unable to read the stream
	 */
	public static String fromInputStream(InputStream inputStream) throws IOException {
		// Returns the whole stream as one string decoded as UTF-8.
		if (inputStream == null) {
			return null;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
			StringBuilder response = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Line breaks are dropped, not kept. For example, "a\nb" becomes "ab", unlike
				// readString.
				response.append(line);
			}
			return response.toString();
		} finally {
			// A failure to close is only logged. Read errors still reach the caller, and the input
			// stream is closed along with the reader.
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable t) {
					Log.w(LOG_TAG, "Unable to close stream, continuing on...", t);
				}
			}
		}
	}
	
	/**
	 * 
	 * Join each element of given string list with commas
	 */
	public static String join(List<String> list) {
		// For example, ["a", "b"] gives "a,b" and an empty list gives "". Null elements appear as
		// "null", and no escaping is done for commas inside elements.
		if (list != null) {
			StringBuilder joined = new StringBuilder();
			boolean first = true;
			for (String element : list) {
				if (first) {
					first = false;
				} else {
					joined.append(",");
				}
				joined.append(element);
			}

			return joined.toString();
		}
		return null;
	}
	

	/**
	 * Detect SD Card in device
	 * @return <li>true : if there is a SD card</li>
	 * 		   <li>false : if there is not a SD card</li>
	 */
	public static boolean isSdCardPresent() {
		String ext = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts. Read-only mounts (MEDIA_MOUNTED_READ_ONLY) report no card.
		return ext.equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Open external web browser
	 * @param urlStr URL address string to open (Eg: "http://stackoverflow.com")
	 */
	public static void openBrowser(Context ctx, String urlStr) {
		// No NEW_TASK flag is set, so a non-Activity context needs the flag overload below.
		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlStr));
		ctx.startActivity(myIntent);
	}
	
	/**
	 * Open external web browser
	 * @param urlStr URL address string to open (Eg: "http://stackoverflow.com")
	 */
	public static void openBrowser(Context ctx, String urlStr, int flag) {
		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlStr));
		// setFlags replaces all flags on the intent. For example, pass FLAG_ACTIVITY_NEW_TASK when
		// calling from an Application context.
		myIntent.setFlags(flag);
		ctx.startActivity(myIntent);
	}
	
	/**
	 * 
	 * Open gmail application directly when the method startActivity called
	 */
	public static Intent getGmailIntent() {
		// The intent names a fixed package and activity class. Starting it throws
		// ActivityNotFoundException when that app is not installed.
		Intent mailClient = new Intent(Intent.ACTION_VIEW);
		mailClient.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivity");
		return mailClient;
	}
	
	/**
	 * Redirect to market application
	 */
	public static Intent getMarketAppIntent(Context ctx, String manufacturer, String appName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// For the one hard-coded manufacturer (case-insensitive), the intent searches the store by
		// appName. Every other device opens this package's details page.
		if (manufacturer.equalsIgnoreCase("archos"))
			intent.setData(Uri.parse("market://search?q=" + appName));
		else {
			intent.setData(Uri.parse("market://details?id=" + ctx.getPackageName()));
		}
		return intent;
	}
	
	
	/**
	 * Redirect to market application
	 */
	public static Intent getMarketAppIntent(Context ctx, String appName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Same rule as the overload above, but the manufacturer comes from UtilsAccessor instead
		// of a parameter.
		if (UtilsAccessor.getUtilsAccessor().getManufacturer().equalsIgnoreCase("archos"))
			intent.setData(Uri.parse("market://search?q=" + appName));
		else {
			intent.setData(Uri.parse("market://details?id=" + ctx.getPackageName()));
		}
		return intent;
	}
	
	
	/**
	 * Return current locale language for the application
	 */
	public static String getLocalLang() {
		return Locale.getDefault().getLanguage();
	}
	
	
	public static long getLocalTimeZoneOffset() {
		Calendar cal = Calendar.getInstance();
		// ZONE_OFFSET is the standard offset in milliseconds, without daylight saving. For
		// example, UTC+1 returns 3600000 even in summer.
		return cal.get(Calendar.ZONE_OFFSET);
	}
	
	
	/**
	 * Return current version name of currently app
	 */
	public static String getAppVersion(Context ctx) {
		PackageInfo pInfo;
		String version = "";
		try {
			// Flag 0 is enough here, because versionName is always filled in.
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
	
	/**
	 * Log available memory of the device
	 */
	public static void displayFreeMem(Context ctx) {
		final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Activity.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// 1048576 is 1024 × 1024, so the logged value is whole mebibytes, rounded down.
		long availableMegs = mi.availMem / 1048576L;
		Log.d(LOG_TAG, "RAM available = " + availableMegs);
	}
	
	/**
	 * Get user agent of currently browser 
	 * @param ctx Context Activity
	 */
	public static String getUserAgent(Context ctx) {
		// A throwaway WebView is built only to read its default user-agent string. The result is
		// URL-encoded so it can go into a query string.
		WebView wv = new WebView(ctx);
		String user_agent = wv.getSettings().getUserAgentString();
		if (user_agent != null) {
			try {
				return URLEncoder.encode(user_agent, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Also returned when encoding fails.
		return "android";
	}
	
	public static void putObjectInBundle(Bundle bundle, String key, Object v) {
		// The order of checks decides which put method is used. Bundle is tested before
		// Parcelable, String before CharSequence, and Parcelable before Serializable. A Character
		// therefore goes through putSerializable. A null value adds nothing, and an unsupported
		// type throws.
		if (v != null) {
			if (v instanceof String) { bundle.putString(key, (String) v); }
			else if (v instanceof Integer) { bundle.putInt(key, (Integer) v); }
			else if (v instanceof Bundle) { bundle.putBundle(key, (Bundle) v); }
			else if (v instanceof Parcelable) { bundle.putParcelable(key, (Parcelable) v); }
			else if (v instanceof Short) { bundle.putShort(key, (Short) v); }
			else if (v instanceof Long) { bundle.putLong(key, (Long) v); }
			else if (v instanceof Float) { bundle.putFloat(key, (Float) v); }
			else if (v instanceof Double) { bundle.putDouble(key, (Double) v); }
			else if (v instanceof Boolean) { bundle.putBoolean(key, (Boolean) v); }
			else if (v instanceof CharSequence) { bundle.putCharSequence(key, (CharSequence) v); }
			else if (v instanceof SparseArray<?>) { bundle.putSparseParcelableArray(key, (SparseArray<Parcelable>) v); }
			else if (v instanceof boolean[]) { bundle.putBooleanArray(key, (boolean[]) v); }
			else if (v instanceof byte[]) { bundle.putByteArray(key, (byte[]) v); }
			else if (v instanceof String[]) { bundle.putStringArray(key, (String[]) v); }
			else if (v instanceof Parcelable[]) { bundle.putParcelableArray(key, (Parcelable[]) v); }
			else if (v instanceof int[]) { bundle.putIntArray(key, (int[]) v); }
			else if (v instanceof long[]) { bundle.putLongArray(key, (long[]) v); }
			else if (v instanceof Byte) { bundle.putByte(key, (Byte) v); }
			else if (v instanceof Serializable) { bundle.putSerializable(key, (Serializable) v); }
			else { throw new RuntimeException("Tools.putObjectInBundle: unable to put value "+ v); }
		}
	}

	public static void startRunnable(Runnable runnable) {
		// Each call creates and starts a new thread with no pool and no limit.
		Thread t = new Thread(runnable);
		t.start();
	}

	public static <T> Future<T> startCallable(Callable<T> callable) {
		// The FutureTask is started on its own thread. get() on the returned Future blocks, and an
		// exception from the callable arrives wrapped in ExecutionException.
		FutureTask<T> fs = new FutureTask<T>(callable);
		Thread t = new Thread(fs);
		t.start();
		return fs;
	}
	
	
	/**
	 * create http client with ssl support
	 */
	public static DefaultHttpClient createHttpsClient() {
		DefaultHttpClient ret = null;
		try {
			// Loading with null creates an empty key store. It is handed to the superclass, while
			// the sockets come from the subclass's own TLS context.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			// Browser-compatible matching allows a wildcard to cover one or more subdomain levels.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// The thread-safe manager lets one client be shared across threads, with the registry
			// mapping http to port 80 and https to port 443.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			ret = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			// Any failure while building the TLS setup falls back to a default client with the
			// library's standard schemes.
			ret = new DefaultHttpClient();
		}
		return ret;
		
	}
	
	
	public static InputStream postHttp(String url, List<NameValuePair> nvps) throws IOException {
		// Create a new HttpClient and Post Header
		HttpPost httppost = new HttpPost(url);
		// Builds a form-encoded body from the pairs.
		httppost.setEntity(new UrlEncodedFormEntity(nvps));
		HttpClient httpclient = new DefaultHttpClient();
		// execute HTTP post request
		HttpResponse response = httpclient.execute(httppost);
		// The status code is not checked, so an error page's body is returned the same way. The
		// caller must close the stream. A new client is created on every call.
		return response.getEntity().getContent();
	}
	

	public static InputStream getHttp(String url) throws IOException {
		// Same pattern as postHttp: a fresh client per call, and the status is not checked. The
		// caller owns and must close the returned stream.
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();
		return entity.getContent();
	}
	
	public static void queryUrl(String url) throws IOException {
		URL address = new URL(url);
		final URLConnection conn = address.openConnection();
		// Fetching the input stream is what sends the request. For HTTP, an error status makes
		// this throw IOException instead of returning.
		final InputStream in = conn.getInputStream();
		// don't really care about the result, just that it happens.
		in.close();
	}

	/**
	 * Create an async task that will query a list of URLs
	 *
	 * @return the task, not yet executed; its result is the first IOException met, or null
	 */
	public static AsyncTask<String, Void, IOException> queryUrlsTask() {
		// Run it with execute(url1, url2, ...).
		AsyncTask<String, Void, IOException> task = new AsyncTask<String, Void, IOException>() {
			@Override
			protected IOException doInBackground(String... params) {
				IOException ex = null;
				for (String url : params) {
					// URLs are queried one after another in argument order.
					try {
						queryUrl(url);
					} catch (IOException e) {
						ex = e;
						// Stops at the first failure, so later URLs are not queried. Returning
						// null means every URL succeeded.
						break;
					}
				}
				return ex;
			}
		};
		return task;
	}

	/**
	 * Creates the directory if needed and checks that it is writable by
	 * creating and deleting a <code>.nomedia</code> file in it.
	 *
	 * @param directory to check for file writability
	 * @return the directory, or null if it is not writable
	 */
	public static File ensureDirectory(File directory) {
		try {
			if (!directory.exists()) {
				// The result of mkdirs is ignored. A directory that cannot be created shows up
				// below when the test file fails.
				directory.mkdirs();
			}

			final File test = new File(directory, ".nomedia");
			try {
				// Throws IOException when the directory is missing or not writable. If the file
				// already exists, it returns false without throwing, and that still counts as
				// success.
				test.createNewFile();
			} catch (IOException e) {
				throw e;
			} finally {
				// The test file is removed whether or not creation succeeded.
				test.delete();
			}
		} catch (IOException e) {
			// Returns null to signal that the directory is not usable.
			directory = null;
		}
		return directory;
	}

	/**
	 * Safely close closeable
	 */
	public static void close(Closeable stream) {
		// Null streams are ignored, and any exception from close is swallowed, so cleanup cannot
		// hide an earlier exception.
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}
		
	/**
	 * Wrap the given stream in a buffered stream.
	 * 
	 * @param input the input stream
	 * @param bufferSize the buffer size
	 * @return the stream
	 * @throws IOException
	 */
	public static InputStream getFullContent(InputStream input, int bufferSize) throws IOException {
		// Nothing is read here. The stream is only wrapped, and reads are buffered in chunks of
		// bufferSize.
		return new BufferedInputStream(input, bufferSize);
	}
	
	/**
	 * Return the number of byte required by a file to be stored on the disk.
	 * 
	 * @param file The file
	 * @return The number of bytes
	 */
	public static long fullSize(File file) {
		// Adds up File.length of every regular file beneath the given path. For example, a folder
		// with files of 10 and 20 bytes gives 30. Null or missing paths give 0.
		long size = 0;
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					size += fullSize(f);
				}
			} else {
				size = file.length();
			}
		}
		return size;
	}
	
	/**
	 * Delete a file/folder.
	 * 
	 * @param file The file/folder to delete.
	 */
	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				// Children are deleted first, because File.delete fails on a non-empty directory.
				for (File f : file.listFiles()) {
					deleteFile(f);
				}
			}
			// The result of delete is ignored, so failures are silent.
			file.delete();
		}
	}

	/**
	 * Copy a stream from is to os.
	 * 
	 * @param is The input stream
	 * @param os The output stream
	 * @throws IOException
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		// Uses a 2048-byte buffer.
		copyStream(is, os, 2048);
	}
	
	/**
	 * Copy a stream from is to os.
	 * 
	 * @param is The input stream
	 * @param os The output stream
	 * @throws IOException
	 */
	public static void copyStream(InputStream is, OutputStream os, int bufferSize) throws IOException {
		// The buffer is reused for each read. Only len bytes are written, since a read may fill
		// the buffer partly.
		final byte[] buf = new byte[bufferSize];
		while (true) {
			int len = is.read(buf);
			if (len == -1) {
				break;
			}
			os.write(buf, 0, len);
		}
		// Flushes the output but closes neither stream. The caller keeps ownership of both.
		os.flush();
	}
	
	public static boolean hasSDCard() {
		// Same test as isSdCardPresent: only MEDIA_MOUNTED counts.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static File getExternalAppDir(Application app) {
		File sdcard = Environment.getExternalStorageDirectory();
		// The folder is named after the package and placed at the root of external storage.
		File appdatas = new File(sdcard, app.getPackageName());
		if (!appdatas.exists()) {
			// mkdir creates only the last level, and its result is ignored. The returned File may
			// point to a folder that does not exist.
			appdatas.mkdir();
		}
		return appdatas;
	}

	public static File getExternalOrCacheDir(Activity context, String path) {
		File sdcardDir = getExternalAppDir(context.getApplication());
		File file = new File(sdcardDir, path);
		// ensureDirectory creates the folder and checks that it is writable. On failure, the same
		// relative path is used under the app's cache directory.
		if (ensureDirectory(file) == null) {
			// The cache-side folder is neither created nor tested here.
			file = new File(context.getCacheDir(), path);
		}
		return file;
	}
	
	public static void noTitle(Activity activity) {
		// Must be called before setContentView. After content is added, requestWindowFeature
		// throws.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public static void noTitle(Dialog dialog) {
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	/**
	 * Returns the View of an activity.
	 */
	public static View getContentView(Activity activity) {
		// This is the window's top-level decor view, not the layout passed to setContentView.
		return activity.getWindow().getDecorView();
	}
	
	public static String collectionToString(Collection<?> collection, boolean newLinesBetweenEntries, Selector<String> stringSelector) {
		if (collection != null) {
			// Null selects a default selector built from Object.class and "toString".
			if (stringSelector == null) stringSelector = new Selector<String>(Object.class, "toString");
			StringBuilder sb = new StringBuilder();
			sb.append('[');
			Iterator<?> it = collection.iterator();
			while (it.hasNext()) {
				Object object = it.next();
				sb.append(stringSelector.invoke(object));
				// With newlines, every entry, including the last, gets ",\n", so [a, b] gives
				// "[a,\nb,\n]". Without newlines it gives "[a, b]". A null collection gives "".
				if (newLinesBetweenEntries) {
					sb.append(",\n");
				}
				else if (it.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append(']');
			return sb.toString();
		}
		return "";
	}
	
	public static <K, V> Map<K, V> newHashMap(K key, V value) {
	    // Initial capacity 1 keeps a single-entry map small.
	    HashMap<K, V> res = new HashMap<K, V>(1);
	    res.put(key, value);
	    return res;
	}
	
	public static String mapToString(Map<?, ?> map, boolean newLinesBetweenEntries, Selector<String> keyStringSelector, Selector<String> valueStringSelector) {
		if (map != null) {
			// Null selectors are replaced independently with the same default as
			// collectionToString.
			if (keyStringSelector == null) keyStringSelector = new Selector<String>(Object.class, "toString");
			if (valueStringSelector == null) valueStringSelector = new Selector<String>(Object.class, "toString");
			StringBuilder sb = new StringBuilder();
			sb.append('{');
			Iterator<?> it = map.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				Object value = map.get(key);
				sb.append(keyStringSelector.invoke(key));
				sb.append(": ");
				sb.append(valueStringSelector.invoke(value));
				// The separator rule matches collectionToString. For example, {k=v, x=y} without
				// newlines gives "{k: v, x: y}", in the map's iteration order.
				if (newLinesBetweenEntries) {
					sb.append(",\n");
				}
				else if (it.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append('}');
			return sb.toString();
		}
		return "";
	}
	
	public static boolean objectIn(Object object, Object... objects) {
		// The varargs form allows calls like objectIn(x, "a", "b").
		return arrayContains(objects, object);
	}
	
	public static boolean arrayContains(Object[] array, Object element) {
		boolean result = false;
		for (Object object : array) {
			// equals is called on each array entry, so the array must not contain null. A null
			// element argument simply never matches.
			if (object.equals(element)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public static boolean arrayContainsAll(Object[] array, Collection<?> objects) {
		// An empty collection returns true. Each lookup is a linear scan, so the cost grows with
		// array size times collection size.
		boolean result = true;
		for (Object object : objects) {
			if (!arrayContains(array, object)) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	public static int arrayIndexOf(Object[] array, Object element) {
		int i;
		for (i=0; i<array.length; i++) {
			// Returns the first index where equals matches. Null array entries throw, as in
			// arrayContains.
			if (array[i].equals(element)) return i;
		}
		return -1;
	}
	
	public static int arrayLastIndexOf(Object[] array, Object element) {
		int i;
		for (i=array.length-1; i>=0; i--) {
			// Scans from the end, so it returns the last matching index, or -1 when nothing
			// matches.
			if (array[i].equals(element)) return i;
		}
		return -1;
	}
	
	public static boolean getBoolean(Object value, boolean fallback) {
		if (value != null) {
			// A Boolean is returned as-is. A String must equal "true" or "false", ignoring case.
			// Anything else, including numbers and "yes", gives fallback.
			if (value instanceof Boolean) return (Boolean)value;
			else if (value instanceof String) {
				String strValue = value.toString();
				if (strValue.equalsIgnoreCase("true")) return true;
				else if (strValue.equalsIgnoreCase("false")) return false;
			}
		}
		return fallback;
	}
	
	public static boolean getBoolean(Object value) { return getBoolean(value, false); }
	
	
	public static int getInt(Object value, int fallback) {
		if (value != null) {
			// Numbers are truncated by intValue, so 3.9 gives 3. The string "3.9" fails to parse
			// and gives fallback.
			if (value instanceof Number) return ((Number)value).intValue();
			else if (value instanceof String) {
				String strValue = value.toString();
				try {
					return Integer.parseInt(strValue);
				} catch (NumberFormatException e) {}
			}
		}
		return fallback;
	}
	
	public static int getInt(Object value) { return getInt(value, 0); }
	
	
	public static long getLong(Object value, long fallback) {
		if (value != null) {
			// Numbers convert through longValue. Strings must be whole decimal numbers, and
			// anything else gives fallback.
			if (value instanceof Number) return ((Number)value).longValue();
			else if (value instanceof String) {
				String strValue = value.toString();
				try {
					return Long.parseLong(strValue);
				} catch (NumberFormatException e) {}
			}
		}
		return fallback;
	}
	
	public static long getLong(Object value) { return getLong(value, 0); }
	
	
	public static double getDouble(Object value, double fallback) {
		if (value != null) {
			if (value instanceof Number) return ((Number)value).doubleValue();
			else if (value instanceof String) {
				String strValue = value.toString();
				try {
					// parseDouble accepts forms like "1e3" and "NaN" and ignores surrounding
					// spaces.
					return Double.parseDouble(strValue);
				} catch (NumberFormatException e) {}
			}
		}
		return fallback;
	}
	
	/**
	 * NaN as the default lets callers tell a missing value apart from a real 0. Test it with
	 * Double.isNaN, because NaN != NaN.
	 */
	public static double getDouble(Object value) { return getDouble(value, Double.NaN); }

	
	public static String getString(Object value, String fallback) {
		// Any non-null object gives its toString, so a Boolean gives "true" or "false".
		return (value != null ? value.toString() : fallback);
	}
	
	public static String getString(Object value) { return getString(value, ""); }
	

	/*
	 * Reminder
	 */
	private static final String REMINDER_PREFS_NAME = "com.brimelia.util.Reminder";
	public static void incrementReminder(Context context, String name, int maxLaunchCount) {
		// The assert is checked only when assertions are enabled. The counter -1 means the
		// reminder was closed for good, and counting stops once maxLaunchCount is reached.
		assert(maxLaunchCount > 0);
		SharedPreferences prefs = context.getSharedPreferences(REMINDER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		int launchCount = prefs.getInt(name, 0);
		// Increments the counter without ever showing the dialog. For example, with max 3 the
		// stored value goes 1, 2, 3 and then stays at 3.
		if (launchCount != -1) {
			if (launchCount < maxLaunchCount) {
				launchCount++;
				editor.putInt(name, launchCount).commit();
			}
		}
	}
	
	public static void launchReminder(Context context, final String name, int maxLaunchCount, int messageId, final Runnable action) {
		// The button text is the platform's "OK" string.
		launchReminder(context, name, maxLaunchCount, context.getString(messageId), context.getString(android.R.string.ok), action);
	}
	
	public static void launchReminder(Context context, final String name, int maxLaunchCount, int messageId, int acceptTextId, final Runnable action) {
		launchReminder(context, name, maxLaunchCount, context.getString(messageId), context.getString(acceptTextId), action);
	}
	
	public static void launchReminder(Context context, final String name, int maxLaunchCount, String message, String acceptText, final Runnable action) {
		assert(maxLaunchCount > 0);
		final SharedPreferences prefs = context.getSharedPreferences(REMINDER_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		// The per-name counter goes from 0 up to maxLaunchCount, and -1 disables the reminder. For
		// example, with max 3, calls one to three store 1, 2 and 3, and the fourth call shows the
		// dialog.
		int launchCount = prefs.getInt(name, 0);
		if (launchCount != -1) {
			if (launchCount < maxLaunchCount) {
				launchCount++;
				editor.putInt(name, launchCount).commit();
			}
			else {
				// Once the limit is reached, every call shows the dialog until a button resets or
				// disables the counter.
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(acceptText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Accepting disables the reminder, then runs the optional action after the
						// dialog closes.
						editor.putInt(name, -1).commit();
						dialog.cancel();
						if (action != null) action.run();
					}
				})
				.setNeutralButton(R.string.reminder_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// "Later" resets the counter to 0, so it takes another maxLaunchCount
						// calls before the dialog returns.
						editor.putInt(name, 0).commit();
						dialog.cancel();
					}
				})
                .setNegativeButton(R.string.reminder_never, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// "Never" stores -1, so later calls skip both counting and the dialog.
						editor.putInt(name, -1).commit();
						dialog.cancel();
					}
				});
				AlertDialog dialog = alertBuilder.create();
				dialog.show();
			}
		}
	}
	
	public static int reminderLaunchCount(Context context, String name) {
		final SharedPreferences prefs = context.getSharedPreferences(REMINDER_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns 0 when nothing has been stored yet, and -1 after the reminder was accepted or
		// refused.
		return prefs.getInt(name, 0);
	}
	
	public static boolean reminderLimitReached(Context context, String name, int maxLaunchCount) {
		final SharedPreferences prefs = context.getSharedPreferences(REMINDER_PREFS_NAME, Context.MODE_PRIVATE);
		// A disabled reminder (-1) is always under the limit, so this returns false after the
		// dialog was answered.
		return (prefs.getInt(name, 0) >= maxLaunchCount);
	}
	
	/*
	 * Market
	 */
	public static String getApplicationAmazonMarketLink(Context context) {
		String packageName = context.getApplicationContext().getPackageName();
		return getAmazonMarketLink(packageName);
	}
	
	public static String getApplicationMarketLink(Context context) {
		String packageName = context.getApplicationContext().getPackageName();
		return getMarketLink(packageName);
	}
	
	public static String getAmazonMarketLink(String packageName) {
		// Builds an http store link by appending the package name to a fixed query URL.
		return "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
	}
	
	public static String getMarketLink(String packageName) {
		return "https://market.android.com/details?id=" + packageName;
	}
	
	public static void openApplicationAmazonMarketPage(Context context) {
		String packageName = context.getApplicationContext().getPackageName();
		openAmazonMarketPage(context, packageName);
	}
	
	public static void openAmazonMarketPage(Context context, String packageName) {
		Uri url = Uri.parse(getAmazonMarketLink(packageName));
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, url);
		// No NEW_TASK flag is set, so the context should be an Activity.
		context.startActivity(marketIntent);
	}
	
	public static void openApplicationMarketPage(Context context) {
		String packageName = context.getApplicationContext().getPackageName();
		openMarketPage(context, packageName);
	}
	
	public static void openMarketPage(Context context, String packageName) {
		Uri url = Uri.parse(getMarketLink(packageName));
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, url);
		context.startActivity(marketIntent);
	}
	
	public static void openMarketPage(Context context, String packageName, int flags) {
		Uri url = Uri.parse(getMarketLink(packageName));
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, url);
		// setFlags replaces all flags, as in the browser overload.
		marketIntent.setFlags(flags);
		context.startActivity(marketIntent);
	}
	
	public static boolean isApplicationBroughtToBackground(Activity activity) {
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Reads only the front-most task and compares its top activity with the activities this
		// package declares.
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
			if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			PackageInfo pi;
			try {
				pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
				for (ActivityInfo activityInfo : pi.activities) {
					// A class-name match means the app is still in front. No match, or an empty
					// task list, returns true.
					if (topActivity.getClassName().equals(activityInfo.name)) return false;
				}
			}
			catch (NameNotFoundException e) { return false; }
		}
		return true;
	}
	
	/*
	 * AsyncTask
	 */
	public static boolean isTaskRunning(AsyncTask<?, ?, ?> task) {
		// PENDING and FINISHED both return false.
		return (task.getStatus() == AsyncTask.Status.RUNNING); 
	}
	
	/*
	 * Misc
	 */
	public static boolean isnil(Object object) { return (object == null); }
	
	/**
	 * Besides null and "", the literal text "null" also counts as undefined. isdef treats "null"
	 * as defined.
	 */
	public static boolean stringdef(String string) { return (string != null && string.length() > 0 && !string.equals("null")); } 
	
	public static boolean arraydef(Object[] array) { return (array != null && array.length > 0); }
	
	public static boolean collectdef(Collection<?> collection) { return (collection != null && collection.size() > 0); }
	
	public static boolean isdef(Object object) {
		boolean result = false;
		if (object != null) {
			// Arrays of any component type, including primitive arrays, are measured by
			// reflection.
			if (object.getClass().isArray() == true) {
				result = (java.lang.reflect.Array.getLength(object) > 0);
			}
			else if (object instanceof String) {
				String string = (String)object;
				result = (string.length() > 0);
			}
			else if (object instanceof Collection<?>) {
				Collection<?> collection = (Collection<?>)object;
				// Any other non-null object counts as defined. A Map is not a Collection, so even
				// an empty Map is defined.
				result = !collection.isEmpty();
			}
			else result = true;
		}
		return result;
	}
	
	public static boolean isundef(Object object) { return !isdef(object); }

	public static boolean isConnected(final Context context) {
		// A null context is reported as connected instead of failing.
		if (context == null) return true;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (cm.getActiveNetworkInfo());
        return (info != null && info.isConnected());
    }
	
	static class MySSLSocketFactory extends SSLSocketFactory {

		/**
		 * Field initializers run right after super() returns, so this context exists before the
		 * constructor body calls init. getInstance's checked exception is why the constructor
		 * declares NoSuchAlgorithmException.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Null trust managers make the context use the platform's default certificate validation
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {
			// Sockets come from this class's own TLS context, checked against the host as the
			// direct connections are.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket from the same TLS context as the layered createSocket.
			return sslContext.getSocketFactory().createSocket();
		}

	}
	

}
