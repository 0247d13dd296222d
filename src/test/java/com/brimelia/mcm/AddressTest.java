/*
 * Drives AdressListActivity under Robolectric in three input modes: the tab from MCM with a faked
 * last known position, an INPUT extra that filters, and a JSON_ARRAY extra listed as given. Each
 * case opens the screen through App, waits for the list's row count and checks row text. The last
 * test shows that with no position and no extras the screen closes with a toast.
 */
package com.brimelia.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.brimelia.mcm.adress.AdressItem;
import com.brimelia.mcm.adress.AdressListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The addresses screen: around the last known position, by input, from a JSON array.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	/**
	 * Fakes the device position: Robolectric's LocationManager shadow returns here as the network
	 * provider's last known location.
	 */
	private static void position(double lat, double lon) {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	private static Activity open(Intent intent) {
		// The app is brought up to MCM, stub server included, before the screen is built straight
		// from the intent.
		App.start();
		return Robolectric.buildActivity(AdressListActivity.class, intent).setup().get();
	}

	@Test
	public void frameButtonListsAddressesAroundTheLastKnownPositionWithTheirDistance() {
		position(48.85, 2.35);
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_adress).performClick();
		Activity addresses = App.follow(mcm);
		ListView rows = App.list(addresses, R.id.adress_list, 11);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Maison Lumen Od\u00E9on", App.text(row, R.id.list_adress_title));
		assertEquals("(0.9 km)", App.text(row, R.id.list_adress_gap));
		Activity shop = App.tap(addresses, R.id.adress_list, 0);
		// The tapped row opens a shop screen whose shop_adr holds that row's address.
		assertEquals("4 rue de Cond\u00E9", App.text(shop.getWindow().getDecorView(), R.id.shop_adr));
	}

	@Test
	public void inputFiltersTheAddresses() {
		position(48.85, 2.35);
		Intent intent = new Intent().putExtra(AdressListActivity.INPUT, "Cuisine & Cie");
		ListView rows = App.list(open(intent), R.id.adress_list, 2);
		assertEquals("Cuisine & Cie Vieux-Lille", ((AdressItem) rows.getItemAtPosition(0)).getName());
		// rue de Condé matches no name, only the address of Maison Lumen Odéon, so the input is
		// matched against addresses as well.
		rows = App.list(open(new Intent().putExtra(AdressListActivity.INPUT, "rue de Cond\u00E9")), R.id.adress_list, 1);
		assertEquals("Maison Lumen Od\u00E9on", ((AdressItem) rows.getItemAtPosition(0)).getName());
	}

	@Test
	public void jsonArrayInTheIntentIsListedAndBadJsonClosesTheScreen() {
		Intent intent = new Intent().putExtra(AdressListActivity.JSON_ARRAY,
				"[{\"id\": 7, \"name\": \"Atelier Sept\", \"adr\": \"7 rue Haute\", \"gap\": \"2.46\"}]");
		ListView rows = App.list(open(intent), R.id.adress_list, 1);
		// The gap string 2.46 is shown rounded to one decimal, and no position is set because the
		// rows come from the array.
		assertEquals("(2.5 km)", App.text(rows.getAdapter().getView(0, null, rows), R.id.list_adress_gap));
		// Truncated JSON makes the screen finish right after setup.
		assertTrue(open(new Intent().putExtra(AdressListActivity.JSON_ARRAY, "[{\"id\": 7,")).isFinishing());
	}

	@Test
	public void noPositionShowsTheGpsToastAndCloses() {
		Activity addresses = open(new Intent());
		assertTrue(addresses.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("La position GPS n'a pas pu \u00EAtre trouv\u00E9e."));
		assertNull(shadowOf(addresses).getNextStartedActivity());
	}
}
