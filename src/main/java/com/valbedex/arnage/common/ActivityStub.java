/*
 * Declares the Activity callbacks (lifecycle, back and key presses, activity results and the
 * options menu) in a form another object can implement. It is the common base of IAdView and the
 * three core interfaces.
 */
package com.valbedex.arnage.common;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The activity callbacks AbstractActivity offers first to its view. Each returns whether the
 * activity's own handling should still run.
 */
public interface ActivityStub {
	public boolean onPause();
	public boolean onResume();
	public boolean onNewIntent(Intent intent);
	public boolean onDestroy();
	public boolean onBackPressed();
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data);
	public boolean onCreateOptionsMenu(Menu menu);
	public boolean onPrepareOptionsMenu(Menu menu);
	public boolean onOptionsItemSelected(MenuItem item);
	public boolean onKeyUp(int keyCode, KeyEvent event);
}
