/*
 * Publishes the phone's channel list to the wearable data layer as a data item. A lazily created
 * singleton owns a static GoogleApiClient. sendChannels starts a ChannelSyncTask whose
 * doInBackground connects the client if needed, queries the channel provider ordered by
 * channel_order, exports the rows to bytes and puts them as an asset under the /channels path
 * together with a timestamp. disconnect releases the client, and the next sync connects it again.
 */
package com.draviria.remode.ui.wear;

import android.content.Context;
import android.database.Cursor;

import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.util.BackgroundTask;
import com.draviria.remode.util.ChannelExporter;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;

public class WearDataSync {
    /**
     * Static and created only in the constructor, which runs once because the instance is never
     * reset.
     */
    private static GoogleApiClient apiClient;
    private static WearDataSync instance;

    private class ChannelSyncTask extends BackgroundTask<Void, Void, Void> {
        private Context context;

        private ChannelSyncTask(Context context) {
            this.context = context;
        }

        /**
         * The data item is put even when the export throws. In that case it carries only the
         * timestamp and no asset, and a null cursor skips the whole push.
         */
        private void pushChannelList() {
            byte[] channelList = null;
            Cursor channelCursor = context.getContentResolver().query(ChannelProvider.contentUri,
                    null, null, null, "channel_order");

            if (channelCursor != null) {
                try {
                    channelList = ChannelExporter.exportChannelsToBytes(channelCursor,
                            String.valueOf(System.currentTimeMillis()));
                } catch (IOException e) {
                }

                PutDataMapRequest dataMapRequest = PutDataMapRequest.create(CHANNELS_PATH);
                DataMap dataMap = dataMapRequest.getDataMap();

                if (channelList != null) {
                    dataMap.putAsset(CHANNELS_KEY, Asset.createFromBytes(channelList));
                }
                // A fresh timestamp makes each item differ from the previous one, so the data
                // layer sees a change even when the channel bytes are identical.
                dataMap.putLong("timestamp", System.currentTimeMillis());
                PutDataRequest request = dataMapRequest.asPutDataRequest();

                // The returned pending result is not awaited. The cursor is closed only after the
                // put has been handed off.
                Wearable.DataApi.putDataItem(apiClient, request);

                if (!channelCursor.isClosed()) {
                    channelCursor.close();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ensureConnected();
            pushChannelList();
            return null;
        }
    }

    private static final String CHANNELS_PATH = "/channels";
    private static final String CHANNELS_KEY = "channel_file";

    private WearDataSync(Context context) {
        apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
    }

    /**
     * The context from the first call builds the client, and contexts passed later are not used
     * for that.
     */
    public static WearDataSync getInstance(Context context) {
        if (instance == null) {
            instance = new WearDataSync(context);
        }

        return instance;
    }

    private void ensureConnected() {
        if (!apiClient.isConnected()) {
            apiClient.connect();
        }
    }

    /**
     * After this, the next sendChannels reconnects through ensureConnected.
     */
    public final void disconnect() {
        apiClient.disconnect();
    }

    public void sendChannels(Context context) {
        // The task is created on the stored instance, and the context passed here is the one used
        // for the provider query.
        if (apiClient != null) {
            instance.new ChannelSyncTask(context).execute(new Void[0]);
        }
    }
}
