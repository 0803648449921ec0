/*
 * Extends the base application setup with a smart bar service binder, a blur helper, an app
 * repository, a bitmap cache sized from the device memory class, a channel directory and
 * analytics. onCreate first loads a class by name, then runs the base setup, then builds these
 * objects in order. The getters return null until onCreate has reached them. Multidex is installed
 * in attachBaseContext, which runs before onCreate.
 */
package com.draviria.remode;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;

import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.apps.AppRepository;
import com.draviria.remode.apps.AppRepositoryImpl;
import com.draviria.remode.ui.smartbar.SmartActionBarServiceImpl;
import com.draviria.remode.ui.smartbar.SmartBarControl;
import com.draviria.remode.ui.smartbar.SmartBarServiceBinder;
import com.draviria.remode.util.BitmapLruCache;
import com.draviria.remode.util.BlurHelper;
import com.draviria.remode.util.ChannelStorage;
import com.colortiger.anymotesdk.c.e;

import java.io.File;
import java.io.IOException;

public class RemoteApplication extends BaseApplication {

    private SmartBarServiceBinder smartBarController;
    private BlurHelper blurHelper;

    private AppRepository repository;

    // Sizes the bitmap cache to half of the app's memory class
    private void initMemoryCache() {
        int maxMemory = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // getMemoryClass is in megabytes, so a class of 64 gives 64 * 1024 * 1024 / 2 = 33554432;
        // the int product stays in range only for classes below 2048.
        int maxCacheSize = (maxMemory * 1024 * 1024) / 2;
        this.memoryCache = new BitmapLruCache(maxCacheSize);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so classes in secondary dex files
        // can be loaded once onCreate starts.
        android.support.multidex.MultiDex.install(this);
    }

    public void createCacheDirectory() throws IOException {
        // mkdir creates only the last path element, and its boolean result is not checked.
        File channelDir = new File(ChannelStorage.CHANNEL_DIR);
        if (!channelDir.exists())
            channelDir.mkdir();

    }

    public BlurHelper getBlurHelper() {
        return blurHelper;
    }

    public SmartBarControl getSmartBarController() {
        return smartBarController;
    }

    public AppRepository getRepository() {
        return repository;
    }

    @Override
    public void onCreate() {
        // Loads the class early so its static initialization runs first
        try {
            Class.forName("com.draviria.remode.m.c");
        } catch (ClassNotFoundException e) {
        }
        // Runs BaseApplication.onCreate, so the remote controller, IR controller, remote data
        // source and assistant controller exist before the controllers below are built.
        super.onCreate();
        e.a_3 = false;

        smartBarController = new SmartBarServiceBinder(this, SmartActionBarServiceImpl.class);

        blurHelper = new BlurHelper(this, 12f, 3f);

        repository = new AppRepositoryImpl(this);

        new IntentFilter();

        // The cache is created after super.onCreate, so memoryCache is still null while the base
        // setup runs.
        initMemoryCache();
        try {
            createCacheDirectory();
        } catch (IOException e) {
        }

        // Started last; it reads the saved opt-in flag and switches Firebase collection to match.
        AnalyticsTracker.init(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Runs when the system reports low memory; after evictAll the cache is empty.
        memoryCache.trimToSize(memoryCache.size() / 3);
        memoryCache.evictAll();
    }
}
