/*
 * Base for adapters of ChannelItem entries that fetch images by path through the application's
 * RemoteDataSource and keep the results in a path-to-Bitmap map. A subclass calls requestBitmap
 * while binding. The result arrives through the FileCallback methods: onSuccess decodes the bytes,
 * stores them under the path and calls notifyDataSetChanged, so rows rebind and can read the map.
 * The application context must be a BaseApplication for the data source lookup.
 */
package com.draviria.remode.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ArrayAdapter;

import com.draviria.remode.BaseApplication;
import com.draviria.remode.data.FileCallback;
import com.draviria.remode.data.RemoteDataSource;
import com.draviria.remode.model.ChannelItem;

import java.util.HashMap;
import java.util.List;

public abstract class BitmapLoadingAdapter extends ArrayAdapter<ChannelItem> implements FileCallback<byte[]> {

    protected final List<? extends ChannelItem> items;
    protected HashMap<String, Bitmap> bitmaps;
    protected final Context context;
    private final RemoteDataSource bitmapLoader;

    BitmapLoadingAdapter(Context context, int textViewResourceId, List<? extends ChannelItem> objects) {
        // ArrayAdapter receives the list through an unchecked cast; items keeps the same list with
        // its narrower element type for subclasses.
        super(context, textViewResourceId, (List<ChannelItem>) objects);
        this.items = objects;
        this.context = context;
        this.bitmapLoader = ((BaseApplication) context.getApplicationContext()).getRemoteDataSource();
        bitmaps = new HashMap<String, Bitmap>();
    }

    void requestBitmap(String path) {
        // A null entry marks the path as requested. It stays null until a download succeeds, and
        // stays null if it fails; a requested path is not requested again.
        if (bitmaps.containsKey(path)) return;
        bitmaps.put(path, null);
        bitmapLoader.downloadFile(path, this);
    }

    @Override
    public void onFailure() {
        //ignored
    }

    @Override
    public void onSuccess(String path, byte[] data) {
        // decodeByteArray yields null for bytes it cannot decode, so such a path keeps a null
        // entry and is not fetched again.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        bitmaps.put(path, bitmap);
        notifyDataSetChanged();
    }

    boolean isHighlighted(ChannelItem item) {
        // A null item counts as not highlighted.
        return item != null ? item.getHighlighted() : false;
    }
}
