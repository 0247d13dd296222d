package com.brimelia.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Ideas and Deco tabs: categories, subcategories and the idea pages.
 */
@RunWith(RobolectricTestRunner.class)
public class IdeasTest {

	@Test
	public void ideaCategoryLeadsThroughSubcategoryToItsGallery() {
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_idea).performClick();
		// Category 0 of the ideas tab has two subcategories, and App.list waits for that row count
		// before the names are read.
		Activity category = App.tap(mcm, R.id.idea_deco_list, 0);
		ListView children = App.list(category, R.id.idea_category_list, 2);
		assertEquals("Salon scandinave", ((Item) children.getItemAtPosition(1)).getName());
		Activity sub = App.tap(category, R.id.idea_category_list, 0);
		ListView ideas = App.list(sub, R.id.idea_subcategory_list, 3);
		assertEquals("Des bougies partout", ((Item) ideas.getItemAtPosition(1)).getName());
		// Tapping row 1 opens the gallery on that idea. The gallery holds all three ideas of the
		// subcategory, with the tapped one shown first.
		GalleryActivity gallery = (GalleryActivity) App.tap(sub, R.id.idea_subcategory_list, 1);
		assertTrue(App.waitFor(() -> gallery.items.size() == 3, 10000));
		assertEquals("Des bougies partout", App.text(gallery.vf.getCurrentView(), R.id.gallery_title));
	}

	/**
	 * Category 1's first subcategory has a single idea, so its screen finishes itself and hands
	 * straight over to the gallery instead of showing a one-row list.
	 */
	@Test
	public void subcategoryWithOneIdeaOpensItsGalleryAtOnce() {
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_idea).performClick();
		Activity category = App.tap(mcm, R.id.idea_deco_list, 1);
		Activity sub = App.tap(category, R.id.idea_category_list, 0);
		assertTrue(App.waitFor(sub::isFinishing, 10000));
		GalleryActivity gallery = (GalleryActivity) App.follow(sub);
		assertTrue(App.waitFor(() -> gallery.items.size() == 1, 10000));
		assertEquals("Des bacs de rangement color\u00E9s", App.text(gallery.vf.getCurrentView(), R.id.gallery_title));
	}

	@Test
	public void decoCategoryOpensWithFromAct3AndSendsDecoStats() {
		StubServer server = App.server();
		server.clearHits();
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_deco).performClick();
		Activity category = App.tap(mcm, R.id.idea_deco_list, 1);
		// Categories opened from the deco tab carry FROM_ACT 3, and the default of 0 would show
		// the extra as missing.
		assertEquals(3, category.getIntent().getIntExtra(CategoryActivity.FROM_ACT, 0));
		Activity sub = App.tap(category, R.id.idea_category_list, 0);
		GalleryActivity gallery = (GalleryActivity) App.tap(sub, R.id.idea_subcategory_list, 1);
		assertTrue(App.waitFor(() -> gallery.items.size() == 2, 10000));
		// Page names are sent URL-encoded, with spaces as + and the UTF-8 bytes of "à" as %C3%A0.
		// Two DECO rubric hits and one detail hit named after the opened idea are expected.
		assertTrue(App.waitFor(() -> server.hits("p=DECO::Rubrique+Deco").size() == 2
				&& server.hits("p=DECO_DETAILS::Des+lampes+%C3%A0+hauteur").size() == 1, 10000));
	}

	@Test
	public void galleryFlipsThroughIdeasWithCopyrightDescriptionAndBigImage() {
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_idea).performClick();
		GalleryActivity gallery = (GalleryActivity) App.tap(mcm, R.id.idea_deco_galery, 3);
		assertTrue(App.waitFor(() -> gallery.items.size() == 2, 10000));
		View page = gallery.vf.getCurrentView();
		assertEquals("Murs blancs, bois blond", App.text(page, R.id.gallery_title));
		assertEquals("\u00A9MCM", App.text(page, R.id.gallery_copyright));
		assertTrue(App.text(page, R.id.gallery_description).startsWith("Murs blancs, bois blond : une id\u00E9e"));
		// Tapping the logo loads the big image into its own view. The test waits for a drawable
		// and then checks that the view is visible.
		page.findViewById(R.id.gallery_logo).performClick();
		ImageView big = (ImageView) page.findViewById(R.id.gallery_big_image);
		assertTrue(App.waitFor(() -> big.getDrawable() != null, 10000));
		assertEquals(View.VISIBLE, big.getVisibility());
		page.findViewById(R.id.button_gallery_right).performClick();
		// Flipping animates, so 400 ms of frames pass before idxItem moves from 0 to 1 and the
		// next idea's title shows.
		App.frames(400);
		assertEquals(1, gallery.idxItem);
		assertEquals("Une seule couleur vive", App.text(gallery.vf.getCurrentView(), R.id.gallery_title));
	}

	@Test
	public void recycledPageShowsTheCopyrightOfTheIdeaItNowHolds() {
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_idea).performClick();
		Activity category = App.tap(mcm, R.id.idea_deco_list, 1);
		Activity sub = App.tap(category, R.id.idea_category_list, 1);
		GalleryActivity gallery = (GalleryActivity) App.tap(sub, R.id.idea_subcategory_list, 0);
		assertTrue(App.waitFor(() -> gallery.items.size() == 4, 10000));
		assertEquals(View.INVISIBLE, gallery.vf.getCurrentView().findViewById(R.id.gallery_copyright).getVisibility());
		for (int i = 0; i < 3; i++) {
			gallery.vf.getCurrentView().findViewById(R.id.button_gallery_right).performClick();
			App.frames(400);
		}
		View page = gallery.vf.getCurrentView();
		assertEquals("Des rideaux en velours", App.text(page, R.id.gallery_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.gallery_copyright).getVisibility());
		assertEquals("\u00A9Studio Gal\u00E8ne", App.text(page, R.id.gallery_copyright));
	}
}
