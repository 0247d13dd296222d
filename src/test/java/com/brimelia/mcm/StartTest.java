package com.brimelia.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import com.smartadserver.android.library.ui.SASAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The start and the frame every screen shares: splash, home grid and its alarm, stats, the review
 * request, the banner (A1, A2, A14, A15, A16).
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
			assertTrue(product.getImageUrl().startsWith("http://images.example/"));
		}
		assertEquals(TabView.TAB_HOME, TabView.currentTab);
	}

	@Test
	public void failedLoadShowsNetworkErrorToastAndClosesSplash() {
		StubServer.start().stop();
		try {
			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			assertTrue(App.waitFor(splash::isFinishing, 30000));
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Une erreur r\u00E9seau"));
			assertEquals(null, shadowOf(splash).getNextStartedActivity());
		} finally {
			StubServer.start();
		}
	}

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
		assertEquals(HomeView.NB_SECOND_TO_REFRESH * 1000, alarm.getIntervalMs());
		GridView home = (GridView) mcm.findViewById(R.id.view_home);
		String before = grid(home);
		alarm.operation.send();
		assertTrue(App.waitFor(() -> !grid(home).equals(before), 5000));
		mcm.findViewById(R.id.tab_idea).performClick();
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void screensSendTheirStatHitsAndItemScreensTheItemName() {
		StubServer server = App.server();
		server.clearHits();
		MCM mcm = App.start();
		for (int tab : new int[] { R.id.tab_idea, R.id.tab_deco, R.id.tab_quiz, R.id.tab_obj })
			mcm.findViewById(tab).performClick();
		App.tap(mcm, R.id.idea_deco_galery, 0);
		assertTrue(App.waitFor(() -> !server.hits("&p=OBJ_DETAILS::Carafe+Gouttes&").isEmpty(), 10000));
		for (String event : new String[] { "HOME", "IDEA", "DECO", "QUIZ", "OBJ" })
			assertFalse(event, server.hits("&s2=" + event + "&").isEmpty());
		assertFalse(server.hits("&p=QUIZ::Rubrique+Quiz&").isEmpty());
	}

	@Test
	public void tenthLaunchAsksOnceForAReviewAndYesOpensTheStore() {
		MCM mcm = App.start();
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
		assertTrue(App.waitFor(() -> banner.getLoadCount() == 1, 10000));
		product.vf.getCurrentView().findViewById(R.id.button_scroll_right).performClick();
		App.frames(400);
		assertEquals(2, banner.getLoadCount());
	}
}
