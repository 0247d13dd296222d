/*
 * Sends one tracking hit per event. onEvent builds a UrlDefinition that fixes the site key,
 * locale, device id, model, OS release, network type, app version and current time. It fills the
 * s2 and p slots in a UrlInstance and requests the URL on a new thread, discarding the response.
 * The three static helpers supply the device id, version and network type and can also be called
 * on their own.
 */
package com.brimelia.mcm.share;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.StringLoader;
import com.brimelia.util.url.UrlDefinition;
import com.brimelia.util.url.UrlInstance;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

public class Xiti {

	public static final String LOG_TAG = Xiti.class.getSimpleName();
	
	public static final String XITI_KEY = "YOUR_XITI_SITE_ID";
	/**
	 * Not final, so it can be reassigned at runtime; onEvent reads it on every call.
	 */
	public static       String XITI_ADDRESS = "http://logi118.xiti.com/hit.xiti";
	
	public Xiti() {
	}
	
	public static void onEvent(Context context, String event, String page) {
		Log.d(LOG_TAG, "onEvent : " + event + " page: " + page);
		
		try {
			UrlDefinition xitiUrl = new UrlDefinition(XITI_ADDRESS)
			.fix("s", XITI_KEY)
			.fix("lng", Locale.getDefault().getLanguage() + "_" +Locale.getDefault().getCountry())
			.fix("idclient", getUniqueID(context))
			.fix("mdl", Build.DEVICE)
			.fix("os", "[android]-[" + Build.VERSION.RELEASE + "]")
			.fix("cn", getNetworkType(context))
			.fix("apvr", "[" + getVersion(context) + "]")
			.fix("na", System.currentTimeMillis())
			.defString("s2")
			.defString("p");
			
			final UrlInstance webService = new UrlInstance(xitiUrl);

			webService.set("s2", event);				
			
			// Only the page is URL-encoded here, as UTF-8. If that encoding is unsupported, the
			// catch below runs and no hit is sent.
			webService.set("p", event + "::" + URLEncoder.encode(page, "UTF-8"));
						
			// STAT LOG
			Log.d(LOG_TAG, "SEND : " + webService.toString());
			
			// The request runs on its own thread, so onEvent returns at once, and any network
			// error is only printed.
			new Thread(new Runnable() {
				public void run() {
				
					try {
						Datas.loadFromUrl(webService.toString(), new StringLoader());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			}).start();

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	
	public static String getUniqueID(Context context) {
		String androidId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String id = androidId;
		
		// Known shared emulator/buggy ANDROID_ID: fall back to the device id
	    if ("9774d56d682e549c".equals(id))
	        id = tm.getDeviceId();
	        
	    UUID deviceUuid;
		// Reached when ANDROID_ID is null, or when the fallback device id is null. Each part is
		// prefixed with "" so a null value becomes the text "null" instead of throwing. The UUID's
		// high half comes from the ANDROID_ID hash and its low half from the device id hash
		// shifted left 32 OR-ed with the SIM serial hash.
		if (id == null) {			
		    final String tmDevice, tmSerial, androidId2;
		    tmDevice = "" + tm.getDeviceId();
		    tmSerial = "" + tm.getSimSerialNumber();
		    androidId2 = "" + androidId;
		    deviceUuid = new UUID(androidId2.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		} else {
	          try {
	        	// Gives a name-based UUID, so the same id always yields the same result.
	        	deviceUuid = UUID.nameUUIDFromBytes(id.getBytes("utf8"));
	          } catch (UnsupportedEncodingException e) {
	              throw new RuntimeException(e);
	          }
	    }
		
		final StringBuffer finalUniqueId = new StringBuffer();
		
		final char c[] = deviceUuid.toString().toCharArray();
		// UUID text is hex digits and four hyphens. Keeping only letters and digits turns
		// "123e4567-e89b-12d3-a456-426614174000" into the 32-character
		// "123e4567e89b12d3a456426614174000".
		for(char cc : c) {
			if(Character.isLetter(cc) || Character.isDigit(cc)) {
				finalUniqueId.append(cc);
			}
		}
		
		Log.d(LOG_TAG, "FINAL UNIQUE ID : " + finalUniqueId.toString());
		return finalUniqueId.toString();
	}

	public static String getVersion(Context context) {
		PackageInfo pi = null;
		// Returned unchanged when the package manager cannot find this package.
		String versionName = "1.0";
        try {
        	pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}

	public static String getNetworkType(Context context) {
		// Only an active, connected or connecting Wi-Fi network reports "wifi". Every other case,
		// including no network at all, reports "gsm".
		String network_type = "gsm";

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active_network = connectivity.getActiveNetworkInfo();

		if (active_network != null && active_network.isConnectedOrConnecting()) {
				if (active_network.getType() == ConnectivityManager.TYPE_WIFI) {
					network_type = "wifi";
				}
		}
		
		return network_type;
	}
}
