/*
 * Supplies the cells of the channel-grid widget through RemoteViewsService. Each factory opens a
 * cursor on the channel provider ordered by channel_order in onCreate, requeries it in
 * onDataSetChanged after the provider's refresh invalidates the grid, and closes it in onDestroy.
 * getViewAt builds one cell per row, showing the decoded logo when there is one and the channel_id
 * text otherwise. It also sets a fill-in intent with the channel number, which the widget's click
 * template turns into a channel switch. Decoded logos live in the application's memory cache keyed
 * by row id.
 */
package com.draviria.remode.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.draviria.R;
import com.draviria.remode.BaseApplication;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.util.BitmapLruCache;

public class SmartTVWidgetRemoteViewService extends RemoteViewsService {

    class ChannelRemoteViewsFactory implements RemoteViewsFactory {
        private Cursor cursor;
        private int logoColumn;
        private final Context context;
        private int channelIdColumn;
        private int numberColumn;

        private final BitmapLruCache cache;

        private final RemoteViews loadingView;

        /**
         * Both flags come from the adapter intent built in onUpdate and default to false when
         * absent.
         */
        private boolean keyguard;
        private boolean lightWidget;
        private int rowIdColumn;

        public ChannelRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
            keyguard = intent.getBooleanExtra("extra_is_keyguard_widget", false);
            lightWidget = intent.getBooleanExtra("extra_is_light_widget", false);

            // Keyguard and light widgets share the compact loading and item layouts, but only
            // keyguard widgets also get grayscale logos.
            if (keyguard || lightWidget) {
                loadingView = new RemoteViews(this.context.getPackageName(), R.layout.widget_lockscreen_grid_loading_item);
            } else {
                loadingView = new RemoteViews(this.context.getPackageName(), R.layout.widget_grid_loading_item);
            }
            // The application's cache, so a logo decoded for one widget is reused by every factory
            // showing the same row id.
            cache = ((BaseApplication) this.context.getApplicationContext()).getMemoryCache();
        }

        /**
         * Draws onto a new ARGB_8888 bitmap with saturation 0 and paint alpha 220 of 255, giving a
         * slightly translucent gray copy. The source bitmap, possibly the cached one, is left
         * unchanged.
         */
        private Bitmap toGrayscale(Bitmap bmpOriginal) {
            int width, height;
            height = bmpOriginal.getHeight();
            width = bmpOriginal.getWidth();

            Bitmap bmpGrayscale;

            bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmpGrayscale);
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            paint.setAlpha(220);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            c.drawBitmap(bmpOriginal, 0, 0, paint);
            return bmpGrayscale;
        }

        @Override
        public int getCount() {
            // With no cursor the grid reports zero cells.
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public RemoteViews getLoadingView() {
            return loadingView;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            int layoutId = keyguard || lightWidget ? R.layout.widget_lockscreen_grid_item : R.layout.widget_grid_item;

            RemoteViews row = new RemoteViews(context.getPackageName(), layoutId);
            cursor.moveToPosition(position);

            long rowId = cursor.getLong(rowIdColumn);
            // The cache key is the row's _id boxed as a Long, and the value is cast back to
            // Bitmap.
            Bitmap channelLogo = (Bitmap) cache.get(Long.valueOf(rowId));

            if (channelLogo == null) {
                byte[] data = cursor.getBlob(logoColumn);

                // A row without a logo blob caches nothing and falls back to the text.
                if (data != null) {
                    channelLogo = BitmapFactory.decodeByteArray(data, 0, data.length);
                    cache.put(Long.valueOf(rowId), channelLogo);
                }
            }

            if (channelLogo != null) {
                // Grayscale is applied after the cache step on each build, so the cache keeps only
                // color bitmaps.
                if (keyguard) {
                    channelLogo = toGrayscale(channelLogo);
                }
                row.setViewVisibility(R.id.channel_logo, View.VISIBLE);
                row.setImageViewBitmap(R.id.channel_logo, channelLogo);
                // INVISIBLE, unlike GONE, keeps the hidden view's space in the layout.
                row.setViewVisibility(R.id.channel_name, View.INVISIBLE);
            } else {
                // The channel_id column's text is shown when there is no logo.
                String channelName = cursor.getString(channelIdColumn);
                row.setViewVisibility(R.id.channel_name, View.VISIBLE);
                row.setTextViewText(R.id.channel_name, channelName);
                row.setViewVisibility(R.id.channel_logo, View.INVISIBLE);
            }

            Intent extras = new Intent();
            // The fill-in adds only this extra. The action and widget id come from the template
            // set in onUpdate.
            extras.putExtra("channel_number", cursor.getString(numberColumn));
            row.setOnClickFillInIntent(R.id.widget_item, extras);

            try {
                // Pauses 30 ms per cell built, so a grid of 40 channels spends at least 1.2 s
                // sleeping. An interruption is ignored.
                Thread.sleep(30);
            } catch (Exception e) {
            }

            return row;
        }

        @Override
        public int getViewTypeCount() {
            // One type, because keyguard and light are fixed when the factory is built and every
            // cell uses the same layout.
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onCreate() {
            // The sort by channel_order sets the grid position of each channel.
            cursor = getContentResolver().query(ChannelProvider.contentUri, null, null, null,
                    "channel_order");

            if (cursor != null) {
                // Indexes are read once and reused for every cell, and a missing column gives -1.
                logoColumn = cursor.getColumnIndex("channel_logo");
                channelIdColumn = cursor.getColumnIndex("channel_id");
                numberColumn = cursor.getColumnIndex("channel_list_number");
                rowIdColumn = cursor.getColumnIndex("_id");
            }
        }

        @Override
        public void onDataSetChanged() {
            if (cursor != null) {
                // requery reruns the original query on the same cursor, so the indexes from
                // onCreate stay valid. Without a cursor the grid stays empty for this factory.
                cursor.requery();
            }
        }

        @Override
        public void onDestroy() {
            if (cursor != null) {
                cursor.close();
                // Nulling the field makes getCount report zero afterwards.
                cursor = null;
            }
        }
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory reads the keyguard and light flags from this intent. Its query uses this
        // service's content resolver, while layouts and the cache use the application context.
        return new ChannelRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
