package com.draviria.remode.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remode.phone.R;
import com.draviria.remode.util.BackgroundTask;
import com.draviria.remode.util.BitmapLruCache;

/**
 * ListAdapter which binds channel information retrieved from a database
 * to be displayed in a TV grid.
 * 
 */
public class ChannelCursorAdapter extends CursorAdapter
{
    private int idColumn;
    private int logoColumn;
    private int channelIdColumn;
    private int listNumberColumn;
    private boolean showDetails;

    private final BitmapLruCache bitmapCache;

    /**
     * Initializes a new {@link ChannelCursorAdapter} instance.
     *
     * @param context Context of the application.
     * @param cursor Cursor pointing to the current entry.
     * @param bitmapLruCache Cache of decoded channel logos.
     */
    public ChannelCursorAdapter(Context context, Cursor cursor, final BitmapLruCache bitmapLruCache)
    {
        super(context, cursor);

        bitmapCache = bitmapLruCache;

        // A null cursor leaves every column index at 0 until changeCursor supplies a real cursor.
        this.bindColumnIndices(cursor);
    }

    /**
     * Determines the proper column indices applying retrieved
     * from the queries.
     *
     * @param cursor Cursor pointing to the current entry.
     */
    private void bindColumnIndices(Cursor cursor)
    {
        if (cursor != null)
        {
            // getColumnIndex returns -1 for a column that is missing from the query, and reading
            // -1 throws later in bindView.
            idColumn = cursor.getColumnIndex("_id");
            logoColumn = cursor.getColumnIndex("channel_logo");
            channelIdColumn = cursor.getColumnIndex("channel_id");
            listNumberColumn = cursor.getColumnIndex("channel_list_number");
        }
    }

    /**
     * Sets the flag for showing list number and channel Id of the channels
     * present in grid.
     *
     * @param value True if those information are displayed.
     */
    public void setShowDetails(boolean value)
    {
        showDetails = value;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
       // The tag is the holder set in newView, so every view passed here must come from newView.
       ChannelViewHolder channelViewHolder = (ChannelViewHolder) view.getTag();

       long channelId = cursor.getInt(this.idColumn);

       LogoLoadTask asyncTask = (LogoLoadTask) channelViewHolder.logoView.getTag();

       // A recycled view may still have a decode running for the channel it showed before.
       // Cancelling with false lets that decode finish without interrupting it.
       if (asyncTask != null)
       {
           // Cancel the previous loading task
           asyncTask.cancel(false);
       }

       // Check if the channel bitmap can be found in the cache and set it
       Bitmap bitmap = (Bitmap) bitmapCache.get(channelId);

       // On a cache hit the logo is shown right away and no task is started.
       if (bitmap != null)
       {   
           channelViewHolder.logoView.setVisibility(View.VISIBLE);
           channelViewHolder.logoView.setImageBitmap(bitmap);
           channelViewHolder.nameView.setVisibility(View.INVISIBLE);
       }
       else
       {
           byte[] data = cursor.getBlob(this.logoColumn);

           // Without logo data, the channel_id text is shown in place of the logo.
           if (data != null)
           {
               // The channel_id text stands in until the logo is decoded, and stays if it can't be.
               channelViewHolder.logoView.setVisibility(View.INVISIBLE);
               channelViewHolder.nameView.setVisibility(View.VISIBLE);
               channelViewHolder.nameView.setText(cursor.getString(this.channelIdColumn));
               // Create a new task which renders channel logo from its binary form
               LogoLoadTask imageLoadTask = new LogoLoadTask(channelViewHolder.logoView, channelViewHolder.nameView, channelId);
               // The tag is set before the task starts, so onPostExecute can tell whether this
               // view was rebound to a newer task meanwhile.
               channelViewHolder.logoView.setTag(imageLoadTask);
               imageLoadTask.executeOnExecutor(BackgroundTask.executor, data);
           }
           else
           {
               // The channel logo isn't available
               channelViewHolder.logoView.setVisibility(View.INVISIBLE);
               channelViewHolder.nameView.setVisibility(View.VISIBLE);
               channelViewHolder.nameView.setText(cursor.getString(this.channelIdColumn));
           }
       }

       // INVISIBLE rather than GONE keeps the panel's space, so grid cells keep the same size
       // either way.
       if (showDetails)
       {
           channelViewHolder.infoPanel.setVisibility(View.VISIBLE);
           String channelCode = cursor.getString(this.channelIdColumn);
           String channelNumber = cursor.getString(this.listNumberColumn);
           // For example, channel_id "ABC" and list number "5" display as "ABC-5".
           channelViewHolder.infoView.setText(channelCode + "-" + channelNumber);
       }
       else
       {
           channelViewHolder.infoPanel.setVisibility(View.INVISIBLE);
       }
    }

