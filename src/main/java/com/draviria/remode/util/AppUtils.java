/*
 * Static helpers that start other activities through intents, read device, network and Play
 * services state, keep a few flags and an install identifier in the default shared preferences,
 * and reorder channels through the channel content provider. Orientation follows one rule, used by
 * both enforceOrientation and isOrientationCorrect and driven by the is_tablet boolean resource.
 * moveChannel is the only method here that writes provider data: it reads every channel sorted by
 * channel_order and sends the new order as one batch. Several intent launches catch
 * ActivityNotFoundException, so a missing handler makes them do nothing.
 */
package com.draviria.remode.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.draviria.R;
import com.draviria.remode.provider.ChannelProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class AppUtils {

    /**
     * Returns the package manager's launch intent, which is null when the package has no
     * launchable activity.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static void enforceOrientation(Activity activity) {

        // Tablets are kept in landscape, phones in portrait
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        boolean isTablet = AppUtils.isTablet(activity);

        // An orientation is requested only when the current one is wrong; an undefined or already
        // correct orientation is left alone.
        if (isTablet) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Launches the app activity
     *
     * @param context an Activity object.
     * @param info    an ApplicationInfo object.
     */
    public static void launchApp(Activity context, ApplicationInfo info) {
        // Create the intent that corresponds to the package name
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(info.packageName);
        // A package without a launcher activity gives a null intent, and then nothing is started.
        if (launchIntent != null) {
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(launchIntent);
        }
    }

    public static void moveChannel(Context context, int fromPosition, int toPosition) {

        // Equal positions mean no change, so the query and the batch are skipped.
        if (fromPosition == toPosition) {
            return;
        }

        Uri uri = ChannelProvider.contentUri;
        ContentValues values = new ContentValues();
        String[] whereArgs = new String[1];
        ContentResolver cr = context.getContentResolver();

        // Sorting by channel_order makes cursor positions follow the order that fromPosition and
        // toPosition refer to.
        Cursor cursor = context.getContentResolver().query(ChannelProvider.contentUri, null, null, null, "channel_order");
        if (cursor != null) {

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            int orderIndex = cursor.getColumnIndexOrThrow("channel_order");
            int idIndex = cursor.getColumnIndexOrThrow("_id");

            // Moving down: the moved row takes the order value read at toPosition, and each row
            // after it up to toPosition gets order i - 1, one place up. Example: from 1 to 3, the
            // moved row gets the order read at position 3, and the rows at positions 2 and 3 get
            // orders 1 and 2.
            if (fromPosition < toPosition) {

                cursor.moveToPosition(toPosition);
                long destOrder = cursor.getLong(orderIndex);

                cursor.moveToPosition(fromPosition);
                values.put("channel_order", destOrder);
                whereArgs[0] = cursor.getString(idIndex);
                operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).withSelection("_id=?", whereArgs).build());

                for (int i = fromPosition + 1; i <= toPosition; i++) {
                    cursor.moveToPosition(i);
                    values.put("channel_order", i - 1);
                    whereArgs[0] = cursor.getString(idIndex);
                    operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).withSelection("_id=?", whereArgs).build());
                }

            } else if (fromPosition > toPosition) {

                // Moving up mirrors this: from 3 to 1, the moved row gets the order read at
                // position 1, and the rows at positions 2 and 1 get orders 3 and 2.
                cursor.moveToPosition(toPosition);
                long destOrder = cursor.getLong(orderIndex);

                cursor.moveToPosition(fromPosition);
                values.put("channel_order", destOrder);
                whereArgs[0] = cursor.getString(idIndex);
                operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).withSelection("_id=?", whereArgs).build());

                for (int i = fromPosition - 1; i >= toPosition; i--) {
                    cursor.moveToPosition(i);
                    values.put("channel_order", i + 1);
                    whereArgs[0] = cursor.getString(idIndex);
                    operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).withSelection("_id=?", whereArgs).build());
                }
            }

            // All updates go in one applyBatch call under the provider's authority string.
            // Observers of the channel URI are notified only when the batch returns without an
            // exception, and any exception is caught and dropped.
            if (!operations.isEmpty()) {
                try {
                    cr.applyBatch("com.draviria.remode.provider.ChannelProvider", operations);
                    context.getContentResolver().notifyChange(ChannelProvider.contentUri, null);
                } catch (Exception e) {
                    // Batch update failed for some reason... do nothing
                }
            }

            operations.clear();
            // The cursor is closed once the batch has been attempted.
            cursor.close();
        }
    }

    public static void hideKeyboard(Context context, TextView view) {
        // A null context or view makes this a no-op; otherwise the keyboard tied to the view's
        // window token is hidden.
        if (view != null && context != null) {
            InputMethodManager iMM = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            iMM.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void sendFeedbackEmail(Context context, String subjectSuffix, String mimeType, String recipient, String imagePath) {

        // Builds an ACTION_SEND intent, adds the recipient only when one is given, and wraps the
        // intent in a chooser.
        String subject = context.getString(R.string.about_email_subject);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // An image attachment below overrides mimeType with image/png.
        intent.setType(mimeType);

        if (!TextUtils.isEmpty(recipient)) {
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipient });
        }

        StringBuilder builder = new StringBuilder();
        // The subject is the fixed subject plus an optional space and suffix, for example
        // "<subject> (phone)".
        builder.append(subject);
        if (!TextUtils.isEmpty(subjectSuffix)) {
            builder.append(" ");
            builder.append(subjectSuffix);
        }

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, builder.toString());

        // A non-empty image path attaches the file as a stream and replaces the caller's MIME type
        // with image/png.
        if (!TextUtils.isEmpty(imagePath)) {
            Uri uri = Uri.fromFile(new File(imagePath));
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        try {

            String chooserTitle = context.getString(R.string.about_email_chooser_title);
            Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a non-activity context; a missing
            // chooser target is caught and ignored.
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);

        } catch (ActivityNotFoundException e) {
        }
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // False both when the device has no Bluetooth adapter and when the adapter is turned off.
        return bta != null && bta.isEnabled();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reads the Wi-Fi network info from the connectivity manager and reports only whether it
        // is connected.
        return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

    }
    public static boolean containsIgnoreCase(String source, String part) {
        // A null source or a null part makes the result true; otherwise both strings are
        // lowercased before the substring test, so "Sport" matches "SPORTS HD".
        return source == null || part == null || source.toLowerCase().contains(part.toLowerCase());
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void openUrl(Context context, String url) {

        // A null or empty URL does nothing; a URL that no app can view is caught and ignored.
        if (!TextUtils.isEmpty(url)) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {

                context.startActivity(intent);

            } catch (ActivityNotFoundException e) {
            }
        }
    }

    public static boolean isNetworkAvailable(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // True while the active network is connected or still connecting, and false when there is
        // no active network.
        return (info != null && info.isConnectedOrConnecting());
    }

    public static String getAppVersionName(Context context) {
        // Starts as an empty string, so any failure in the package lookup returns "".
        String name = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            name = packageInfo.versionName;
        }
        catch (Exception e) {
        };
        return name;
    }

    public static String getAppType(Context context) {
        return context.getString(R.string.app_type);
    }

    public static String getOrCreateAppId(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The identifier is generated once and reused: a missing or empty stored value yields a
        // fresh random UUID, saved with apply while the new value is returned at once.
        String applicationId = prefs.getString("APP_ID", null);

        if (TextUtils.isEmpty(applicationId)) {

            applicationId = UUID.randomUUID().toString();
            prefs.edit().putString("APP_ID", applicationId).apply();
        }

        return applicationId;
    }

    public static final boolean isCookiePolicyShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until setCookiePolicyShown has run; the setter can only store true,
        // and it writes synchronously with commit.
        return prefs.getBoolean("COOKIE_POLICY_SHOWN", false);
    }

    public static final void setCookiePolicyShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("COOKIE_POLICY_SHOWN", true);
        editor.commit();
    }

    public static final boolean isWearableSetup(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same pattern as the cookie flag: false until setWearableSetup stores true, and nothing
        // here clears it.
        return prefs.getBoolean("WEARABLE_SETUP", false);
    }

    public static final void setWearableSetup(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("WEARABLE_SETUP", true);
        editor.commit();
    }

    public static void openPlayStore(Context context) {

        String appPackageName = context.getPackageName();

        // Tries the market: scheme first; when no app handles it, the same package is opened as a
        // Play Store web page, and that second launch is not guarded.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean isTablet(Context context) {
        // Every tablet check in this class reads this one boolean resource.
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Uses the same rule as enforceOrientation: tablets are correct in landscape, phones in
     * portrait.
     */
    public static boolean isOrientationCorrect(Context context) {

        boolean correct = true;

        // True only for landscape on a tablet or portrait on a phone, so an undefined orientation
        // always counts as incorrect.
        int currentOrientation = context.getResources().getConfiguration().orientation;
        boolean isTablet = AppUtils.isTablet(context);

        if (isTablet) {
            correct = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
        } else {
            correct = currentOrientation == Configuration.ORIENTATION_PORTRAIT;
        }

        return correct;
    }

    public static boolean isPlayServicesAvailable(Context context) {

        boolean servicesAvailable = false;

        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Only ConnectionResult.SUCCESS counts as available; any other status returns false.
        final int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS) {
            servicesAvailable = true;
        }

        return servicesAvailable;
    }
}
