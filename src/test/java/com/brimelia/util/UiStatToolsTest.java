/*
 * Exercises the util library under Robolectric: URL definitions and their HTTP requests,
 * LoaderView image loading from URLs, resources, its cache and a contacts provider, the vertical
 * menu activity, Xiti event hits, the Tools and Selector helpers, UtilsAccessor, CustomActivity
 * lifecycle notifications and the launch reminder. Tests that touch the network first call
 * App.server(), which returns the shared StubServer whose saved() and hits() records the
 * assertions read. Where results arrive after the call that starts them, the tests poll with
 * App.waitFor under a timeout. Dialog, looper, drawable and account checks go through Robolectric
 * shadows rather than real rendering.
 */
package com.brimelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.brimelia.mcm.App;
import com.brimelia.util.image.LoaderView;
import com.brimelia.util.stat.Xiti;
import com.brimelia.util.url.UrlDefinition;
import com.brimelia.util.url.UrlException;
import com.brimelia.util.url.UrlInstance;
import com.brimelia.util.verticalmenu.Thematic;
import com.brimelia.util.verticalmenu.VerticalMenuActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** URLs, images, vertical menu, stats, tools, Selector, Unit, UtilsAccessor, CustomActivity. */
@RunWith(RobolectricTestRunner.class)
public class UiStatToolsTest {

	@Test
	public void urlDefinitionsBuildTypedRequestsWithBasicAuth() throws Exception {
		StubServer server = App.server();
		// Every request from this definition carries title fixed to "Fixe", needs a string url and
		// may carry an int n; the url value set below holds its own query, which must survive
		// encoding intact, as the saved record shows.
		UrlDefinition add = new UrlDefinition("https://www.instapaper.com/api/add").fix("title", "Fixe").defString("url").optInt("n");
		UrlInstance instance = new UrlInstance(add).set("url", "http://example.org/u?a=1&b=2");
		try {
			// A non-numeric value for the int parameter must throw UrlException, and the failed
			// set must leave n unset rather than store the text.
			instance.set("n", "not an int");
			fail("typed parameter");
		} catch (UrlException expected) {
		}
		assertNull(instance.stringValue("n"));
		// With the right credentials the server answers 201 and saves one space-separated line
		// holding the service, the user, the url and the fixed title; the same instance sent by
		// GET with a wrong password gets 403.
		assertEquals("201", instance.post().setBasicAuthentication("lecteur@example.com", "instapass").requestString());
		assertTrue(server.saved().contains("instapaper lecteur@example.com http://example.org/u?a=1&b=2 Fixe"));
		assertEquals("403", instance.get().setBasicAuthentication("lecteur@example.com", "bad").requestString());

		// parse turns a full URL, query included, into an instance; the server answers this
		// category URL with a five-element JSON array.
		UrlInstance parsed = UrlDefinition.parse("http://catalog.example/catalogue/get_categories?type=product");
		assertEquals(5, parsed.get().requestJSONArray().length());
		// The DELETE is built from the instance's string form, so toString must give back the URL
		// with its query; the server keys hits by method and full URL.
		assertTrue(com.brimelia.util.url.UrlRequest.delete(parsed.toString()).requestString().startsWith("["));
		assertEquals(1, server.hits("DELETE http://catalog.example/catalogue/get_categories?type=product").size());
	}

	@Test
	public void loaderViewShowsUrlsResourcesAndKeepsCachedBitmaps() {
		App.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoaderView first = new LoaderView(activity);
		first.setImageNotFound(activity, android.R.drawable.ic_delete);
		// Both views are laid out at 200x200 before loading; the crop-start load ends with a
		// 200-pixel-wide bitmap, while the plain load of the same URL in the second view shows a
		// 96-pixel one.
		first.getImage().layout(0, 0, 200, 200);
		first.setImageCropStart("http://images.example/u4.png", 10);
		// getDownloadingUrl turns null once a load has ended, which is the condition every wait in
		// this test polls for up to ten seconds.
		assertTrue(App.waitFor(() -> first.getDownloadingUrl() == null, 10000));
		assertEquals(200, ((BitmapDrawable) first.getImage().getDrawable()).getBitmap().getWidth());

		LoaderView second = new LoaderView(activity);
		second.getImage().layout(0, 0, 200, 200);
		second.setImage("http://images.example/u4.png");
		assertTrue(App.waitFor(() -> second.getDownloadingUrl() == null, 10000));
		Bitmap cached = ((BitmapDrawable) second.getImage().getDrawable()).getBitmap();
		// The second view's bitmap must still be usable, so whatever the first view did with its
		// own bitmap must not have recycled the one this view shows.
		assertFalse(cached.isRecycled());
		assertEquals(96, cached.getWidth());

		LoaderView third = new LoaderView(activity);
		Bitmap loading = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The loading bitmap is shown at once, before the download ends, and is replaced by the
		// 96-pixel image once it does.
		third.setImageLoading(loading);
		third.setImage("http://images.example/u4-loading.png");
		assertSame(loading, ((BitmapDrawable) third.getImage().getDrawable()).getBitmap());
		assertTrue(App.waitFor(() -> third.getDownloadingUrl() == null, 10000));
		assertEquals(96, ((BitmapDrawable) third.getImage().getDrawable()).getBitmap().getWidth());

		// A resource image replaces the URL image; the shadow drawable reports the resource id it
		// was created from.
		first.setImage(activity, android.R.drawable.star_on);
		assertEquals(android.R.drawable.star_on, shadowOf(first.getImage().getDrawable()).getCreatedFromResId());

		// After the cache is cleared, a further load must still leave a drawable in place once it
		// ends.
		LoaderView.clearCacheImage();
		second.setImage("http://images.example/missing-after-clear.png");
		assertTrue(App.waitFor(() -> second.getDownloadingUrl() == null, 10000));
		assertNotNull(second.getImage().getDrawable());
	}

