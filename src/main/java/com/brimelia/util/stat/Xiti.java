package com.brimelia.util.stat;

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

/**
 * Useful method to get some statitstic informations. 
 */
public class Xiti {
	
	public final static String LOG_TAG = Xiti.class.getSimpleName();
	public static UrlDefinition XITI_URL;
	public static IEventGetter getter;
	private static UrlInstance webService;
	private static StringLoader httpResponse;
	
	
	/**
	 * Defines Xiti URL and parameters.
	 * @param context is the Activity or the service calling this utility.
	 * @param ID_RUBRIC is the ID rubrique defined for this app.
	 * @param XITY_URL is the XITI url.
	 */
	public static void configure(Context context, String ID_RUBRIC, String XITY_URL) {
		
		// Every value given to fix must be non-null or UrlException is thrown. "s2" and "p" stay
		// editable and are filled per event. The "na" timestamp is read once here, so every later
		// event carries the same value.
		XITI_URL = new UrlDefinition(XITY_URL)
			.fix( "s", ID_RUBRIC )
			.defString(  "s2"      )// id chapitre
			.fix( "lng", Locale.getDefault().getLanguage()+ "_" + Locale.getDefault().getCountry() )
			.fix( "idclient",   	getUniqueID(context) )
			.fix( "mdl",     			Build.DEVICE )
			.fix( "os",     			"[android]-[" + Build.VERSION.RELEASE + "]" )
			.fix( "cn", 				getNetworkType(context))
			.fix( "apvr",    			"[" + getVersion(context) + "]")
			.fix( "na",      			System.currentTimeMillis())
			.defString(	  "p"       );// id page
		
		webService = new UrlInstance(XITI_URL);
		httpResponse = new StringLoader();
	}
	
	
	/**
	 * Sends the event with an empty chapter id.
	 */
	public static void onEvent(String event) {
		onEvent("", event);
	}
	
	/**
	 * Send an event trace to Xiti.
	 * @param id_chap is the chapter id if this event.
	 * @param event is the name of this event.
	 */
	public static void onEvent(String id_chap, String event) {
		
		// Until configure has run, events are silently dropped.
		if(XITI_URL!=null) {
			
			webService = new UrlInstance(XITI_URL);
			webService.set( "s2",     id_chap );
			
			String encoded_event = URLEncoder.encode(event);
			if(getter==null) {
				// Without a getter, the event "home page" is sent as "p" =
				// "[android_application::home+page]".
				webService.set( "p", (new StringBuffer("[")
				.append("android_application::")
				.append(encoded_event).append("]")).toString() );
				
			} else {
				// The getter receives the already URL-encoded event name, and its result is used
				// as "p" as is.
				webService.set( "p", getter.getEvent(encoded_event) );
			}
			
			Log.d(LOG_TAG, "SEND : "+webService.toString());
	        
			// should be launch as a thread, with this event's URL
			final String url = webService.toString();
			Thread load_xiti_url = new Thread() {
				
				@Override
				public void run() {
					
					// directly send the service request
					try {
						Datas.loadFromUrl(url, httpResponse);
					} catch (Exception e) {
						// A failed send is only printed, so the event is lost and not retried.
						e.printStackTrace();
					}
					
				}
			};
			// The request runs off the calling thread, because Android does not allow network
			// access on the main thread.
			load_xiti_url.start();
		}
		
	}
	
	
	/**
	 * Defines an interface for a callback to get a custom event string to send to the Xiti server.
	 */
	public interface IEventGetter {
		/**
		 * Receives the URL-encoded event name; the returned string becomes the "p" param
		 * unchanged.
		 */
		public String getEvent(String event);
	}
	
	
	/**
	 * Creates a unique id to identify the client.
	 * @param context
	 * @return the id, containing only letters and digits.
	 */
	public static String getUniqueID(Context context) {
		
		// Retrieve phone id
		String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = androidId;

		// this Android ID is shared by many devices;
		// use the telephony device id instead.
		if( "9774d56d682e549c".equals(deviceId) ) {
			// This is the fallback when the Android ID is not usable; it may still be null.
			deviceId = tm.getDeviceId();
		}

		UUID uuid;
		if (deviceId == null) {
			
			// no id available: build a UUID from hashes of the
			// Android ID, the device id and the SIM serial number.

			String tmDevice = "" + tm.getDeviceId();
			// Concatenating with "" turns a null into "null", so a missing value still hashes to a
			// fixed string.
			String tmSerial = "" + tm.getSimSerialNumber();
			String androidIdr = "" + androidId;

			// The Android ID hash goes into the high 64 bits; the device id and SIM serial hashes
			// share the low 64 bits.
			uuid = new UUID(
					androidIdr.hashCode(),
					((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL)
					);

			// try to get a robust UUID from device id.
		} else {
			try {
				// This is a name-based UUID, so the same device id always gives the same result.
				uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		// prepare an id containing only characters and digits
		StringBuffer final_uid = new StringBuffer();
		// A UUID string is 36 chars with 4 hyphens; dropping the hyphens leaves 32 hex digits.
		for (char c : uuid.toString().toCharArray()) {
			if (Character.isLetter(c) || Character.isDigit(c)) {
				final_uid.append(c);
			}
		}

		Log.d(LOG_TAG, "FINAL UNIQUE ID : "+final_uid.toString());

		return final_uid.toString();
	}
	
	
	/**
	 * Gets version of the app.
	 * Return the version of the package of the activity.
	 * @param context
	 * @return version as String, or version "1.0" at least.
	 */
	public static String getVersion(Context context) {
		
		// Returned only when the package lookup fails.
		String version = "1.0";

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			version = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}


	/**
	 * Returns network connection for this app.
	 * @param context
	 * @return "wifi" or "gsm".
	 */
	public static String getNetworkType(Context context) {
		
		// An active non-Wi-Fi network, or no network at all, both report "gsm".
		String network_type = "gsm";
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo active_network = cm.getActiveNetworkInfo();
		if( active_network != null
				&& active_network.isConnectedOrConnecting()
				&& active_network.getType() == ConnectivityManager.TYPE_WIFI ) {
			network_type = "wifi";
		}
		
		return network_type;
	}
	
}
