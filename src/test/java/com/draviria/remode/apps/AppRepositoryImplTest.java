package com.draviria.remode.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.draviria.remode.RemoteApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J29: the quick-launch app store lists installed user apps and remembers one per button. */
@RunWith(RobolectricTestRunner.class)
public class AppRepositoryImplTest {

    private static void install(RemoteApplication app, String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void listsUserAppsAndRemembersOnePerKey() {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        install(app, "com.example.player", 0);
        install(app, "com.example.news", 0);
        install(app, "com.example.settings", ApplicationInfo.FLAG_SYSTEM);

        AppRepository repository = app.getRepository();
        repository.refreshApps();
        List<String> listed = new ArrayList<>();
        for (ApplicationInfo info : repository.getApps()) {
            listed.add(info.packageName);
        }
        java.util.Collections.sort(listed);
        assertEquals("[com.example.news, com.example.player]", listed.toString());

        ApplicationInfo player = null;
        ApplicationInfo news = null;
        for (ApplicationInfo info : repository.getApps()) {
            player = info.packageName.endsWith("player") ? info : player;
            news = info.packageName.endsWith("news") ? info : news;
        }
        repository.saveSelectedApp(player, "app_button_1");
        repository.saveSelectedApp(news, "app_button_2");
        // No app picked: the button keeps its app.
        repository.saveSelectedApp(null, "app_button_1");
        assertEquals("com.example.player", repository.getSelectedApp("app_button_1").packageName);
        assertEquals("com.example.news", repository.getSelectedApp("app_button_2").packageName);

        repository.clearSelectedApp("app_button_1");
        assertNull(repository.getSelectedApp("app_button_1"));
        assertEquals("com.example.news", repository.getSelectedApp("app_button_2").packageName);
    }
}
