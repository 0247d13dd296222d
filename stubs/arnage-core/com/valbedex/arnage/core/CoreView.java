// Stand-in for the arnage ad core (an ad service's code, downloaded at run time): see LibManager.
package com.valbedex.arnage.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.valbedex.arnage.common.ActivityStub;

import java.util.ArrayList;
import java.util.List;

/**
 * What the core's views share: their activity and config, the activity callbacks (a core with no
 * campaign leaves each one to the activity) and the list LibManager.dispose releases.
 */
public abstract class CoreView extends FrameLayout implements ActivityStub {

	private static final List<CoreView> sViews = new ArrayList<CoreView>();

	protected Activity mActivity;
	protected Bundle mConfig = new Bundle();

	public CoreView(Activity activity) {
		super(activity);
		mActivity = activity;
		synchronized (sViews) {
			sViews.add(this);
		}
	}

	public void init(Activity activity, Bundle config) {
		mActivity = activity;
		mConfig = config != null ? config : new Bundle();
	}

	/** Stops what the view plays and tells the host. */
	protected abstract void release();

	/** Releases the views made for this activity. */
	static void dispose(Activity activity) {
		List<CoreView> released = new ArrayList<CoreView>();
		synchronized (sViews) {
			for (CoreView view : sViews)
				if (view.mActivity == activity)
					released.add(view);
			sViews.removeAll(released);
		}
		for (CoreView view : released)
			view.release();
	}

	public boolean onPause() {
		return true;
	}

	public boolean onResume() {
		return true;
	}

	public boolean onNewIntent(Intent intent) {
		return true;
	}

	public boolean onDestroy() {
		return true;
	}

	public boolean onBackPressed() {
		return true;
	}

	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}
}
