/*
 * Exercises the objects tab from the sorted product list through the product pages to a company,
 * its shops and a single shop. It checks the sort, the proxied image requests, flipping by arrow
 * and by fling, the call, web and map intents, the hidden call button, and the empty screen left
 * by an unknown company. Helpers open the list or a company the same way each time, and waits
 * cover every asynchronous load. The last-known location must be set before the shop screen opens,
 * because the map link is built from it.
 */
package com.brimelia.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Objects tab: the product list and its sorts, the product pages, the company and its shops.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	/**
	 * Position 0 of the objects tab opens the product list rather than a product page, hence the
	 * cast.
	 */
	private static ProductsListActivity productList() {
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_obj).performClick();
		return (ProductsListActivity) App.tap(mcm, R.id.idea_deco_list, 0);
	}

	@Test
	public void productListSortsByDateThenByPriceFromTheMenu() {
		ProductsListActivity list = productList();
		// Eleven rows in date order put Table Lune first. The same ListView is reused after the
		// sort, so the wait watches its first row change.
		ListView rows = App.list(list, R.id.idea_category_list, 11);
		assertEquals("Table Lune", ((ProductItem) rows.getItemAtPosition(0)).getName());
		shadowOf(list).clickMenuItem(ProductsListActivity.MENU_SORT_PRICE);
		assertTrue(App.waitFor(() -> ((ProductItem) rows.getItemAtPosition(0)).getName().equals("Buffet Arp\u00E8ge"), 10000));
		// A row is rebuilt from the adapter to read the price, formatted with a decimal comma and
		// a trailing euro sign, and the brand of the cheapest product.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("9,00 \u20AC", App.text(row, R.id.list_product_price));
		assertEquals("Atelier Bois Clair", App.text(row, R.id.list_product_brand));
	}

	@Test
	public void productPagesFlipByArrowAndFlingAndShowTheProxyImage() {
		StubServer server = App.server();
		ProductsListActivity list = productList();
		// Row 1 opens the product pages on Commode Silène while still loading all eleven products.
		// idxItem records where the flipper started.
		ProductsActivity products = (ProductsActivity) App.tap(list, R.id.idea_category_list, 1);
		assertTrue(App.waitFor(() -> products.items.size() == 11, 10000));
		int start = products.idxItem;
		View page = products.vf.getCurrentView();
		assertEquals("Commode Sil\u00E8ne", App.text(page, R.id.product_title));
		assertEquals("Studio Nord", App.text(page, R.id.product_designer));
		assertEquals("Commode Sil\u00E8ne : finition soign\u00E9e, mat\u00E9riaux durables.", App.text(page, R.id.product_description));

		page.findViewById(R.id.product_logo).performClick();
		ImageView big = (ImageView) page.findViewById(R.id.product_display_big_image);
		// The big image is fetched through image.php with maxWidth and maxHeight 300 and the
		// URL-encoded source. The 300-pixel intrinsic width shows that the proxied image, not the
		// original, was drawn.
		assertTrue(App.waitFor(() -> big.getDrawable() != null && big.getDrawable().getIntrinsicWidth() == 300, 10000));
		assertFalse(server.hits("image.php?&maxWidth=300&maxHeight=300&url=http%3A%2F%2Fimages.example%2Fproducts%2F8.jpg").isEmpty());

		page.findViewById(R.id.button_scroll_right).performClick();
		App.frames(400);
		assertEquals(start + 1, products.idxItem);
		// Right arrow moves to start+1. A fling from x 20 to 300 moves rightward and brings the
		// pages back to start.
		fling(products, 20, 300);
		App.frames(400);
		assertEquals(start, products.idxItem);
		assertEquals("Commode Sil\u00E8ne", App.text(products.vf.getCurrentView(), R.id.product_title));
	}

	/**
	 * The company of the second product of the objects tab's category at position, opened by its
	 * "find" button.
	 */
	private static CompanyActivity company(int category) {
		// Opens the category at the given position, takes its second product and follows its find
		// button. The wait on a non-empty shop_title is the sign that the company data has
		// arrived.
		MCM mcm = App.start();
		mcm.findViewById(R.id.tab_obj).performClick();
		Activity list = App.tap(mcm, R.id.idea_deco_list, category);
		ProductsActivity products = (ProductsActivity) App.tap(list, R.id.idea_category_list, 1);
		assertTrue(App.waitFor(() -> products.items.size() > 0, 10000));
		products.vf.getCurrentView().findViewById(R.id.product_find).performClick();
		CompanyActivity company = (CompanyActivity) App.follow(products);
		assertTrue(App.waitFor(() -> App.text(company.getWindow().getDecorView(), R.id.shop_title).length() > 0, 10000));
		return company;
	}

	@Test
	public void findOpensTheCompanyWithLogoButtonsAndShops() {
		StubServer server = App.server();
		CompanyActivity company = company(0);
		View view = company.getWindow().getDecorView();
		assertEquals("Atelier Bois Clair", App.text(view, R.id.shop_title));
		assertEquals("04 78 12 40 22", App.text(view, R.id.shop_phone));
		assertTrue(App.text(view, R.id.shop_description).startsWith("Mobilier en chêne"));
		ImageView logo = (ImageView) company.findViewById(R.id.shop_logo);
		assertTrue(App.waitFor(() -> logo.getDrawable() != null, 10000));
		// The logo goes through the image proxy as well, with its source URL encoded after &url=.
		assertFalse(server.hits("image.php?maxHeight=").isEmpty());
		assertFalse(server.hits("&url=http%3A%2F%2Fimages.example%2Fcompanies%2Fboisclair.png").isEmpty());

		company.findViewById(R.id.button_phone).performClick();
		Intent call = shadowOf(company).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent uses the phone number exactly as shown, spaces included.
		assertEquals("tel:04 78 12 40 22", call.getDataString());
		company.findViewById(R.id.button_web).performClick();
		assertEquals("http://www.boisclair.example", shadowOf(company).getNextStartedActivity().getDataString());

		LinearLayout shops = (LinearLayout) company.findViewById(R.id.shop_adresses);
		// Five children in the shop list, where child 3 is the Marais shop. Tapping it opens that
		// shop's own screen.
		assertEquals(5, shops.getChildCount());
		assertEquals("Atelier Bois Clair Marais", App.text(shops.getChildAt(3), R.id.adress_company));
		shops.getChildAt(3).performClick();
		Activity shop = App.follow(company);
		assertEquals("Atelier Bois Clair Marais", App.text(shop.getWindow().getDecorView(), R.id.shop_title));
	}

	@Test
	public void companyWithoutPhoneHidesTheCallButton() {
		// Category 4's company has no phone, so its call button is hidden while the web button
		// stays.
		CompanyActivity company = company(4);
		assertEquals("Objets Nomades", App.text(company.getWindow().getDecorView(), R.id.shop_title));
		assertEquals(View.INVISIBLE, company.findViewById(R.id.button_phone).getVisibility());
		assertEquals(View.VISIBLE, company.findViewById(R.id.button_web).getVisibility());
	}

	/**
	 * The app is started first for its shared setup. The company screen is then built directly
	 * with id 99, which the stub cannot serve.
	 */
	@Test
	public void companyTheStubDoesNotHaveLeavesTheScreenEmpty() {
		StubServer server = App.server();
		App.start();
		Intent intent = new Intent().putExtra(CompanyActivity.COMPANY_ID, 99L);
		CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class, intent).setup().get();
		// TabView.mProgressBar is static and shared, so its return to INVISIBLE marks the end of
		// the failed load.
		assertTrue(App.waitFor(() -> TabView.mProgressBar.getVisibility() == View.INVISIBLE, 10000));
		assertFalse(server.hits("/catalogue/get_company/99?").isEmpty());
		assertEquals(View.INVISIBLE, company.findViewById(R.id.shop_content).getVisibility());
		assertEquals("", App.text(company.getWindow().getDecorView(), R.id.shop_title));
	}

	@Test
	public void shopShowsItsAddressAndLeadsToMapAndCallFromTheLastKnownPosition() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		// The last GPS fix is planted before the shop opens. The map button's saddr comes from it,
		// 48.85,2.35, and daddr comes from the shop's own coordinates.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		CompanyActivity company = company(0);
		((LinearLayout) company.findViewById(R.id.shop_adresses)).getChildAt(1).performClick();
		ShopActivity shop = (ShopActivity) App.follow(company);
		View view = shop.getWindow().getDecorView();
		assertEquals("8 rue d'Austerlitz", App.text(view, R.id.shop_adr));
		assertEquals("69004 Lyon", App.text(view, R.id.shop_code_city));
		assertEquals("Tél. 04 78 12 40 22", App.text(view, R.id.shop_phone));
		ImageView logo = (ImageView) shop.findViewById(R.id.shop_logo);
		assertTrue(App.waitFor(() -> logo.getDrawable() != null, 10000));

		shop.findViewById(R.id.button_map).performClick();
		assertEquals("http://maps.google.com/?saddr=48.85,2.35&daddr=45.7745,4.8316", shadowOf(shop).getNextStartedActivity().getDataString());
		shop.findViewById(R.id.button_phone).performClick();
		// Unlike the company's call intent, the shop's drops the spaces, so "04 78 12 40 22"
		// becomes tel:0478124022.
		assertEquals("tel:0478124022", shadowOf(shop).getNextStartedActivity().getDataString());
	}

	/**
	 * Synthesizes a horizontal swipe at y 100 with down, midpoint move and up events 10 ms apart,
	 * fed to the activity's onTouchEvent. From 20 to 300, the move lands at x 160.
	 */
	private static void fling(Activity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}
}
