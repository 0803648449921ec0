/*
 * Declares the remote operations the app needs: config flags and strings, sign-in, content lists,
 * file and IR config downloads, and download counting. Results come back through this package's
 * callback interfaces, except for config reads and sign-in state, which return directly.
 */
package com.draviria.remode.data;

import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.device.DeviceType;
import com.draviria.remode.model.BaseItem;
import com.draviria.remode.model.ChannelItem;
import com.draviria.remode.model.DeviceInfo;

public interface RemoteDataSource {

    String getConfigString(String key);

    void fetchConfig(FetchCallback callback);

    /**
     * Listeners get the app-wide download total each time it changes, for as long as they stay
     * registered.
     */
    void addDownloadListener(DownloadListener downloadListener);

    void loadApps(ListCallback<ChannelItem> callback);

    void downloadIrConfig(final DeviceType deviceType, final DeviceInfo deviceInfo, final DownloadListener downloadListener, boolean counting);

    void downloadFile(String url, FileCallback<byte[]> callback);

    void checkUserAppType(String userHash, AuthCallback callback, final String appType);

    void setCredentials(String email, String password);

    void signIn(final String email, final String password, AuthCallback callback);

    boolean isSignedIn();

    boolean isPlacementEnabled(AdPlacement placement, String keyPrefix);

    /**
     * True while the remote version number for the type is above the one last saved with
     * saveDataVersion.
     */
    boolean hasNewData(BaseItem.DataType type);

    boolean isRateDialogEnabled();

    void saveUserInfo(String userHash, String appType);

    void saveDataVersion(BaseItem.DataType type);

    void removeDownloadListener(DownloadListener downloadListener);

    void loadVideos(ListCallback<ChannelItem> callback);

    void incrementIrDownloadCount(String key);

    int getRateThreshold();

    boolean hasImageProvider(String imageProvider);

    void loadNews(ListCallback<ChannelItem> callback);

    void loadFaqs(ListCallback<ChannelItem> callback);

    void loadIrConfigs(ListCallback<DeviceInfo> callback);
}
