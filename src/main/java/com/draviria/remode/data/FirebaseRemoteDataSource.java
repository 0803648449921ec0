/*
 * Puts remote config, the realtime database, file storage and email sign-in behind one data
 * source. Content lists and file downloads first sign in with the stored email and password if no
 * user is signed in, then query or download, and report through list or file callbacks. Version
 * numbers saved locally are compared with remote config numbers to tell whether a content type has
 * newer data. Download counts are raised in two chained transactions, first on the IR config entry
 * and then on the app-wide total. That total is pushed to download listeners while at least one is
 * registered.
 */
package com.draviria.remode.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.R;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.config.payload.DeviceProfile;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.model.AppInfo;
import com.draviria.remode.model.BaseItem;
import com.draviria.remode.model.ChannelItem;
import com.draviria.remode.model.DeviceInfo;
import com.draviria.remode.model.DownloadInfo;
import com.draviria.remode.util.DeviceTypeStore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;

/**
 * The instance registers itself as the value listener on the app-configuration node, and
 * onDataChange and onCancelled at the end serve only that role.
 */
public class FirebaseRemoteDataSource implements RemoteDataSource, ValueEventListener {

    private final Context context;
    private FirebaseRemoteConfig remoteConfig;
    private DatabaseReference database;
    private FirebaseStorage storage;
    private FirebaseAuth auth;

    /**
     * Preference flag that is set after the first construction, so saveAllDataVersions runs only
     * while this flag is still unset.
     */
    private static String initializedKey = "key_initialized";
    /**
     * Credentials for sign-in on demand; they stay null until setCredentials or signIn sets them,
     * and they are read whenever a call finds no signed-in user.
     */
    private String email;
    private String password;
    /**
     * The app-configuration node listener is attached when this list goes from empty to one entry
     * and is detached when it empties again; duplicates are kept, so each add needs its own
     * remove.
     */
    private List<DownloadListener> downloadListeners;

    public FirebaseRemoteDataSource(Context context) {
        this.context = context;
        database = FirebaseDatabase.getInstance().getReference();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // These defaults answer every config read until a fetch has been activated.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        storage = FirebaseStorage.getInstance();
        auth = FirebaseAuth.getInstance();
        downloadListeners = new ArrayList<>();

        // On first start, remember the current data versions
        if (!isInitialized()) {
            // This runs before any fetch, so the saved versions come from the defaults or from an
            // earlier activated fetch, and hasNewData stays false for these types until the remote
            // numbers rise above them.
            saveAllDataVersions();
            markInitialized();
        }
    }

    public boolean getBooleanConfig(String key) {
        return remoteConfig.getBoolean(key);
    }

    public long getLongConfig(String key) {
        return remoteConfig.getLong(key);
    }

    @Override
    public String getConfigString(String key) {
        return remoteConfig.getString(key);
    }

