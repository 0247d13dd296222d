/*
 * Covers the start and the parts every screen shares. Checked here are the home grid and its
 * refresh alarm, network failure at the splash whatever the ad does, leaving the splash early,
 * stat hits per screen, the review request on the tenth launch, and banner reloads going to the
 * screen in front. Several checks read static state such as TabView.currentTab and
 * TabView.mProgressBar, and a launch count kept across builds of MCM.
 */
package com.brimelia.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.GridView;

import com.smartadserver.android.library.ui.SASAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The start and the frame every screen shares: splash, home grid and its alarm, stats, the review
 * request, the banner.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashReachesHomeGridOfNineCatalogueProducts() {
		MCM mcm = App.start();
		GridView grid = (GridView) mcm.findViewById(R.id.view_home);
		assertEquals(9, grid.getAdapter().getCount());
		for (int i = 0; i < 9; i++) {
			ProductItem product = (ProductItem) grid.getAdapter().getItem(i);
			assertTrue(product.getName().length() > 0);
			// All nine items come from the stub catalogue, whose image URLs share one host prefix.
			assertTrue(product.getImageUrl().startsWith("http://images.example/"));
		}
		assertEquals(TabView.TAB_HOME, TabView.currentTab);
	}

	@Test
	public void failedLoadShowsNetworkErrorToastAndClosesSplashBeforeOrAfterTheAdAnswers() {
		// Starting and stopping the stub leaves nothing to answer, so every load fails. The
		// finally block restarts it for the tests that follow.
		StubServer.start().stop();
		try {
			for (boolean adFirst : new boolean[] { true, false }) {
				SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
				// With adFirst, 1000 ms of frames let the ad answer before the load fails. Without
				// it, the failure comes first. Either way the splash must finish, show the network
				// error toast and start nothing.
				if (adFirst)
					App.frames(1000);
				assertTrue(App.waitFor(splash::isFinishing, 30000));
				App.frames(1000);
				// The toast is checked only after a further 2.5 s has passed.
				App.waitFor(() -> false, 2500);
				assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Une erreur r\u00E9seau"));
				assertEquals(null, shadowOf(splash).getNextStartedActivity());
			}
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void splashLeftWithBackBeforeTheLaunchStartsNothingLater() {
		App.server();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Back before the launch delay has run out must cancel the launch, so nothing is started
		// even after 6 s more.
		splash.onBackPressed();
		App.frames(1000);
		App.waitFor(() -> false, 5000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/**
	 * Joins the nine grid names with '|', giving a key that changes whenever the grid is repicked.
	 */
	private static String grid(GridView grid) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < 9; i++)
			names.append(((ProductItem) grid.getAdapter().getItem(i)).getName()).append('|');
		return names.toString();
	}

	@Test
	public void homeAlarmRepicksTheGridWhileTheTabIsOpen() throws Exception {
		MCM mcm = App.start();
		App.frames(600);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mcm.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The home tab repeats an alarm every NB_SECOND_TO_REFRESH seconds, converted here to
		// milliseconds. Sending its PendingIntent directly stands in for the alarm firing.
		assertEquals(HomeView.NB_SECOND_TO_REFRESH * 1000, alarm.getIntervalMs());
		GridView home = (GridView) mcm.findViewById(R.id.view_home);
		String before = grid(home);
		alarm.operation.send();
		assertTrue(App.waitFor(() -> !grid(home).equals(before), 5000));
		mcm.findViewById(R.id.tab_idea).performClick();
		// Leaving the home tab must cancel the alarm, so none stays scheduled.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void screensSendTheirStatHitsAndItemScreensTheItemName() {
		StubServer server = App.server();
		server.clearHits();
		MCM mcm = App.start();
		for (int tab : new int[] { R.id.tab_idea, R.id.tab_deco, R.id.tab_quiz, R.id.tab_obj })
			mcm.findViewById(tab).performClick();
		// Objects gallery item 0 is the product Carafe Gouttes. Its detail hit is the last one
		// sent, so waiting for it also covers the tab hits before it.
		App.tap(mcm, R.id.idea_deco_galery, 0);
		assertTrue(App.waitFor(() -> !server.hits("&p=OBJ_DETAILS::Carafe+Gouttes&").isEmpty(), 10000));
		for (String event : new String[] { "HOME", "IDEA", "DECO", "QUIZ", "OBJ" })
			assertFalse(event, server.hits("&s2=" + event + "&").isEmpty());
		assertFalse(server.hits("&p=QUIZ::Rubrique+Quiz&").isEmpty());
	}

	@Test
	public void tenthLaunchAsksOnceForAReviewAndYesOpensTheStore() {
		MCM mcm = App.start();
		// Launches 2 to 9 raise no dialog, and the tenth one asks.
		for (int launch = 2; launch < 10; launch++)
			Robolectric.buildActivity(MCM.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		MCM tenth = Robolectric.buildActivity(MCM.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> false, 100);
		Intent store = shadowOf(tenth).getNextStartedActivity();
		assertEquals("market://details?id=com.brimelia.mcm", store.getDataString());
		// After the reset, an eleventh launch must not ask again, so the question is asked only
		// once.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MCM.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void itemScreensReloadTheFramesBanner() {
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_obj).performClick();
		ProductsActivity product = (ProductsActivity) App.tap(mcm, R.id.idea_deco_galery, 0);
		SASAdView banner = (SASAdView) product.findViewById(R.id.tab_banner);
		// Each page flip on an item screen reloads the banner, taking its load count from 1 to 2.
		assertTrue(App.waitFor(() -> banner.getLoadCount() == 1, 10000));
		product.vf.getCurrentView().findViewById(R.id.button_scroll_right).performClick();
		App.frames(400);
		assertEquals(2, banner.getLoadCount());
	}

	@Test
	public void frameActsOnTheScreenBackInFront() {
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_obj).performClick();
		AdapterView<?> gallery = (AdapterView<?>) mcm.findViewById(R.id.idea_deco_galery);
		assertTrue(App.waitFor(() -> gallery.getCount() > 0, 10000));
		gallery.performItemClick(null, 0, 0);
		ActivityController<ProductsActivity> controller = Robolectric.buildActivity(ProductsActivity.class,
				shadowOf(mcm).getNextStartedActivity()).setup();
		ProductsActivity product = controller.get();
		SASAdView banner = (SASAdView) product.findViewById(R.id.tab_banner);
		assertTrue(App.waitFor(() -> product.items.size() > 0 && banner.getLoadCount() == 1, 10000));
		product.vf.getCurrentView().findViewById(R.id.product_find).performClick();
		// The product is paused and stopped while the company screen is in front. Once the company
		// finishes, restart and resume bring the product back.
		controller.pause();
		Activity company = App.follow(product);
		controller.stop();
		company.finish();
		controller.restart().resume();
		// TabView.mProgressBar is static and shared by the screens. It must point at the product's
		// bar again once the product is back in front.
		assertTrue(TabView.mProgressBar == product.findViewById(R.id.tab_progress));
		product.vf.getCurrentView().findViewById(R.id.button_scroll_right).performClick();
		App.frames(400);
		assertEquals(2, banner.getLoadCount());
		// The flip reloads only the product's banner, and the finished company's banner was never
		// loaded.
		assertEquals(0, ((SASAdView) company.findViewById(R.id.tab_banner)).getLoadCount());
	}
}
