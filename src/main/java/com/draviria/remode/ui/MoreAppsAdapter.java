/*
 * List adapter for app entries. Each ChannelItem row shows its title, description, a top marker
 * when the base class reports it highlighted, and a background image taken from the inherited
 * bitmap cache keyed by the item's image. A cache miss clears the image and asks the base class to
 * load that bitmap, as its own comment says that happens asynchronously and notifies when done.
 * Rows are inflated once and reused through a view holder stored in the tag.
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

public class MoreAppsAdapter extends BitmapLoadingAdapter
{
    public MoreAppsAdapter(Context context, int textViewResourceId,
            List<ChannelItem> objects)
    {
        super(context, textViewResourceId, objects);
    }

    private static class ViewHolder
    {
        ImageView background;
        TextView title;
        TextView description;
        ImageView topIndicator;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;

        if (convertView == null)
        {
            // create and return the view for a single item
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // Inflated against the parent without attaching, so the row takes its layout
            // parameters from the list.
            view = layoutInflater.inflate(
                    R.layout.more_apps_list_item, parent, false);
            
            // create holder and remember layouts for fast access
            holder = new ViewHolder();
            
            holder.background = (ImageView) view
                    .findViewById(R.id.app_background);
            
            holder.title = (TextView) view.findViewById(R.id.app_name);
            holder.description = (TextView) view.findViewById(R.id.app_description);
            holder.topIndicator = (ImageView) view.findViewById(R.id.top_indicator);
            
            view.setTag(holder);
        }
        else
        {
            // re-use previous item but set new values
            view = convertView;
        }

        ChannelItem item = items.get(position);
        
        holder = (ViewHolder) view.getTag();
        
        holder.title.setText(item.getTitle());
        holder.description.setText(item.getDescription());

        if(isHighlighted(item))
        {
            holder.topIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the marker's space, so rows stay aligned whether or not they are
            // highlighted.
            holder.topIndicator.setVisibility(View.INVISIBLE);
        }
        
        Bitmap bitmap = bitmaps.get(item.getImage());
        if (bitmap == null)
        {
            // Clearing first stops a recycled row from showing the previous item's image while the
            // new one loads.
            holder.background.setImageBitmap(null);
            
            // start asynchronous download of this item and notify when bitmap is available
            requestBitmap(item.getImage());
        }
        else
        {
            holder.background.setImageBitmap(bitmap);
        }

        return view;
    }
}