    @Override
    public void fetchConfig(final FetchCallback callback) {

        // 3600 is the cache expiry in seconds, so a fetch within an hour of the last successful
        // one may be answered from the cache.
        remoteConfig.fetch(3600).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activation makes the fetched values visible to the getters above; without it
                    // they would keep returning the earlier values.
                    remoteConfig.activateFetched();
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    @Override
    public void addDownloadListener(DownloadListener listener) {
        if (listener != null) {
            // Only the first listener attaches the node listener, so the node is observed once no
            // matter how many listeners register.
            if (downloadListeners.isEmpty()) {
                downloadListeners.add(listener);
                DatabaseReference appConfigRef = database.child(BaseItem.DataType.TYPE_APP_CONFIGURATION.getDataName());
                appConfigRef.addValueEventListener(this);
            } else {
                this.downloadListeners.add(listener);
            }
        }
    }

    /**
     * Returns active app entries sorted by their orderNo child; videos, news and FAQs load the
     * same way from their own nodes.
     */
    @Override
    public void loadApps(ListCallback<ChannelItem> callback) {
        loadDataWithAuth(BaseItem.DataType.TYPE_APP, ChannelItem.class, callback, "orderNo");
    }

    @Override
    public void downloadIrConfig(final DeviceType deviceType, final DeviceInfo deviceInfo, final DownloadListener downloadListener, boolean counting) {

        // A null or empty configuration URL makes downloadFile return without calling back, so
        // downloadListener then hears nothing at all.
        downloadFile(deviceInfo.getConfigurationURL(), new FileCallback<byte[]>() {
            @Override
            public void onSuccess(String filename, byte[] data) {
                DeviceProfile configProfile = new DeviceProfile(true);
                configProfile.parseXml(data);
                // The label is the device info's key, which queryDataList filled in from the
                // database entry key.
                configProfile.setLabel(deviceInfo.getKey());

                // Deleting before saving replaces any stored data for this device type, and what
                // is stored is the raw downloaded bytes, not the parsed profile.
                DeviceTypeStore.deleteDevice(context, deviceType);
                DeviceTypeStore.saveData(context, deviceType, data);
                downloadListener.onDownloadSucceeded(deviceType, configProfile);
            }

            @Override
            public void onFailure() {
                downloadListener.onDownloadFailed(deviceType);
            }
        });
    }

    @Override
    public void loadVideos(ListCallback<ChannelItem> callback) {
        loadDataWithAuth(BaseItem.DataType.TYPE_VIDEO, ChannelItem.class, callback, "orderNo");
    }

    @Override
    public void downloadFile(final String url, final FileCallback<byte[]> callback) {
        // With an empty or null url nothing happens, and the callback is never called.
        if (!TextUtils.isEmpty(url)) {
            // Signs in with the stored credentials only when no user is signed in; if that sign-in
            // fails, onFailure is reported without trying the download.
            if (!isSignedIn()) {
                signInWithCredentials(email, password, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            downloadBytes(url, callback);
                        } else {
                            callback.onFailure();
                        }
                    }
                });
            } else {
                downloadBytes(url, callback);
            }
        }
    }

    @Override
    public void checkUserAppType(String userHash, final AuthCallback callback, final String appType) {
        // A null callback skips the lookup entirely, because the result would have nowhere to go.
        if (callback != null) {
            if (TextUtils.isEmpty(appType) || TextUtils.isEmpty(userHash)) {
                callback.onResult(false);
            } else {
                DatabaseReference userRef = database.child(BaseItem.DataType.TYPE_USER.getDataName()).child(userHash);
                userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // The result is true only when a user record with children exists, maps to
                        // AppInfo, and holds an app type not equal to appType, where a null stored
                        // type counts as different. A stored B checked against A gives true;
                        // missing records, a null mapping and cancelled reads all give false.
                        if (snapshot != null && snapshot.getChildrenCount() > 0) {
                            AppInfo appInfo = snapshot.getValue(AppInfo.class);
                            if (appInfo != null) {
                                callback.onResult(!appType.equals(appInfo.getAppType()));
                            } else {
                                callback.onResult(false);
                            }
                        } else {
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        callback.onResult(false);
                    }
                });
            }
        }
    }

    @Override
    public void setCredentials(String email, String password) {
        // Only stores the pair; no sign-in happens until a later call finds no signed-in user.
        this.email = email;
        this.password = password;
    }

    @Override
    public void signIn(final String email, final String password, final AuthCallback callback) {
        // Empty credentials fail at once and leave the stored pair unchanged.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            if (callback != null) {
                callback.onFailure();
            }
        } else {
            // Signing out first means a failed sign-in leaves no user signed in, so later loads
            // try again with these credentials.
            if (auth.getCurrentUser() != null) {
                auth.signOut();
            }

            // The pair is stored before the outcome is known, so even credentials that fail become
            // the ones later sign-ins use.
            this.email = email;
            this.password = password;
            signInWithCredentials(email, password, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (callback != null) {
                        if (task.isSuccessful()) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean isSignedIn() {
        // List loads and downloads check this before deciding whether to sign in first.
        return auth.getCurrentUser() != null;
    }

    @Override
    public boolean isPlacementEnabled(AdPlacement placement, String keyPrefix) {
        // Flag key is keyPrefix followed by the placement name: "tv" with a placement named MAIN
        // reads "tvMAIN".
        return getBooleanConfig(keyPrefix + placement.name());
    }

    @Override
    public boolean hasNewData(BaseItem.DataType type) {
        // The remote key is the data name in upper case, while the local preference key is the
        // data name unchanged, with a default of 0. A remote 5 against a saved 3 gives true; after
        // saveDataVersion both are 5 and it gives false. A type never saved counts as new whenever
        // its remote number is above 0.
        return getLongConfig(type.getDataName().toUpperCase()) > getLongPreference(type.getDataName(), 0);
    }

    @Override
    public void saveUserInfo(String userHash, String appType) {
        // The write is skipped unless both values are non-empty; the two fields are then written
        // by separate setValue calls, not one atomic update.
        if (!TextUtils.isEmpty(userHash) && !TextUtils.isEmpty(appType)) {
            DatabaseReference child = database.child(BaseItem.DataType.TYPE_USER.getDataName()).child(userHash);
            child.child("userHash").setValue(userHash);
            child.child("appType").setValue(appType);
        }
    }

    @Override
    public void saveDataVersion(BaseItem.DataType type) {
        // Stores the current remote version under the local key that hasNewData reads, which marks
        // that type as seen.
        putLongPreference(type.getDataName(), getLongConfig(type.getDataName().toUpperCase()));
    }

    @Override
    public void removeDownloadListener(DownloadListener listener) {
        // remove drops a single occurrence; the node listener is detached only once no entries
        // remain.
        downloadListeners.remove(listener);
        if (downloadListeners.isEmpty()) {
            DatabaseReference appConfigRef = database.child(BaseItem.DataType.TYPE_APP_CONFIGURATION.getDataName());
            appConfigRef.removeEventListener(this);
        }
    }

    @Override
    public void incrementIrDownloadCount(String key) {
        final String DOWNLOAD_NUMBER_KEY = "downloadNumber";
        DatabaseReference irConfigRef = database.child(BaseItem.DataType.TYPE_IR_CONFIGURATION.getDataName()).child(key);
        // The count is changed inside a transaction on the single IR config entry at key, so two
        // downloads of that entry running at the same time don't lose an increment.
        irConfigRef.runTransaction(new Transaction.Handler() {
            private boolean counted;

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // The handler can run more than once while the transaction retries; resetting the
                // flag here ties it to the final run, the one that commits.
                counted = false;
                Object value = mutableData.child(DOWNLOAD_NUMBER_KEY).getValue();
                // A missing count is left absent; counted stays false, so the app-wide total is
                // not touched.
                if (value == null) {
                    return Transaction.success(mutableData);
                } else {
                    try {
                        // Whole numbers come back as Long; any other type makes the cast fail and
                        // leaves this count and the total as they are.
                        long downloadNumber = (long) value + 1;
                        mutableData.child(DOWNLOAD_NUMBER_KEY).setValue(downloadNumber);
                        counted = true;
                    } catch (Exception ignored) {

                    }

                    return Transaction.success(mutableData);
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Once this count is committed, the total on the app-configuration node is updated
                // in its own transaction, which the download listeners observe.
                if (committed && counted) {
                    incrementDownloadNumber(1);
                }
            }
        });
    }

    @Override
    public int getRateThreshold() {
        // The remote long is narrowed to int, so values outside int range wrap.
        return (int) getLongConfig("RATE_APP_DIALOG_THRESHOLD");
    }

    @Override
    public boolean isRateDialogEnabled() {
        return getBooleanConfig("RATE_APP_DIALOG");
    }

    @Override
    public void loadNews(ListCallback<ChannelItem> callback) {
        loadDataWithAuth(BaseItem.DataType.TYPE_NEWS, ChannelItem.class, callback, "orderNo");
    }

    @Override
    public boolean hasImageProvider(String imageProvider) {
        // For the provider abc, the flag key is ABC_IMAGE_PROVIDER.
        return getBooleanConfig(imageProvider.toUpperCase() + "_IMAGE_PROVIDER");
    }

    @Override
    public void loadFaqs(ListCallback<ChannelItem> callback) {
        loadDataWithAuth(BaseItem.DataType.TYPE_FAQ, ChannelItem.class, callback, "orderNo");
    }

    @Override
    public void loadIrConfigs(ListCallback<DeviceInfo> callback) {
        // IR configs are sorted by manufacturer instead of orderNo.
        loadDataWithAuth(BaseItem.DataType.TYPE_IR_CONFIGURATION, DeviceInfo.class, callback, "manufacturer");
    }

    /**
     * Adds amount to the app-wide downloadNumber. A missing count is left absent rather than created.
     */
    private void incrementDownloadNumber(final int amount) {
        DatabaseReference appConfigRef = database.child(BaseItem.DataType.TYPE_APP_CONFIGURATION.getDataName());
        appConfigRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                final String DOWNLOAD_NUMBER_KEY = "downloadNumber";
                Object value = mutableData.child(DOWNLOAD_NUMBER_KEY).getValue();
                if (value == null) {
                    return Transaction.success(mutableData);
                } else {
                    try {
                        // Uses the same Long unboxing as the per-config count: any other stored
                        // type makes the cast throw, and the total stays as it was.
                        long downloadNumber = (long) value + amount;
                        mutableData.child(DOWNLOAD_NUMBER_KEY).setValue(downloadNumber);
                    } catch (Exception ignored) {
                    }
                    return Transaction.success(mutableData);
                }
            }

            // The outcome is ignored here; listeners learn the new total through onDataChange.
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

    private void putLongPreference(String key, long value) {
        // apply writes in the background, but later reads in this process see the new value at
        // once.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putLong(key, value);
        ed.apply();
    }

    private long getLongPreference(String key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }

    /**
     * Lists need a signed-in user. When none is signed in, this signs in with the stored pair
     * first and reports onEmpty if that fails, so callers see a failed sign-in the same way as no
     * data.
     */
    private void loadDataWithAuth(final BaseItem.DataType type, final Class clazz, final ListCallback callback, final String orderKey) {
        if (!isSignedIn()) {
            signInWithCredentials(email, password, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        queryDataList(type, clazz, callback, orderKey);
                    } else {
                        callback.onEmpty();
                    }
                }
            });
        } else {
            queryDataList(type, clazz, callback, orderKey);
        }
    }

    private void queryDataList(final BaseItem.DataType type, final Class clazz, final ListCallback callback, String orderKey) {
        DatabaseReference dataRef = database.child(type.getDataName());
        dataRef.orderByChild(orderKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                        Iterable<DataSnapshot> snapshotIterator = dataSnapshot.getChildren();
                        // The capacity is the child count, which is an upper bound because
                        // inactive entries are skipped.
                        List<Object> items = new ArrayList<>((int) dataSnapshot.getChildrenCount());
                        for (DataSnapshot next : snapshotIterator) {
                            Object info = next.getValue(clazz);
                            // Only active entries are kept, each given its database key and left
                            // in the order set by orderByChild. If every entry is inactive,
                            // onLoaded still fires, with an empty list, rather than onEmpty.
                            if (info != null && ((BaseItem) info).active) {
                                ((BaseItem) info).setKey(next.getKey());
                                items.add(info);
                            }
                        }
                        callback.onLoaded(items);
                    } else {
                        callback.onEmpty();
                    }
                } catch (Exception ignored) {
                    // An entry that fails to map, or a failing callback, is reported as no data.
                    callback.onEmpty();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onEmpty();
            }
        });
    }

    private void signInWithCredentials(String email, String password, OnCompleteListener<AuthResult> listener) {
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(listener);
    }

    private void downloadBytes(final String url, final FileCallback<byte[]> callback) {
        StorageReference gsReference = storage.getReferenceFromUrl(url);

        // Downloads at most 1024 * 1024 bytes; a larger file fails the task and reaches onFailure.
        gsReference.getBytes(1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // The url also serves as the filename passed to the callback.
                callback.onSuccess(url, bytes);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                callback.onFailure();
            }
        });
    }

    private void saveAllDataVersions() {
        // IR configuration versions are not saved here.
        saveDataVersion(BaseItem.DataType.TYPE_APP);
        saveDataVersion(BaseItem.DataType.TYPE_NEWS);
        saveDataVersion(BaseItem.DataType.TYPE_FAQ);
        saveDataVersion(BaseItem.DataType.TYPE_VIDEO);
    }

    private void markInitialized() {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putBoolean(initializedKey, true);
        ed.apply();
    }

    private boolean isInitialized() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(initializedKey, false);
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // Maps the app-configuration node to DownloadInfo and sends its downloadNumber to each
        // registered listener; a node that maps to null notifies nobody.
        DownloadInfo downloadInfo = snapshot.getValue(DownloadInfo.class);
        if (downloadInfo != null) {
            for (DownloadListener downloadListener : downloadListeners) {
                downloadListener.onDownloadCountChanged(downloadInfo.getDownloadNumber());
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {

    }
}
