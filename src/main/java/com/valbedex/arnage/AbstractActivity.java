/*
 * Base activity for the ad screens. onCreate turns on benchmark recording when the launching
 * intent has a true "benchmark" extra. Subclasses then log named events through fireBenchEvent and
 * close the screen with onFinish or onFatalError, each of which sets a result intent before
 * finishing. Every lifecycle, menu and key callback first asks getActivityStub() for the
 * subclass's stub.
 */
package com.valbedex.arnage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.valbedex.arnage.common.ActivityStub;
import com.valbedex.arnage.common.Benchmark;

/**
 * Base activity that offers each lifecycle, menu and key callback to the stub from
 * getActivityStub() first. When the stub returns false, the Activity default is skipped entirely,
 * except for onPause, onResume and onDestroy, which the framework requires to reach Activity.
 * When the stub is null, the Activity default always runs.
 */
public abstract class AbstractActivity extends Activity {
	
	/**
	 * Stays null unless benchmarking was requested in onCreate, and fireBenchEvent relies on that
	 * null to record nothing.
	 */
	private Benchmark mBenchmark;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra defaults to false, so an intent without it never starts benchmarking.
		if (getIntent().getBooleanExtra("benchmark", false)) {
			initBenchmark();
		}
	}
	
	/**
	 * Returns the launching intent's extras, which Android gives back as null when the intent
	 * carries none.
	 */
	protected Bundle getConfig() {
		return this.getIntent().getExtras();
	}
	
	protected void initBenchmark() {
		this.mBenchmark = Benchmark.getInstance();
		// Drops whatever this instance had already recorded, so this run starts with an empty log.
		this.mBenchmark.clear();
	}
	
	protected void fireBenchEvent(String id) {
		if (this.mBenchmark != null) {
			this.mBenchmark.recEvent(id);
		}
	}
	
	/**
	 * Ends the activity with RESULT_CANCELED and the reason in the "reason" extra.
	 */
	protected void onFatalError(String reason) {
		this.fireBenchEvent("onFatalError");
		Intent result = new Intent();
		result.putExtra("reason", reason);
		this.setResult(RESULT_CANCELED,result);
		this.finish();
	}
	
	protected void onFinish() {
		this.fireBenchEvent("onFinish");
		Intent result = new Intent();
		// Reads Benchmark.getInstance() directly rather than mBenchmark, so the "data" extra is
		// filled even when benchmarking was never enabled.
		result.putExtra("data", Benchmark.getInstance().toString());
		this.setResult(RESULT_OK,result);
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		ActivityStub stub = this.getActivityStub();
		if (stub != null) {
			boolean res = stub.onBackPressed();
			if (!res) {
				return;
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public void onPause() {
		ActivityStub stub = this.getActivityStub();
		if (stub != null) {
			stub.onPause();
		}
		// The stub's return value is ignored here, because Activity's onPause must always run.
		super.onPause();
	}
	
	@Override
	public void onResume() {
		ActivityStub stub = this.getActivityStub();
		if (stub != null) {
			stub.onResume();
		}
		super.onResume();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		ActivityStub stub = this.getActivityStub();
		if (stub != null) {
			boolean res = stub.onNewIntent(intent);
			if (!res) {
				return;
			}
		}
		super.onNewIntent(intent);
	}
	
	@Override
	public void onDestroy() {
		ActivityStub stub = this.getActivityStub();
		if (stub != null) {
			stub.onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityStub stub = this.getActivityStub();
		if (stub != null) {
			boolean res = stub.onActivityResult_2(requestCode, resultCode, data);
			if (!res) {
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActivityStub stub = this.getActivityStub();
		if (stub != null) {
			boolean res = stub.onCreateOptionsMenu(menu);
			if (!res) {
				// Returning false from onCreateOptionsMenu keeps Android from showing the menu.
				return false;
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ActivityStub stub = this.getActivityStub();
		if (stub != null) {
			boolean res = stub.onPrepareOptionsMenu(menu);
			if (!res) {
				return false;
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActivityStub stub = this.getActivityStub();
		if (stub != null) {
			boolean res = stub.onOptionsItemSelected(item);
			if (!res) {
				return false;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		ActivityStub stub = this.getActivityStub();
		if (stub != null) {
			boolean res = stub.onKeyUp(keyCode, event);
			if (!res) {
				return false;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * This is called again on every callback, so the result may change over the activity's life,
	 * for example null before the subclass has built its stub.
	 */
	protected abstract ActivityStub getActivityStub();
	
}
