/*
 * Caches the installed non-system apps, leaving out this app itself, and remembers one chosen app
 * per settings key by storing its package name in the default shared preferences. refreshApps must
 * run before getSelectedApp can find anything, because a saved package is only matched against the
 * cached list. Saving and clearing touch the preferences alone and work without a refresh.
 */
package com.draviria.remode.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AppRepositoryImpl implements AppRepository {
    private Context context;
    /**
     * Filled only by refreshApps. getApps hands out this same object, so callers see each later
     * refresh.
     */
    private List<ApplicationInfo> apps;

    public AppRepositoryImpl(Context context) {
        this.context = context;
        this.apps = new ArrayList<>();
    }

    private boolean isSystemApp(ApplicationInfo item) {
        return (item.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    @Override
    public ApplicationInfo getSelectedApp(String settingKey) {
        // Returns null when the key is empty, when nothing is saved under it, when the list is
        // empty, or when the saved package was not among the apps found by the last refresh.
        ApplicationInfo selectedItem = null;
        if (!TextUtils.isEmpty(settingKey)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String selectedPkg = prefs.getString(settingKey, "");
            if (!TextUtils.isEmpty(selectedPkg) && apps != null && !apps.isEmpty()) {
                for (ApplicationInfo item : apps) {
                    if (selectedPkg.equals(item.packageName)) {
                        selectedItem = item;
                        break;
                    }
                }
            }
        }
        return selectedItem;
    }

    @Override
    public void refreshApps() {
        PackageManager pm = context.getPackageManager();
        String selfPkgName = context.getPackageName();
        List<ApplicationInfo> fullAppsList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Clearing first makes the list reflect only the current scan, with no leftovers from
        // earlier calls.
        apps.clear();
        for (ApplicationInfo appInfo : fullAppsList) {
            if (!isSystemApp(appInfo) && !selfPkgName.equals(appInfo.packageName)) {
                apps.add(appInfo);
            }
        }
    }

    @Override
    public void saveSelectedApp(ApplicationInfo app, String settingKey) {
        if (app != null && !TextUtils.isEmpty(settingKey)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(settingKey, app.packageName);
            editor.apply();
        }
    }

    @Override
    public List<ApplicationInfo> getApps() {
        return apps;
    }

    @Override
    public void clearSelectedApp(String settingKey) {
        if (!TextUtils.isEmpty(settingKey)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove(settingKey);
            editor.apply();
        }
    }
}
