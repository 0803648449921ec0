/*
 * Contract for loading a list of apps and for storing, reading or clearing one chosen app per
 * settings key.
 */
package com.draviria.remode.apps;

import android.content.pm.ApplicationInfo;

import java.util.List;

public interface AppRepository {
    ApplicationInfo getSelectedApp(String settingKey);
    void refreshApps();
    void saveSelectedApp(ApplicationInfo app, String settingKey);
    List<ApplicationInfo> getApps();
    void clearSelectedApp(String settingKey);
}