    @Override
    public void changeCursor(Cursor cursor)
    {
        // The indices must match the new cursor before super.changeCursor, because that call
        // notifies the grid and starts rebinding with the new cursor.
        this.bindColumnIndices(cursor);

        super.changeCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
       LayoutInflater inflater = LayoutInflater.from(context);
       View view = inflater.inflate(R.layout.channel_grid_item, null);

       ChannelViewHolder viewHolder = new ChannelViewHolder();
       viewHolder.infoView = (TextView) view.findViewById(R.id.channel_information);
       viewHolder.nameView = (TextView) view.findViewById(R.id.channel_name);
       viewHolder.logoView = (ImageView) view.findViewById(R.id.channel_logo);
       viewHolder.infoPanel = view.findViewById(R.id.grid_item_channel_info_panel);
       view.setTag(viewHolder);

       return view;
    }

    /**
     * Holder of all UI information required to display channel data.
     *
     */
    static class ChannelViewHolder
    {
        /** UI component used to display channel name. */
        TextView nameView;

        /** UI component used to display channel information. */
        TextView infoView;

        /** UI component used to display channel logo. */
        ImageView logoView;

        /** UI component used to display a panel with channel information. */
        View infoPanel;
    }

    /**
     * Decodes a channel logo in background and updates the UI element containing
     * channel information.
     *
     */
    public class LogoLoadTask extends BackgroundTask<byte[], Void, Bitmap>
    {
        /**
         * ImageView used to set the decoded bitmap. 
         */
        private final ImageView imageView;

        /**
         * A reference to the associated view that is swapped
         * with the image view when decoding is completed.
         */
        private final View placeholder;

        /**
         * The ID of the channel on which this instance is running.
         * 
         * This value is used to store the decoded logo inside the
         * application cache.
         */
        private final long channelId;

        /**
         * Initializes a new {@link LogoLoadTask} instance.
         *
         * @param imageView A reference to the {@link ImageView} used to
         *                  set the decoded image.
         * @param placeholder A reference to a {@link View} which will be
         *                    swapped with the image when the decoding is completed.
         * @param channelId The identifier of the current channel.
         */
        public LogoLoadTask(ImageView imageView, View placeholder, long channelId)
        {
            // Runs on the calling thread. Only doInBackground runs on the executor.
            this.imageView = imageView;
            this.placeholder = placeholder;
            this.channelId = channelId;
        }

        @Override
        protected Bitmap doInBackground(byte[]... params)
        {
            // Only the first parameter is used. bindView always passes exactly one non-null byte
            // array.
            byte[] data = params[0];

            Bitmap bitmap = null;

            try
            {
                // Decode the bitmap
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                // Hand the decoded bitmap to the cache under the channel ID; the cache takes no null
                if (bitmap != null)
                {
                    bitmapCache.put(channelId, bitmap);
                }
            }
            catch (OutOfMemoryError error)
            {
            }

            // This can return null: the decode may fail, or an OutOfMemoryError may be caught
            // above. onPostExecute then leaves the view unchanged.
            return bitmap;
        }

        @Override
        protected void onPreExecute()
        {
            imageView.setTag(this);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Check that the view is still bound to this task
            if (imageView.getTag() == this && bitmap != null)
            {
                // Show the logo image
                imageView.setVisibility(View.VISIBLE);

                // Hide the placeholder
                placeholder.setVisibility(View.INVISIBLE);

                // Update the image
                imageView.setImageBitmap(bitmap);

                // Clear the tag reference
                imageView.setTag(null);
            }
        }
    }
}
