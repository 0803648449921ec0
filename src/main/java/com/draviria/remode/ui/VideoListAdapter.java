/*
 * Fills each row of a video list with a channel item's title, its description and a marker shown
 * when the item is highlighted. It also sets the item's image if that is already loaded and asks
 * for it otherwise. Row views are recycled through a holder kept in the view's tag.
 */
package com.draviria.remode.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.R;
import com.draviria.remode.model.ChannelItem;

import java.util.List;

public class VideoListAdapter extends BitmapLoadingAdapter {

    public VideoListAdapter(Context context, int resourceId, List<ChannelItem> items) {
        super(context, resourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Only a new row is inflated and has its child views looked up; a recycled convertView
        // already carries its holder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.tutorial_videos_list_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.video_item);
            holder.title = (TextView) view.findViewById(R.id.video_name);
            holder.description = (TextView) view.findViewById(R.id.video_description);
            holder.newIndicator = (ImageView) view.findViewById(R.id.new_indicator);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        ChannelItem object = items.get(position);
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.title.setText(object.getTitle());
        holder.description.setText(object.getDescription());

        if (isHighlighted(object)) {
            holder.newIndicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the marker keeps its space in the layout.
            holder.newIndicator.setVisibility(View.INVISIBLE);
        }

        Bitmap bitmap = bitmaps.get(object.getImage());
        // A recycled row may still show the previous item's image, so it is cleared before
        // requestBitmap is called with this item's image key.
        if (bitmap == null) {
            holder.image.setImageBitmap(null);
            requestBitmap(object.getImage());
        } else {
            holder.image.setImageBitmap(bitmap);
        }

        return view;
    }

    private static class ViewHolder {
        ImageView image;
        TextView title;
        TextView description;
        ImageView newIndicator;
    }

}
