/*
 * Runs a unit of work on the calling thread and reports one outcome back through a Handler bound
 * to the Looper of the thread that built the action. run starts an optional timeout timer, calls
 * execute, then posts completion. An exception, a timeout or abort posts an error instead.
 * mFinished is set inside the posted runnables, so at most one of onComplete or onError runs.
 */
package com.valbedex.arnage.common;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Action implements Runnable {
	
	private final static String TAG = "Arnage.Action";
	
	private boolean mFinished = false;
	private boolean mAborted = false;
	
	private Timer mLoadingTimeout = null;
	
	private Handler mHandler;
	private int mTimeoutDelay;
	
	/**
	 * A positive timeoutDelay in milliseconds creates a timer; zero or less means no timeout.
	 */
	public Action(int timeoutDelay) {
		if (timeoutDelay > 0) {
			mLoadingTimeout = new Timer();
		}
		mHandler = new Handler();
		mTimeoutDelay = timeoutDelay;
	}
	

	/**
	 * Setting mAborted blocks any later completion, and the thrown exception is routed to
	 * postError so onError reports the abort.
	 */
	public synchronized void abort() {
		try	{
			mAborted = true;
			throw new Exception("Action aborted by user.");
		} catch (Throwable e) {
			postError(e);
		}
	}
	protected synchronized void postComplete() {
		if (mFinished || mAborted)
			return;
		if (mLoadingTimeout != null) {
			mLoadingTimeout.cancel();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// mFinished is checked again on the Handler thread because an error posted earlier
				// may already have run.
				if (mFinished || mAborted)
					return;
				
				mFinished = true;
				onComplete();
			}
		});
	}
	protected synchronized void postError(final Throwable error) {
		if (mFinished)
			return;
		if (mLoadingTimeout != null) {
			mLoadingTimeout.cancel();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mFinished)
					return;
				
				mFinished = true;
				onError(error);
			}
		});
	}
	@Override
	public void run() {
		try {
			if (mLoadingTimeout != null) {
				// If execute is still running after mTimeoutDelay ms, the task posts a timeout
				// error; postComplete cancels the timer when the work ends first.
				mLoadingTimeout.schedule(new TimerTask() {
					@Override
					public void run() {
						try	{
							mLoadingTimeout.cancel();
							mLoadingTimeout = null;
							throw new Exception("Action timeout.");

						} catch (Throwable e) {
							postError(e);
						}
					}
				}, mTimeoutDelay);
			}
			this.execute();
			postComplete();
		} catch (Throwable e) {
			Log.w(TAG, "Action execution failed." , e);
			postError(e);
		}
	}
	public abstract void execute() throws Exception;
	protected abstract void onError(Throwable e);
	protected abstract void onComplete();
}
