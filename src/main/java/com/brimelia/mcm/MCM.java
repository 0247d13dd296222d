/*
 * onCreate lays out the shared frame with no inner layout, then showTab swaps the chosen tab's
 * view into tab_content. Tab buttons and returns from other screens both end in showTab with
 * TabView.currentTab. shownTab records what the frame holds, so each tab gets onCloseView and
 * onOpenView in pairs.
 */
package com.brimelia.mcm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;

/**
 * The main screen: the common frame showing the current tab's content.
 */
public class MCM extends Activity {

	public static Handler mHandler = new Handler(Looper.getMainLooper());
	public static Bitmap loadingBg;
	public static File dataDir;

	private int shownTab = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataDir = getFilesDir();
		FavorisActivity.getFavoriteIdea();
		FavorisActivity.getFavoriteObj();
		FavorisActivity.getFavoriteAdress();
		Feedback.show(this);
		// Must run before showTab: it sets the layout holding tab_content and attaches this frame
		// for setCursor.
		TabView.initTabView(this, 0);
		showTab(TabView.currentTab);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showTab(TabView.currentTab);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// super.onResume has already reattached this frame through TabView's lifecycle callback,
		// so the cursor lands on MCM's own buttons.
		TabView.setCursor(shownTab);
	}

	/**
	 * Puts the tab's content in the frame; the tab that was shown hears onCloseView and the new
	 * one onOpenView.
	 */
	public void showTab(int tab) {
		ViewGroup content = (ViewGroup) findViewById(R.id.tab_content);
		// Re-selecting the shown tab does nothing, but an empty frame is always refilled.
		if (tab == shownTab && content.getChildCount() > 0)
			return;
		if (shownTab >= 0)
			TabView.views[shownTab].onCloseView();
		content.removeAllViews();
		content.addView(TabView.views[tab].getView(this));
		shownTab = tab;
		TabView.currentTab = tab;
		TabView.setCursor(tab);
		TabView.views[tab].onOpenView();
	}
}
