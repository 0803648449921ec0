/*
 * List adapter for news entries built on the same bitmap-loading base class. Each ChannelItem row
 * shows its title, its description rendered from HTML, a new marker when the item is highlighted,
 * and an image from the inherited bitmap cache. A missing bitmap clears the image view and
 * requests that bitmap from the base class. Rows are recycled through a view holder kept in the
 * view's tag.
 */
package com.draviria.remode.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.R;
import com.draviria.remode.model.ChannelItem;

import java.util.List;

public class NewsAdapter extends BitmapLoadingAdapter
{
    public NewsAdapter(Context context, int textViewResourceId,
            List<ChannelItem> objects)
    {
        super(context, textViewResourceId, objects);
    }

    private static class ViewHolder
    {
        ImageView image;
        TextView description;
        TextView title;
        ImageView newIndicator;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;

        if(convertView == null)
        {
            // create and return the view for a single item
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = layoutInflater
                    .inflate(R.layout.news_list_item, parent, false);
            
            // create holder and remember layouts for fast access
            holder = new ViewHolder();
            
            holder.image = (ImageView) view.findViewById(R.id.news_item);
            
            holder.title = (TextView) view.findViewById(R.id.news_name);
            holder.description = (TextView) view.findViewById(R.id.news_description);
            holder.newIndicator = (ImageView) view.findViewById(R.id.new_indicator);
            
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
        
        String description = item.getDescription();
        // Empty or null descriptions set an empty string, so a recycled row does not keep the
        // previous item's text.
        if(!TextUtils.isEmpty(description))
            holder.description.setText(Html.fromHtml(description));
        else
            holder.description.setText("");

        if(isHighlighted(item))
        {
            holder.newIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the row layout the same with or without the marker.
            holder.newIndicator.setVisibility(View.INVISIBLE);
        }
        
        Bitmap bitmap = bitmaps.get(item.getImage());
        if (bitmap == null)
        {
            // Cleared so a reused row does not show another item's image until the requested
            // bitmap is available.
            holder.image.setImageBitmap(null);
            
            // start asynchronous download of the item and notify when bitmap is available
            requestBitmap(item.getImage());
        }
        else
        {
            holder.image.setImageBitmap(bitmap);
        }

        return view;
    }
}
