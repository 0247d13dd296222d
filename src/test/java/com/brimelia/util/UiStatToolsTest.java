package com.brimelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import com.brimelia.mcm.App;
import com.brimelia.util.image.LoaderView;
import com.brimelia.util.stat.Xiti;
import com.brimelia.util.url.UrlDefinition;
import com.brimelia.util.url.UrlException;
import com.brimelia.util.url.UrlInstance;
import com.brimelia.util.verticalmenu.Thematic;
import com.brimelia.util.verticalmenu.VerticalMenuActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** U3 URLs, U4 images, U7 vertical menu, U10 stats, U11 tools, U12 Selector and Unit. */
@RunWith(RobolectricTestRunner.class)
public class UiStatToolsTest {

	@Test
	public void urlDefinitionsBuildTypedRequestsWithBasicAuth() throws Exception {
		StubServer server = App.server();
		UrlDefinition add = new UrlDefinition("https://www.instapaper.com/api/add").fix("title", "Fixe").defString("url").optInt("n");
		UrlInstance instance = new UrlInstance(add).set("url", "http://example.org/u");
		try {
			instance.set("n", "not an int");
			fail("typed parameter");
		} catch (UrlException expected) {
		}
		assertEquals("201\n", instance.post().setBasicAuthentication("lecteur@example.com", "instapass").requestString());
		assertTrue(server.saved().contains("instapaper lecteur@example.com http://example.org/u Fixe"));
		assertEquals("403\n", instance.get().setBasicAuthentication("lecteur@example.com", "bad").requestString());

		UrlInstance parsed = UrlDefinition.parse("http://catalog.example/catalogue/get_categories?type=product");
		assertEquals(5, parsed.get().requestJSONArray().length());
		assertTrue(com.brimelia.util.url.UrlRequest.delete(parsed.toString()).requestString().startsWith("["));
		assertEquals(1, server.hits("DELETE http://catalog.example/catalogue/get_categories?type=product").size());
	}

	@Test
	public void loaderViewShowsUrlsResourcesAndKeepsCachedBitmaps() {
		App.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoaderView first = new LoaderView(activity);
		first.setImageNotFound(activity, android.R.drawable.ic_delete);
		first.getImage().layout(0, 0, 200, 200);
		first.setImageCropStart("http://images.example/u4.png", 10);
		assertTrue(App.waitFor(() -> first.getDownloadingUrl() == null, 10000));
		assertEquals(200, ((BitmapDrawable) first.getImage().getDrawable()).getBitmap().getWidth());

		LoaderView second = new LoaderView(activity);
		second.getImage().layout(0, 0, 200, 200);
		second.setImage("http://images.example/u4.png");
		assertTrue(App.waitFor(() -> second.getDownloadingUrl() == null, 10000));
		Bitmap cached = ((BitmapDrawable) second.getImage().getDrawable()).getBitmap();
		assertFalse(cached.isRecycled());
		assertEquals(96, cached.getWidth());

		first.setImage(activity, android.R.drawable.star_on);
		assertEquals(android.R.drawable.star_on, shadowOf(first.getImage().getDrawable()).getCreatedFromResId());

		LoaderView.clearCacheImage();
		second.setImage("http://images.example/missing-after-clear.png");
		assertTrue(App.waitFor(() -> second.getDownloadingUrl() == null, 10000));
		assertNotNull(second.getImage().getDrawable());
	}

	public static class Menu extends VerticalMenuActivity {
		public void onMenuOpen() {}
		public void onMenuClose() {}
		public void openThematic(Thematic item) {}
	}

	@Test
	public void verticalMenuConfirmsExit() {
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		menu.setViews(android.R.layout.simple_list_item_1, new android.widget.ArrayAdapter<Thematic>(menu, 0));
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
		Xiti.configure(activity, "4242", "http://logi118.xiti.com/hit.xiti");
		Xiti.onEvent("chap", "home page");
		assertTrue(App.waitFor(() -> server.hits("hit.xiti").size() == 1, 10000));
		String hit = server.hits("hit.xiti").get(0);
		assertTrue(hit, hit.contains("s=4242") && hit.contains("s2=chap") && hit.contains("android_application::home+page"));
	}

	@Test
	public void toolsStringsBundlesDatesSelectorAndUnit() throws Exception {
		assertEquals("Titre gras", Tools.stripTags("<b>Titre</b> gras"));
		assertEquals("Bonjour", Tools.toUpperCaseFirstLetter("bonjour"));
		assertTrue(Tools.isEmailValid("lecteur@example.com"));
		Bundle bundle = new Bundle();
		Tools.putObjectInBundle(bundle, "s", "texte");
		Tools.putObjectInBundle(bundle, "i", 3);
		assertEquals("texte 3", bundle.getString("s") + " " + bundle.getInt("i"));
		assertEquals(5, (int) Tools.startCallable(() -> 5).get());

		Calendar late = Calendar.getInstance();
		late.add(Calendar.DAY_OF_MONTH, -1);
		late.set(Calendar.HOUR_OF_DAY, 23);
		late.set(Calendar.MINUTE, 59);
		assertEquals("Yesterday", Tools.getRelativeTime(late.getTimeInMillis()).toString());

		assertEquals("BONJOUR", new Selector<String>(String.class, "toUpperCase").invoke("bonjour"));
		assertEquals("unit", Unit.getUnit().toString());
	}
}
