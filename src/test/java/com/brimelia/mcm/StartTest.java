package com.brimelia.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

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
}
