/*
 * Drives the favourite button on an idea, a product and a shop page, then starts the app again and
 * checks that the favourites screen lists one entry per group, reopens the idea and drops it once
 * it is removed. Each page's button label reports the state after the tap, so the test reads it
 * straight back. The second start reads the lists saved by the first, which ties the two halves
 * together. The second half has to run after the first.
 */
package com.brimelia.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourites: the idea, product and shop pages add and remove, the lists come back at the
 * next start, FavorisActivity lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/**
	 * Taps the page's favourite button and returns its label after the tap. REMOVE_FROM_FAVORITE
	 * means the item is now a favourite, and ADD_TO_FAVORITE means it was just taken out.
	 */
	private static String favourite(android.app.Activity page) {
		Button button = (Button) page.findViewById(R.id.button_favori);
		button.performClick();
		return button.getText().toString();
	}

	@Test
	public void pagesAddFavouritesThatTheNextStartListsAndOpens() {
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_idea).performClick();
		GalleryActivity idea = (GalleryActivity) App.tap(mcm, R.id.idea_deco_galery, 3);
		// Gallery position 3 holds two ideas. The button needs the loaded items, so the test waits
		// for them before tapping.
		assertTrue(App.waitFor(() -> idea.items.size() == 2, 10000));
		assertEquals(FavorisActivity.REMOVE_FROM_FAVORITE, favourite(idea));
		mcm.findViewById(R.id.tab_obj).performClick();
		ProductsActivity product = (ProductsActivity) App.tap(mcm, R.id.idea_deco_galery, 0);
		assertTrue(App.waitFor(() -> product.items.size() > 0, 10000));
		assertEquals(FavorisActivity.REMOVE_FROM_FAVORITE, favourite(product));
		product.vf.getCurrentView().findViewById(R.id.product_find).performClick();
		CompanyActivity company = (CompanyActivity) App.follow(product);
		LinearLayout shops = (LinearLayout) company.findViewById(R.id.shop_adresses);
		// Shop row 1 is tapped next, so at least two children must be present first.
		assertTrue(App.waitFor(() -> shops.getChildCount() > 1, 10000));
		shops.getChildAt(1).performClick();
		ShopActivity shop = (ShopActivity) App.follow(company);
		assertEquals(FavorisActivity.REMOVE_FROM_FAVORITE, favourite(shop));

		// A fresh start stands for the next launch, so anything listed here must have been saved,
		// not just held in the first activity.
		MCM next = App.start();
		next.findViewById(R.id.tab_favoris).performClick();
		FavorisActivity favoris = (FavorisActivity) App.follow(next);
		ExpandableListView list = (ExpandableListView) favoris.findViewById(R.id.favoris_list);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// Each group label carries its count, one favourite per group after the three taps above.
		String[] names = { "Id\u00E9es D\u00E9co (1)", "Objets D\u00E9co (1)", "Adresses (1)" };
		for (int group = 0; group < 3; group++)
			assertEquals(names[group], ((TextView) groups.getGroupView(group, false, null, list)).getText().toString());
		assertEquals("Cuisine & Cie Vieux-Lille", App.text(groups.getChildView(2, 0, true, null, list), R.id.list_adress_title));

		// Group 0 child 0 is the saved idea, and tapping it reopens its gallery at that idea.
		groups.getChildView(0, 0, true, null, list).performClick();
		GalleryActivity again = (GalleryActivity) App.follow(favoris);
		assertTrue(App.waitFor(() -> again.items.size() == 2, 10000));
		assertEquals("Murs blancs, bois blond", App.text(again.vf.getCurrentView(), R.id.gallery_title));
		// Tapping a second time removes the favourite. The adapter read earlier then reports zero
		// children in the ideas group, so the list follows the removal.
		assertEquals(FavorisActivity.ADD_TO_FAVORITE, favourite(again));
		assertEquals(0, groups.getChildrenCount(0));
	}
}
