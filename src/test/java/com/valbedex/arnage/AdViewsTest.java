/*
 * Uses the arnage ad classes as a host application would: AdView, AdComponent and AdVideo load
 * their core through LibManager and then show one core view as their only child, while the
 * activities take their URL from intent extras and finish with a result. ShadowDexClassLoader is
 * installed for the whole class. Events from every listener go into one list, so each test asserts
 * their order as a whole.
 */
package com.valbedex.arnage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.brimelia.mcm.App;
import com.valbedex.arnage.common.ActivityStub;
import com.valbedex.arnage.common.IAdComponent;
import com.valbedex.arnage.common.IAdView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ad views and activities as a host app uses them, on the stand-in core (no campaign).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexClassLoader.class)
public class AdViewsTest {

	private Activity host;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		App.server();
		// Clearing the singleton makes each test load the core again rather than reuse one loaded
		// by an earlier test.
		LibManager.sInstance = null;
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static String shown(ViewGroup view) {
		// Returns an empty name unless exactly one child is attached, so it matches a class only
		// once a single core view is shown.
		return view.getChildCount() == 1 ? view.getChildAt(0).getClass().getName() : "";
	}

	/**
	 * Wires all four listeners into the shared event list; messages are recorded by name alone.
	 */
	private AdView adView() {
		AdView view = new AdView(host);
		view.setOnErrorListener(new IAdView.OnErrorListener() {
			public void onError(int code, String reason) {
				events.add("error " + code + " " + reason);
			}
		});
		view.setOnReadyListener(new IAdView.OnReadyListener() {
			public void onReady() {
				events.add("ready");
			}
		});
		view.setOnCompleteListener(new IAdView.OnCompleteListener() {
			public void onComplete() {
				events.add("complete");
			}
		});
		view.setOnMessageListener(new IAdView.OnMessageListener() {
			public void onMessage(String name, Object data) {
				events.add(name);
			}
		});
		return view;
	}

	@Test
	public void adViewShowsTheCoreViewWhenReadyAndAnswersThroughItsListeners() {
		AdView view = adView();
		view.init(host);
		assertTrue(App.waitFor(() -> events.contains("ready"), 20000));
		assertEquals("com.valbedex.arnage.core.AduView", shown(view));
		view.startAd();
		view.skipAd();
		LibManager.getInstance().dispose(host);
		// skipAd after the ad has completed is expected to report error 1, and disposing through
		// LibManager arrives as an adDispose message.
		assertEquals(List.of("ready", "complete", "error 1 skipAd: no ad playing", "adDispose"), events);
	}

	@Test
	public void noCoreAnywhereReportsTheLoadingError() {
		// With the core path pointing at a missing file and recovery with forced update asked for,
		// loading must fail with a single error of code -1; the property is cleared in finally so
		// later tests load normally.
		System.setProperty("stub.arnage.core", "target/arnage/missing.apk");
		try {
			Bundle params = new Bundle();
			params.putBoolean("recovery", true);
			params.putBoolean("forceUpdate", true);
			adView().init(host, params);
			assertTrue(App.waitFor(() -> !events.isEmpty(), 20000));
			assertEquals(List.of("error -1 java.lang.Exception: Library loading failed."), events);
		} finally {
			System.clearProperty("stub.arnage.core");
		}
	}

	@Test
	public void adComponentLoadsAndLetsThePlayerStart() {
		AdComponent component = new AdComponent(host);
		component.setOnLoadingListener(new IAdComponent.OnLoadingListener() {
			public void onLoadSucceeded(Object data) {
				events.add("loaded");
			}

			public void onLoadFailed(Object data) {
				events.add("failed " + data);
			}
		});
		// DefaultComponentListener lets the test override only onAdsComplete.
		component.setOnComponentListener(new IAdComponent.DefaultComponentListener() {
			public void onAdsComplete(Object data) {
				events.add("adsComplete");
			}
		});
		component.init(host);
		assertTrue(App.waitFor(() -> !events.isEmpty(), 20000));
		assertEquals("com.valbedex.arnage.core.AduComponent", shown(component));
		// The answer and the end of the ads both come during this call, so the events are asserted
		// with no wait.
		component.onPlayerStart(new IAdComponent.PreventDefaultCallback() {
			public void onPreventDefault(boolean prevent) {
				events.add("prevent " + prevent);
			}
		});
		assertEquals(List.of("loaded", "prevent false", "adsComplete"), events);
	}

	@Test
	public void adVideoIsReadyThenCompletesItsAdBreak() {
		AdVideo video = new AdVideo(host);
		video.setOnReadyListener(() -> events.add("ready"));
		video.setOnCompletionListener(player -> events.add("completion"));
		video.setVideoPath("http://media.example/clip.mp4");
		video.init(host);
		assertTrue(App.waitFor(() -> !events.isEmpty(), 20000));
		assertEquals("com.valbedex.arnage.core.AduVideo", shown(video));
		// Once ready the video is not yet playing; start runs the completion listener before it
		// returns.
		assertFalse(video.isPlaying());
		video.start();
		assertEquals(List.of("ready", "completion"), events);
	}

