/*
 * Keeps the state that every screen with the tab frame shares: the five tab contents, the current
 * tab, the splash screen, and the activity and progress bar of the last attached frame.
 * initTabView lays out a frame and wires its buttons. An application lifecycle callback re-runs
 * attach whenever such a frame resumes, so setCursor, refreshAd and the stat calls act on the
 * front screen. Tab buttons go through openTab, which either switches content inside MCM or brings
 * MCM back.
 */
package com.brimelia.mcm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brimelia.mcm.adress.AdressListActivity;
import com.brimelia.mcm.share.Xiti;
import com.brimelia.sociallib.SocialLib;
import com.brimelia.util.Tools;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.Map;

/**
 * The frame every screen shares (tab bar, progress bar, banner) and the five tab contents built
 * at start.
 */
public class TabView {

	/**
	 * These index both views and TAB_BUTTONS, so the two must stay in the same order.
	 */
	public static final int TAB_HOME = 0;
	public static final int TAB_IDEA = 1;
	public static final int TAB_OBJ = 2;
	public static final int TAB_DECO = 3;
	public static final int TAB_QUIZ = 4;
	private static final int[] TAB_BUTTONS = { R.id.tab_home, R.id.tab_idea, R.id.tab_obj, R.id.tab_deco, R.id.tab_quiz };

	/**
	 * Set before MCM is started from another screen; MCM's onCreate and onNewIntent read it.
	 */
	public static int currentTab = TAB_HOME;
	public static SplashScreen splashScreen;
	public static ProgressBar mProgressBar;
	/**
	 * Filled by createAllViews; MCM.showTab indexes it directly, so it must be filled before any
	 * tab is shown.
	 */
	static TabContentView[] views = new TabContentView[5];
	private static Activity mActivity;
	private static Context mContext;
	private static Application followedApplication;

	/**
	 * Builds the five tabs; each starts its load. HomeView comes last, since its load fills the
	 * others' galleries.
	 */
	public static void createAllViews(Context ctx, SplashScreen splash) {
		// Set before any view is built, because the catalogue constructors start threads that
		// report to it. mContext lets sendStat work before any frame is attached.
		splashScreen = splash;
		mContext = ctx.getApplicationContext();
		views[TAB_IDEA] = new IdeaView(ctx);
		views[TAB_OBJ] = new ObjView(ctx);
		views[TAB_DECO] = new DecoView(ctx);
		views[TAB_QUIZ] = new QuizView(ctx);
		views[TAB_HOME] = new HomeView(ctx);
	}

	/**
	 * Sets the activity's content: the common frame with the layout inside it.
	 */
	public static void initTabView(final Activity activity, int layoutId) {
		Tools.noTitle(activity);
		activity.setContentView(R.layout.tabs);
		// 0 means no inner layout, which MCM passes so that showTab fills tab_content itself.
		if (layoutId != 0)
			LayoutInflater.from(activity).inflate(layoutId, (ViewGroup) activity.findViewById(R.id.tab_content));
		// Must come before setCursor at the end, which reads mActivity.
		attach(activity);
		for (int i = 0; i < TAB_BUTTONS.length; i++) {
			// A final copy of i for the listener: button i opens tab i.
			final int tab = i;
			activity.findViewById(TAB_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openTab(activity, tab);
				}
			});
		}
		activity.findViewById(R.id.tab_favoris).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, FavorisActivity.class));
			}
		});
		activity.findViewById(R.id.tab_adress).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, AdressListActivity.class));
			}
		});
		setCursor(currentTab);
	}

	/**
	 * Makes the activity's frame the one the static calls act on, and again each time a screen
	 * with the frame comes back to the front.
	 */
	static void attach(Activity activity) {
		mActivity = activity;
		mContext = activity.getApplicationContext();
		mProgressBar = (ProgressBar) activity.findViewById(R.id.tab_progress);
		// Registers the callback once per Application; without this check every attach would add
		// another listener.
		if (followedApplication != activity.getApplication()) {
			followedApplication = activity.getApplication();
			followedApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				public void onActivityResumed(Activity resumed) {
					// Only screens whose layout has the frame's progress bar are attached; other
					// screens leave the previous frame in place.
					if (resumed.findViewById(R.id.tab_progress) != null)
						attach(resumed);
				}
				public void onActivityCreated(Activity created, Bundle state) {}
				public void onActivityStarted(Activity started) {}
				public void onActivityPaused(Activity paused) {}
				public void onActivityStopped(Activity stopped) {}
				public void onActivitySaveInstanceState(Activity saved, Bundle state) {}
				public void onActivityDestroyed(Activity destroyed) {}
			});
		}
	}

	/**
	 * On MCM, shows the tab; elsewhere brings MCM back on it.
	 */
	static void openTab(Activity activity, int tab) {
		if (activity instanceof MCM) {
			((MCM) activity).showTab(tab);
		} else {
			currentTab = tab;
			Intent intent = new Intent(activity, MCM.class);
			// CLEAR_TOP with SINGLE_TOP finishes the screens above an existing MCM and delivers
			// the intent to its onNewIntent instead of making a new instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		}
	}

	/**
	 * Selects only button tab; a value outside 0 to 4, such as -1, clears them all.
	 */
	static void setCursor(int tab) {
		for (int i = 0; i < TAB_BUTTONS.length; i++)
			mActivity.findViewById(TAB_BUTTONS[i]).setSelected(i == tab);
	}

	/**
	 * For screens outside the five tabs: no tab is marked.
	 */
	public static void removeCursor() {
		setCursor(-1);
	}

	/**
	 * Loads a new banner in the current screen's frame.
	 */
	public static void refreshAd() {
		// mActivity is the last attached frame, so the banner that reloads is on the screen that
		// resumed last.
		SASAdView banner = (SASAdView) mActivity.findViewById(R.id.tab_banner);
		banner.loadAd(Constant.AD_SITE_ID, Constant.AD_OTHER_ID, Constant.AD_FORMAT, true, "", null);
	}

	/**
	 * Sends a screen's hit; name is the readable name from Constant.STAT_EVENTS, sent as the page
	 * of its key.
	 */
	public static void sendStat(String name) {
		// Finds keys by value: a name shared by several keys sends one hit per key, and an unknown
		// name sends nothing.
		for (Map.Entry<String, String> event : Constant.STAT_EVENTS.entrySet())
			if (event.getValue().equals(name))
				Xiti.onEvent(mContext, event.getKey(), name);
	}

	/**
	 * Sends an item screen's hit, statKey being a key of Constant.STAT_EVENTS, with the item's
	 * name as the page.
	 */
	public static void sendStatItem(String statKey, Item item) {
		Xiti.onEvent(mContext, statKey, item.getName());
	}

	/**
	 * Opens the share dialog on the item: its name, description, link and picture, with the app's
	 * name as the source.
	 */
	public static void shareItem(Activity activity, String name, String description, String url, String imageUrl) {
		// Uses the same key names that FacebookActivity and TwitterActivity read back.
		Bundle content = new Bundle();
		content.putString("link_name", name);
		content.putString("description", description);
		content.putString("description_email", description);
		content.putString("link", url);
		content.putString("picture", imageUrl);
		content.putString("action_name", activity.getString(R.string.app_name));
		new SocialLib(activity, activity.getString(R.string.share_facebook_app_id),
				activity.getString(R.string.share_twitter_consumer_key),
				activity.getString(R.string.share_twitter_consumer_secret)).show(content);
	}
}
