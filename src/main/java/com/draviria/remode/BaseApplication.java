package com.draviria.remode;

import android.app.Application;

import com.draviria.R;
import com.draviria.remode.assistant.AssistantController;
import com.draviria.remode.assistant.AssistantManager;
import com.draviria.remode.billing.XorCodec;
import com.draviria.remode.config.payload.CachedIrStore;
import com.draviria.remode.config.payload.IrController;
import com.draviria.remode.config.payload.IrRemoteController;
import com.draviria.remode.data.FirebaseRemoteDataSource;
import com.draviria.remode.data.RemoteDataSource;
import com.draviria.remode.service.RemoteController;
import com.draviria.remode.service.RemoteController2;
import com.draviria.remode.util.BitmapLruCache;

/**
 * Creates the shared services in onCreate. memoryCache stays null here; only a subclass assigns
 * it.
 */
public class BaseApplication extends Application {

    protected BitmapLruCache memoryCache;

    private IrRemoteController irController;
    private RemoteDataSource remoteDataSource;
    private AssistantController assistantController;

    protected RemoteController remoteController;

    public IrController getIrController() {
        return irController;
    }

    public RemoteController getRemoteController() {
        return remoteController;
    }

    public BitmapLruCache getMemoryCache() {
        return memoryCache;
    }

    public RemoteDataSource getRemoteDataSource() {
        return remoteDataSource;
    }

    public AssistantController getAssistantController() {
        return assistantController;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        remoteController = new RemoteController2(this);
        irController = new IrRemoteController(this);
        remoteDataSource = new FirebaseRemoteDataSource(this);
        assistantController = new AssistantManager(this);

        // Credentials are decoded from string resources with the salt resource as the key. When a
        // session already exists, they are only handed over without signing in again, so the remote
        // data source holds them in both branches.
        if(!remoteDataSource.isSignedIn())
            remoteDataSource.signIn(XorCodec.decode(getString(R.string.backend_auth), getString(R.string.salt_key)),
                    XorCodec.decode(getString(R.string.backend_auth_key), getString(R.string.salt_key)),
                    null);
        else {
            remoteDataSource.setCredentials(
                    XorCodec.decode(getString(R.string.backend_auth), getString(R.string.salt_key)),
                    XorCodec.decode(getString(R.string.backend_auth_key), getString(R.string.salt_key)));
        }

        // The store is attached only after the controller is constructed. getIrController exposes it
        // only through the IrController interface.
        irController.setProvider(CachedIrStore.getInstance());
    }
}