	private static Intent extras(Class<?> activity, String key, String value) {
		// Builds an explicit intent for the host package with benchmark set, which makes the
		// result data carry the trace the tests read; a null key adds no URL extra, for the
		// missing-extra cases.
		Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("com.brimelia.mcm", activity.getName());
		intent.putExtra("benchmark", true);
		if (key != null)
			intent.putExtra(key, value);
		return intent;
	}

	@Test
	public void adAndVideoActivitiesFinishWithTheirBenchmark() {
		AdActivity ad = Robolectric.buildActivity(AdActivity.class, extras(AdActivity.class, "zone", "42")).setup().get();
		assertTrue(App.waitFor(() -> ad.isFinishing(), 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
		String data = shadowOf(ad).getResultIntent().getStringExtra("data");
		// The trace must start with onReady and contain onComplete and onFinish lines, though
		// their order after the first is not checked.
		assertTrue(data, data.startsWith("onReady -> ") && data.contains("\nonComplete -> ") && data.contains("\nonFinish -> "));

		VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
				extras(VideoActivity.class, "videoURL", "http://media.example/clip.mp4")).setup().get();
		// VideoActivity is already finishing after setup, with no wait needed.
		assertTrue(video.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
		assertTrue(shadowOf(video).getResultIntent().getStringExtra("data").startsWith("AdVideo::onComplete -> "));
	}

	/** An activity whose stub answers false to every callback, as a core that handles them does. */
	public static class HandledByStubActivity extends AbstractActivity {
		final List<String> offered = new ArrayList<String>();

		@Override
		protected ActivityStub getActivityStub() {
			// add records the method name and && false makes every call answer false.
			return (ActivityStub) Proxy.newProxyInstance(getClassLoader(), new Class<?>[] { ActivityStub.class },
					(proxy, method, args) -> offered.add(method.getName()) && false);
		}
	}

	@Test
	public void lifecycleReachesTheActivityWhenTheStubHandlesIt() {
		HandledByStubActivity activity = Robolectric.buildActivity(HandledByStubActivity.class)
				.setup().pause().resume().pause().stop().destroy().get();
		// Only onResume, onPause and onDestroy are offered to the stub; create, start and stop are
		// not expected in the list.
		assertEquals(List.of("onResume", "onPause", "onResume", "onPause", "onDestroy"), activity.offered);
	}

	@Test
	public void activitiesWithoutTheirExtraCancelWithTheReason() {
		// Without its URL extra each activity cancels with a reason naming the missing extra.
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, extras(VideoActivity.class, null, null)).setup().get();
		WebActivity web = Robolectric.buildActivity(WebActivity.class, extras(WebActivity.class, null, null)).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(video).getResultCode());
		assertEquals("'videoURL' property missing.", shadowOf(video).getResultIntent().getStringExtra("reason"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
		assertEquals("'webURL' property missing.", shadowOf(web).getResultIntent().getStringExtra("reason"));
	}

	@Test
	public void webVideoShowsTheAdFirstThenComesBack() {
		WebActivity web = Robolectric.buildActivity(WebActivity.class,
				extras(WebActivity.class, "webURL", "http://media.example/page.html")).setup().get();
		// mWebView and mChromeClient are read directly as fields of the activity.
		assertEquals("http://media.example/page.html", shadowOf(web.mWebView).getLastLoadedUrl());
		FrameLayout fullscreen = new FrameLayout(web);
		VideoView player = new VideoView(web);
		fullscreen.addView(player);
		player.requestFocus();
		// Showing the custom view puts the fullscreen container in place of the web view and an
		// AdVideo ahead of the player; once the ad finishes, the callback fires, the web view
		// comes back and getVideo returns null.
		web.mChromeClient.onShowCustomView(fullscreen, new WebChromeClient.CustomViewCallback() {
			public void onCustomViewHidden() {
				events.add("hidden");
			}
		});
		ViewGroup content = web.findViewById(android.R.id.content);
		assertEquals(fullscreen, content.getChildAt(0));
		AdVideo ad = web.mChromeClient.getVideo();
		assertEquals(ad, fullscreen.getChildAt(0));
		assertTrue(App.waitFor(() -> shown(ad).equals("com.valbedex.arnage.core.AduVideo"), 20000));
		ad.start();
		assertEquals(List.of("hidden"), events);
		assertEquals(web.mWebView, content.getChildAt(0));
		assertNull(web.mChromeClient.getVideo());
	}
}
