/*
 * Relays each broadcast to the HomeView in the static home field; nothing here sets that field.
 */
package com.brimelia.mcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the home tab's repeating alarm: picks a new set of products for the grid.
 */
public class UpdateReceiver extends BroadcastReceiver {

	public static HomeView home;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Ignored until home is set and its products are non-null.
		if (home != null && home.products != null)
			home.displayGridImages();
	}
}
