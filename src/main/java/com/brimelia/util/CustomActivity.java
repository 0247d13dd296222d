package com.brimelia.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * @brief Permet de faire trigguer des applicationsListener comme sur l'ipone
 */
public class CustomActivity extends Activity {

    public static final String LOG_TAG = CustomActivity.class.getSimpleName();

    /**
     * Shared by every instance. A back press that finishes the activity sets it, and onCreate or onRestart clears it, so
     * going back to an earlier screen fires no foreground events.
     */
    private static boolean mBackButtonPressed = false;
    /**
     * Counts instances created and not yet destroyed. Going from 0 to 1 fires the launch events,
     * and going from 1 to 0 fires the terminate events.
     */
    private static int mActiveActivityCount = 0;
    /**
     * Set when the last instance is destroyed only to be recreated for a configuration change, so
     * its new instance fires no launch events.
     */
    private static boolean mChangingConfigurations = false;
    private static ApplicationListener mApplicationListener = null;

    /**
     * Set per instance when this activity starts another one, so its next onPause counts as a move
     * within the app and not as leaving it.
     */
    private boolean mAnotherActivityComesIntoForeground;

    /**
     * Static, so one listener serves every instance. Passing null stops listener callbacks, but
     * the instance hooks still run.
     */
    public static void setApplicationListener(ApplicationListener applicationListener) {
        mApplicationListener = applicationListener;
    }

    /**
     * The listener is called first, then the hook on the instance that caused the transition.
     */
    private static void fireApplicationDidFinishLaunching(CustomActivity customActivity) {
        Log.d(LOG_TAG, "applicationDidFinishLaunching");

        if (mApplicationListener != null) {
            mApplicationListener.applicationDidFinishLaunching();
        }

        customActivity.onApplicationDidFinishLaunching();
    }

    private static void fireApplicationWillTerminate(CustomActivity customActivity) {
        Log.d(LOG_TAG, "applicationWillTerminate");

        if (mApplicationListener != null) {
            mApplicationListener.applicationWillTerminate();
        }

        customActivity.onApplicationWillTerminate();
    }

    private static void fireApplicationDidBecomeActive(CustomActivity customActivity) {
        Log.d(LOG_TAG, "applicationDidBecomeActive");

        if (mApplicationListener != null) {
            mApplicationListener.applicationDidBecomeActive();
        }

        customActivity.onApplicationDidBecomeActive();
    }

    private static void fireApplicationWillResignActive(CustomActivity customActivity) {
        Log.d(LOG_TAG, "applicationWillResignActive");

        if (mApplicationListener != null) {
            mApplicationListener.applicationWillResignActive();
        }

        customActivity.onApplicationWillResignActive();
    }

    private static void fireApplicationDidEnterBackground(CustomActivity customActivity) {
        Log.d(LOG_TAG, "applicationDidEnterBackground");

        if (mApplicationListener != null) {
            mApplicationListener.applicationDidEnterBackground();
        }

        customActivity.onApplicationDidEnterBackground();
    }

    private static void fireApplicationWillEnterForeground(CustomActivity customActivity) {
        Log.d(LOG_TAG, "applicationWillEnterForeground");

        if (mApplicationListener != null) {
            mApplicationListener.applicationWillEnterForeground();
        }

        customActivity.onApplicationWillEnterForeground();
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // Only the first live instance fires these. An activity created while another one is alive
        // fires nothing.
        if (mActiveActivityCount == 0 && !mChangingConfigurations) {
            fireApplicationDidFinishLaunching(this);
            fireApplicationDidBecomeActive(this);
        }

        mActiveActivityCount++;
        mChangingConfigurations = false;
        mBackButtonPressed = false;
        mAnotherActivityComesIntoForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mActiveActivityCount--;
        mChangingConfigurations = isChangingConfigurations();

        // Fires only when the last live instance is destroyed, and not recreated.
        if (mActiveActivityCount == 0 && !mChangingConfigurations) {
            fireApplicationWillResignActive(this);
            fireApplicationWillTerminate(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A pause caused by starting another activity, by a back press or by a configuration change
        // fires nothing. The reset below lets a later pause, such as the user leaving the app,
        // fire the background events.
        if (!mAnotherActivityComesIntoForeground && !mBackButtonPressed && !isChangingConfigurations()) {
            fireApplicationWillResignActive(this);
            fireApplicationDidEnterBackground(this);
        }

        mAnotherActivityComesIntoForeground = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A restart after a back press is a return to an earlier screen of the app, so it fires no
        // foreground events.
        if (!mBackButtonPressed) {
            fireApplicationWillEnterForeground(this);
            fireApplicationDidBecomeActive(this);
        }

        mBackButtonPressed = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Static, so the activity revealed by going back sees the flag in its onRestart. A back
        // press that only pops a fragment finishes nothing, and sets no flag.
        mBackButtonPressed = isFinishing();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        // Read by this instance's next onPause.
        mAnotherActivityComesIntoForeground = true;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);

        mAnotherActivityComesIntoForeground = true;
    }

    /**
     * Empty by default. Subclasses override these hooks. Only the instance passed to the fire
     * method gets the call.
     */
    protected void onApplicationDidFinishLaunching() {
    }

    protected void onApplicationWillTerminate() {
    }

    protected void onApplicationDidBecomeActive() {
    }

    protected void onApplicationWillResignActive() {
    }

    protected void onApplicationDidEnterBackground() {
    }

    protected void onApplicationWillEnterForeground() {
    }

    public interface ApplicationListener {
        public void applicationDidFinishLaunching();

        public void applicationWillTerminate();

        public void applicationDidBecomeActive();

        public void applicationWillResignActive();

        public void applicationDidEnterBackground();

        public void applicationWillEnterForeground();
    }
}
