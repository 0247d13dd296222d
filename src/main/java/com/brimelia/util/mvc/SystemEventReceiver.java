/*
 * Turns connectivity-change broadcasts into events posted on the default EventCenter, with the
 * mobile network's NetworkInfo carried in a Bundle under the key "networkInfo".
 * OnConnectivityChangeEvent wraps a received Event and reads that same key back, so the key
 * written in getUserInfo and the key read in the constructor must stay identical.
 * postConnectivityChangeEvent is public and static, so callers can post the current state without
 * a broadcast.
 */
package com.brimelia.util.mvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * A special "system event receiver" that posts particular broadcast system events into the default event center.
 */
public class SystemEventReceiver extends BroadcastReceiver {
	/**
	 * Event action mapping.
	 */
	public static final String CONNECTIVITY_CHANGE = ConnectivityManager.CONNECTIVITY_ACTION;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(CONNECTIVITY_CHANGE)) {
			postConnectivityChangeEvent(context);
		}
	}

	public static void postConnectivityChangeEvent(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The event always describes the mobile network, whichever network is currently active.
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		EventCenter.getDefaultCenter().postEvent(OnConnectivityChangeEvent.NAME, context, OnConnectivityChangeEvent.getUserInfo(networkInfo));
	}

	/**
	 * Wraps additional content necessary for specific system change events.
	 */
	public static class OnConnectivityChangeEvent extends Event.EventWrapper {
		public static final String NAME = "OnConnectivityChange";
		private NetworkInfo mNetworkInfo;

		public OnConnectivityChangeEvent(Event event) {
			super(event);
			// Reads the key that getUserInfo writes; renaming one without the other leaves this
			// null.
			mNetworkInfo = (NetworkInfo) getUserInfo().getParcelable("networkInfo");
		}

		public NetworkInfo getNetworkInfo() {
			return mNetworkInfo;
		}

		static Bundle getUserInfo(NetworkInfo networkInfo) {
			Bundle userInfo = new Bundle();
			userInfo.putParcelable("networkInfo", networkInfo);
			return userInfo;
		}
	}
}