	@Test
	public void loaderViewGoneAfterAMissingImageLoadsAProxyImage() {
		StubServer server = App.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The view is built with "gone" as its fourth argument, and an empty URL is set first, so
		// the view goes through its missing-image path before the proxy load is asked for.
		LoaderView view = new LoaderView(activity, null, null, "gone", null, null);
		activity.setContentView(view);
		view.setImage("");
		// The wait looks for the image URL sent URL-encoded in the url query parameter of the
		// proxy address.
		view.setImageProxy("http://images.example/u48.png", "http://www.imageproxy.example/services/image/image.php");
		App.frames(1000);
		assertTrue(App.waitFor(() -> !server.hits("image.php?url=http%3A%2F%2Fimages.example%2Fu48.png").isEmpty(), 10000));
	}

	/**
	 * Records each thematic that reaches openThematic, so a test can count how many taps opened
	 * it; the open and close callbacks do nothing.
	 */
	public static class Menu extends VerticalMenuActivity {
		final List<Thematic> opened = new ArrayList<>();
		public void onMenuOpen() {}
		public void onMenuClose() {}
		public void openThematic(Thematic item) {
			opened.add(item);
		}
	}

	@Test
	public void verticalMenuItemTappedWhileTheMenuMovesCanBeTappedAgain() {
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		Thematic item = new Thematic();
		menu.setViews(android.R.layout.simple_list_item_1, new android.widget.ArrayAdapter<Thematic>(menu, android.R.layout.simple_list_item_1, List.of(item)));
		// switchMenu starts the menu moving, so the first click lands while it moves; two seconds
		// of idle let the motion end before the second click.
		menu.switchMenu();
		menu.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		menu.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// The item appears once, so of the two taps only one reached openThematic.
		assertEquals(List.of(item), menu.opened);
	}

