/*
 * Runs LibManager's core loading across several simulated app starts: each start clears the
 * singleton, inits with a listener and waits for it to report ready. It then tells where the core
 * came from through files in the app's private dex directory, the sticky-arnage settings and hits
 * on the StubServer for the core path. The first start loads the bundled core without downloading,
 * a second start downloads an update and a third installs it, forced recovery downloads at once,
 * and a corrupt installed core is replaced.
 */
package com.valbedex.arnage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.brimelia.mcm.App;
import com.valbedex.arnage.common.PersistentSettings;
import com.valbedex.arnage.common.ProxyUtil;
import com.valbedex.arnage.common.library.Manager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * LibManager loads the core as a host app's start does, one start a new LibManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexClassLoader.class)
public class LibManagerTest {

	/**
	 * Hits are matched by this path, whatever host serves it.
	 */
	private static final String CORE_URL = "/library/core-library.apk";

	private StubServer server;
	private Activity activity;

	@Before
	public void setUp() {
		server = App.server();
		server.clearHits();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A new start: a new LibManager, init with params, waits for its result. */
	private LibManager start(Bundle params) {
		return start(params, false);
	}

	/** With again, the host app inits once more, without a listener, while the core loads. */
	private LibManager start(Bundle params, boolean again) {
		// Clearing sInstance makes getInstance build a fresh manager, as a new app start would.
		LibManager.sInstance = null;
		// Holds "ready" or the Throwable given to onError, so a failed load shows its exception in
		// the assertion.
		final Object[] result = new Object[1];
		LibManager manager = LibManager.getInstance();
		manager.init(activity, params, new Manager.Listener() {
			public void onComplete() {
				result[0] = "ready";
			}

			public void onError(Throwable e) {
				result[0] = e;
			}
		});
		// The second init has no listener and comes while the core loads; it must neither disturb
		// the first listener nor start a second download.
		if (again)
			manager.init(activity);
		assertTrue(App.waitFor(() -> result[0] != null, 20000));
		assertEquals("ready", result[0]);
		return manager;
	}

	private File installed(String name) {
		return new File(activity.getDir("dex", Context.MODE_PRIVATE), name);
	}

	private String coreView(LibManager manager) throws Exception {
		// getProxified unwraps the factory's view so the real core class name can be compared.
		return ProxyUtil.getProxified(manager.getFactory().createView(activity)).getClass().getName();
	}

	@Test
	public void assetCoreLoadsAndIsNotUpdatedAtOnce() throws Exception {
		LibManager manager = start(null);
		assertEquals("com.valbedex.arnage.core.AduView", coreView(manager));
		assertTrue(installed("stickyads-arnage.jar").exists());
		assertEquals("2.0", new PersistentSettings(activity, "sticky-arnage").getString("version", null));
		// A false from waitFor shows no request for the core was made within a second of the first
		// start.
		assertFalse(App.waitFor(() -> !server.hits(CORE_URL).isEmpty(), 1000));
	}

	@Test
	public void nextStartsDownloadTheUpdateThenInstallIt() throws Exception {
		start(null);
		// The second start is the one that downloads; its request carries current-version=2.0 and
		// goes to the update host.
		start(null, true);
		File downloaded = installed("stickyads-arnage.downloaded.apk");
		assertTrue(App.waitFor(downloaded::exists, 10000));
		List<String> hits = server.hits(CORE_URL);
		assertEquals(1, hits.size());
		assertTrue(hits.get(0), hits.get(0).contains("current-version=2.0"));
		assertTrue(hits.get(0), hits.get(0).startsWith("GET https://cdn.updates.example/"));

		LibManager manager = start(null);
		// The third start installs the downloaded file, removing it, stores a last-modified value
		// ending in GMT and asks for nothing more.
		assertFalse(downloaded.exists());
		assertEquals("com.valbedex.arnage.core.AduView", coreView(manager));
		assertTrue(new PersistentSettings(activity, "sticky-arnage").getString("last-modified", null).endsWith("GMT"));
		assertFalse(App.waitFor(() -> server.hits(CORE_URL).size() > 1, 1000));
	}

	@Test
	public void forcedRecoveryLoadsTheCoreFromTheServer() throws Exception {
		Bundle params = new Bundle();
		params.putBoolean("recovery", true);
		params.putBoolean("forceUpdate", true);
		LibManager manager = start(params);
		assertEquals("com.valbedex.arnage.core.AduView", coreView(manager));
		List<String> hits = server.hits(CORE_URL);
		assertEquals(1, hits.size());
		// A recovery download is marked with rescue=true in its request.
		assertTrue(hits.get(0).contains("rescue=true"));
		assertTrue(new PersistentSettings(activity, "sticky-arnage").getString("last-modified", null).endsWith("GMT"));
	}

	@Test
	public void coreThatFailsToLoadIsReplacedInRecoveryMode() throws Exception {
		// A jar that is not a core, recorded as version 1.0, must fail to load and be replaced by
		// a file of the same size as the core under target/arnage.
		installed("stickyads-arnage.jar").getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(installed("stickyads-arnage.jar"))) {
			out.write("not a core".getBytes("UTF-8"));
		}
		new PersistentSettings(activity, "sticky-arnage").setString("version", "1.0");
		LibManager manager = start(null);
		assertEquals("com.valbedex.arnage.core.AduView", coreView(manager));
		assertEquals(Files.size(new File("target/arnage/stickyads-arnage.apk").toPath()),
				installed("stickyads-arnage.jar").length());
	}
}
