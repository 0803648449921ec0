/*
 * Keeps the child-safety PIN and two boolean flags, pre-enter and post-enter, in the default
 * shared preferences. Every setter writes synchronously with commit, so a getter called right
 * after a setter returns the new value. getPinCode returns an empty string when no PIN is stored,
 * and hasPinCode treats a missing PIN and an empty one alike as no PIN. Both flags read false
 * until they are set. The PIN is stored as the given string, and a null code stores no usable PIN,
 * so hasPinCode then returns false.
 */
package com.draviria.remode.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class ChildSafety {

    public static final void setPinCode(Context context, final String code) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("child_safety_pin_code", code);
        editor.commit();
    }

    public static final void setPreEnter(Context context, boolean preEntered) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("child_safety_pre_enter", preEntered);
        editor.commit();
    }

    public static boolean isPreEnter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("child_safety_pre_enter", false);
    }

    public static final void setPostEnter(Context context, boolean postEntered) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("child_safety_post_enter", postEntered);
        editor.commit();
    }

    public static boolean isPostEnter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("child_safety_post_enter", false);
    }

    public static final String getPinCode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("child_safety_pin_code", "");
    }

    public static final boolean hasPinCode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reading with a null default lets TextUtils.isEmpty treat a missing key and an empty
        // string the same way.
        return !TextUtils.isEmpty(prefs.getString("child_safety_pin_code", null));
    }
}