	@Test
	public void verticalMenuConfirmsExit() {
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		menu.setViews(android.R.layout.simple_list_item_1, new android.widget.ArrayAdapter<Thematic>(menu, 0));
		// Back asks for confirmation with the exit string as the message; only the positive button
		// is expected to finish the activity.
		menu.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.exit), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(App.waitFor(menu::isFinishing, 2000));
	}

	@Test
	public void xitiSendsEventsToTheConfiguredUrl() {
		StubServer server = App.server();
		server.clearHits();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// configure takes the site id and the hit URL; each onEvent sends one hit there, and the
		// two are told apart by their labels.
		Xiti.configure(activity, "4242", "http://logi118.xiti.com/hit.xiti");
		Xiti.onEvent("chap", "home page");
		Xiti.onEvent("chap", "favoris");
		assertTrue(App.waitFor(() -> server.hits("hit.xiti").size() == 2, 10000));
		// The label arrives with its space as + and an android_application:: prefix, and the site
		// id and chapter travel as s and s2.
		String hit = server.hits("android_application::home+page").get(0);
		assertTrue(hit, hit.contains("s=4242") && hit.contains("s2=chap"));
		assertEquals(1, server.hits("favoris").size());
	}

	@Test
	public void toolsStringsBundlesDatesSelectorAndUnit() throws Exception {
		assertEquals("Titre gras", Tools.stripTags("<b>Titre</b> gras"));
		// cleanHTML drops the tags, turns the numeric entity into the multiplication sign and
		// leaves no trailing non-breaking space.
		assertEquals("Prix \u00d7 2", Tools.cleanHTML("<i>Prix &#215; 2</i>&nbsp;"));
		assertEquals("Ab", Tools.htmlEntityDecode("&#65;b"));
		assertEquals("Bonjour", Tools.toUpperCaseFirstLetter("bonjour"));
		assertTrue(Tools.isEmailValid("lecteur@example.com"));
		Bundle bundle = new Bundle();
		Tools.putObjectInBundle(bundle, "s", "texte");
		Tools.putObjectInBundle(bundle, "i", 3);
		assertEquals("texte 3", bundle.getString("s") + " " + bundle.getInt("i"));
		// startCallable returns a future; get blocks until the callable's 5 comes back.
		assertEquals(5, (int) Tools.startCallable(() -> 5).get());
		// isdef is true for a non-empty int array and false for an empty byte array.
		assertTrue(Tools.isdef(new int[] { 1 }) && !Tools.isdef(new byte[0]));

		// Selector calls the named no-argument String method reflectively on the target passed to
		// invoke.
		assertEquals("BONJOUR", new Selector<String>(String.class, "toUpperCase").invoke("bonjour"));
		assertEquals("unit", Unit.getUnit().toString());
	}

	/** A contacts provider holding one 12x8 photo, answering the photo query every contact URI makes. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores the uri and selection and returns one row whose only column holds the PNG bytes,
		 * named by whatever projection was asked; a projection of more than one column would make
		 * addRow throw.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { png.toByteArray() });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void loaderViewShowsAContactPhoto() {
		// Registering under ContactsContract.AUTHORITY makes every contact URI resolve to this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoaderView view = new LoaderView(activity);
		view.setImageNotFound(activity, android.R.drawable.ic_delete);
		// The contact id is arbitrary since the provider ignores it; the width is read straight
		// after setImage with no wait, so a contact photo is expected in place at once.
		view.setImage(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7).toString());
		assertEquals(12, ((BitmapDrawable) view.getImage().getDrawable()).getBitmap().getWidth());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void utilsAccessorReadsAccountsDensityAndStyles() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UtilsAccessor utils = UtilsAccessor.getUtilsAccessor();
		assertFalse(utils.hasGmailAccount(activity));
		// hasGmailAccount stays false until an account of this type is added through the shadow
		// AccountManager.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("lecteur@gmail.com", "com.google"));
		assertTrue(utils.hasGmailAccount(activity));
		assertEquals(320, utils.getScreenDensityDPI(activity));
		// getProgressBarStyle maps the style name to the platform attribute.
		assertEquals(android.R.attr.progressBarStyleLarge, utils.getProgressBarStyle("widget_progressbar_large"));
	}

	public static class Screen extends CustomActivity {}
	public static class NextScreen extends CustomActivity {}

	@Test
	public void customActivitiesTellTheAppLifecycle() {
		List<String> heard = new ArrayList<>();
		// A dynamic proxy records the name of every listener method called, in order, so the whole
		// sequence is compared as one string.
		CustomActivity.setApplicationListener((CustomActivity.ApplicationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CustomActivity.ApplicationListener.class }, (proxy, method, args) -> heard.add(method.getName())));
		ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).setup();
		// Recreating the screen and moving to NextScreen must stay silent; only stopping
		// NextScreen is heard as leaving, and bringing it back as returning.
		first.recreate();
		first.get().startActivity(new Intent(first.get(), NextScreen.class));
		first.pause().stop();
		ActivityController<NextScreen> next = Robolectric.buildActivity(NextScreen.class).setup();
		next.pause().stop();
		next.restart().start().resume();
		assertEquals("[applicationDidFinishLaunching, applicationDidBecomeActive, applicationWillResignActive, "
				+ "applicationDidEnterBackground, applicationWillEnterForeground, applicationDidBecomeActive]", heard.toString());
		heard.clear();
		// After back on NextScreen, its pause is heard as resigning while the return of the first
		// screen is not heard at all; terminate comes once the first screen is backed out and
		// destroyed.
		next.get().onBackPressed();
		next.pause().stop();
		first.restart().start().resume();
		next.destroy();
		first.get().onBackPressed();
		first.pause().stop().destroy();
		// The listener is static, so it is reset before asserting to keep later tests from
		// reporting into this list.
		CustomActivity.setApplicationListener(null);
		assertEquals("[applicationWillResignActive, applicationWillTerminate]", heard.toString());
	}

	@Test
	public void reminderAsksAfterTheLaunchCountAndStoresTheAnswer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the lambdas count accepts.
		int[] accepted = { 0 };
		// With a launch count of 2, the first two launches show nothing and the third shows the
		// dialog.
		for (int launch = 0; launch < 2; launch++)
			Tools.launchReminder(activity, "avis", 2, "Noter ?", "Oui", () -> accepted[0]++);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		Tools.launchReminder(activity, "avis", 2, "Noter ?", "Oui", () -> accepted[0]++);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Noter ?", shadowOf(dialog).getMessage().toString());
		// The neutral answer sets the stored count back to 0, so three more launches are needed to
		// reach the dialog again.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Tools.reminderLaunchCount(activity, "avis"));

		for (int launch = 0; launch < 3; launch++)
			Tools.launchReminder(activity, "avis", 2, "Noter ?", "Oui", () -> accepted[0]++);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, accepted[0]);
		assertEquals(-1, Tools.reminderLaunchCount(activity, "avis"));
		Tools.launchReminder(activity, "avis", 2, "Noter ?", "Oui", () -> accepted[0]++);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
