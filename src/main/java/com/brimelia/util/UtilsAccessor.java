/*
 * Picks one of two implementations of device helpers from the platform's SDK level, once, and
 * keeps it for all later calls. The helpers cover an account check, the maker name, a contact
 * photo, screen density and a progress bar style attribute. NewApi uses the account manager and
 * contacts contract calls, while OldApi returns fixed answers or uses the older contacts and
 * density calls. Both subclasses are private, so callers obtain an instance through
 * getUtilsAccessor.
 */
package com.brimelia.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * @brief Access au fonctions des utils en fonction de la versionde l'api
 * 
 */
public abstract class UtilsAccessor {
    private static final String LOG_TAG = UtilsAccessor.class.getSimpleName();

    private static UtilsAccessor mUtilsAccessor = null;

    public abstract boolean hasGmailAccount(Context context);

    public abstract String getManufacturer(Context context);

    public abstract String getManufacturer();

    public abstract Bitmap openContactPhotoInputStream(Context context, Uri contactUri);

    public abstract int getScreenDensityDPI(Context context);

    public abstract int getProgressBarStyle(String progressBarStyleName);

    public static UtilsAccessor getUtilsAccessor() {
        if (mUtilsAccessor == null) {
            // Build.VERSION.SDK holds the API level as a string, parsed here. The choice is
            // cached, so later calls skip this check.
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

            Log.d(LOG_TAG, "sdkVersion: " + sdkVersion);

            // 7 = Eclair (Android 2.1)
            if (sdkVersion < 7) {
                Log.d(LOG_TAG, "create Old Sms Builder Version");
                mUtilsAccessor = new OldApi();
            } else {
                Log.d(LOG_TAG, "create New Sms Builder Version");
                mUtilsAccessor = new NewApi();
            }
        }

        return mUtilsAccessor;
    }

    private static class NewApi extends UtilsAccessor {

        public boolean hasGmailAccount(Context context) {
            // True when the device holds at least one account of type "com.google"; an empty array
            // gives false.
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

            return accounts.length > 0;
        }

        @Override
        public String getManufacturer(Context context) {
            return Build.MANUFACTURER;
        }

        /**
         * Open an InputStream for the contact's photo and decode it as a Bitmap.
         *
         * @param context the Context used to get a ContentResolver
         * @param contactUri the contact Uri to use
         */
        @Override
        public Bitmap openContactPhotoInputStream(Context context, Uri contactUri) {
            // The photo stream from the contacts contract is decoded straight into a Bitmap.
            return BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri));
        }

        @Override
        public int getScreenDensityDPI(Context context) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();

            display.getMetrics(dm);

            // densityDpi is the screen's density in dots per inch, read from the default display's
            // metrics.
            return dm.densityDpi;
        }

        @SuppressWarnings("deprecation")
        @Override
        public int getProgressBarStyle(String progressBarStyleName) {
            // Names match case-insensitively. Any other name falls back to the default
            // progressBarStyle, and a null name throws NullPointerException.
            if (progressBarStyleName.equalsIgnoreCase("Widget_ProgressBar_Inverse")) {
                return android.R.attr.progressBarStyleInverse;
            } else if (progressBarStyleName.equalsIgnoreCase("Widget_ProgressBar_Large")) {
                return android.R.attr.progressBarStyleLarge;
            } else if (progressBarStyleName.equalsIgnoreCase("Widget_ProgressBar_Large_Inverse")) {
                return android.R.attr.progressBarStyleLargeInverse;
            } else if (progressBarStyleName.equalsIgnoreCase("Widget_ProgressBar_Small")) {
                return android.R.attr.progressBarStyleSmall;
            } else if (progressBarStyleName.equalsIgnoreCase("Widget_ProgressBar_Small_Inverse")) {
                return android.R.attr.progressBarStyleSmallInverse;
            } else {
                return android.R.attr.progressBarStyle;
            }
        }

        @Override
        public String getManufacturer() {
           // Here both getManufacturer overloads return the same value, and the Context is unused.
           return Build.MANUFACTURER;
        }
    }

    private static class OldApi extends UtilsAccessor {

        public boolean hasGmailAccount(Context context) {
            // Always true, with no account lookup.
            return true;
        }

        @Override
        public String getManufacturer(Context context) {
            // Returns an empty string, while the no-argument overload below returns the model
            // name.
            return "";
        }

        @SuppressWarnings("deprecation")
        @Override
        public Bitmap openContactPhotoInputStream(Context context, Uri contactUri) {
            // picture_frame is the drawable used when the contact has no photo.
            Bitmap bitmap = Contacts.People.loadContactPhoto(context, contactUri, android.R.drawable.picture_frame, null);

            return bitmap;
        }

        @Override
        public int getScreenDensityDPI(Context context) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();

            display.getMetrics(dm);

            // Scales the density factor by the baseline 160 dpi, so a factor of 1.5 gives 240; the
            // cast truncates any fraction.
            return (int) (dm.density * DisplayMetrics.DENSITY_DEFAULT);
        }

        @Override
        public int getProgressBarStyle(String progressBarStyleName) {
            // Only the Large and Small names are recognized; the inverse names fall back to the
            // default style.
            if (progressBarStyleName.equalsIgnoreCase("Widget_ProgressBar_Large")) {
                return android.R.attr.progressBarStyleLarge;
            } else if (progressBarStyleName.equalsIgnoreCase("Widget_ProgressBar_Small")) {
                return android.R.attr.progressBarStyleSmall;
            } else {
                return android.R.attr.progressBarStyle;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public String getManufacturer() {
            // Returns Build.MODEL, the device model name, not the manufacturer.
            return Build.MODEL;
        }
    }
}
