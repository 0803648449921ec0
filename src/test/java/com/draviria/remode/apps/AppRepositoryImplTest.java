/*
 * Checks that the app repository, after a refresh, lists only packages without the system flag. It
 * installs two packages into Robolectric's shadow package manager, one with no flags and one with
 * FLAG_SYSTEM. It then refreshes the repository and compares the listed package names with the
 * single user app.
 */
package com.draviria.remode.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.draviria.remode.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The quick-launch picker lists installed user apps and leaves system apps out. */
@RunWith(RobolectricTestRunner.class)
public class AppRepositoryImplTest {

    /**
     * Sets the package name on both the PackageInfo and its ApplicationInfo, because the test
     * later reads names from the ApplicationInfo objects that getApps returns.
     */
    private static void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(Host.app().getPackageManager()).installPackage(info);
    }

    @Test
    public void listsUserAppsAndLeavesSystemAppsOut() {
        install("com.example.player", 0);
        install("com.example.settings", ApplicationInfo.FLAG_SYSTEM);

        AppRepository repository = Host.app().getRepository();
        // Refreshes only after both installs, so the listing is compared against both packages.
        repository.refreshApps();
        List<String> listed = new ArrayList<>();
        for (ApplicationInfo info : repository.getApps()) {
            listed.add(info.packageName);
        }
        // Comparing List.toString() checks content and count together; a listed system app would
        // add com.example.settings to the string.
        assertEquals("[com.example.player]", listed.toString());
    }
}
