/*
 * Decides when to show a rating prompt by counting calls to shouldShowRating in default
 * SharedPreferences and comparing the count with a threshold from the application's remote data
 * source. One lazily created instance is shared, and all its state is kept in preferences. An
 * enabled flag can turn prompting off, and resetCounter starts the count again.
 */
package com.draviria.remode.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.remode.BaseApplication;

public class RatingPrompt {

    private static RatingPrompt instance = null;

    private RatingPrompt() {

    }

    public static RatingPrompt getInstance() {
        if (instance == null) {
            instance = new RatingPrompt();
        }
        return instance;
    }

    private int getRatingThreshold(Context context) {
        // The value 4 is used only when context is null. Otherwise the context's application must
        // be a BaseApplication or the cast throws.
        int ratingThreshold = 4;
        if (context != null) {
            BaseApplication app = (BaseApplication) context.getApplicationContext();
            ratingThreshold = app.getRemoteDataSource().getRateThreshold();
        }
        return ratingThreshold;
    }

    private boolean isRatingEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_rating_dialog_enabled", true);
    }

    public void setRatingEnabled(Context context, boolean enabled) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("key_rating_dialog_enabled", enabled);
            editor.apply();
        }
    }

    public boolean shouldShowRating(Context context) {
        if (isRatingEnabled(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The count starts at 1 and goes up on each false result. With a threshold of 4, the
            // first three calls return false and every later call returns true until resetCounter
            // removes the stored count.
            int ratingCounter = prefs.getInt("key_rating_counter", 1);
            if (ratingCounter < getRatingThreshold(context)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("key_rating_counter", ratingCounter + 1);
                editor.apply();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public void resetCounter(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("key_rating_counter");
            editor.apply();
        }
    }

}
