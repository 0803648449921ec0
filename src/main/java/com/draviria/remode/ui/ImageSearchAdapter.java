package com.draviria.remode.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draviria.remode.model.ImageResult;
import com.draviria.remode.phone.R;
import com.draviria.remode.util.ImageLoader;

import java.util.List;

/**
 * Simple adapter used to populate a grid view which renders images.
 *
 */
public class ImageSearchAdapter extends BaseAdapter
{
    /** The application specific context. */
    private final Context context;

    /** List of images available on current page. */
    private List<ImageResult> items;

    /**
     * Initializes a new {@link ImageSearchAdapter} instance.
     *
     * @param context The application specific context.
     * @param items List of images available on current page.
     */
    public ImageSearchAdapter(Context context, List<ImageResult> items)
    {
        this.context = context;

        this.items = items;
    }

    /**
     * Gets the image item at the specified index.
     *
     * @param index Zero based index of the image to return.
     * @return Always null.
     */
    public ImageResult getItemAt(int index)
    {
        return null;
    }

    /**
     * Sets the items displayed by the adapter.
     *
     * @param items List of images available on current page.
     */
    public void setItems(List<ImageResult> items)
    {
        // This does not refresh the grid by itself. notifyDataSetChanged is needed for new items
        // to appear.
        this.items = items;
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public long getItemId(int index)
    {
        return 0;
    }

    @Override
    public Object getItem(int index)
    {
        return this.getItemAt(index);
    }

    @Override
    public View getView(int index, View view, ViewGroup parent)
    {
        if (view == null)
        {
            view = LayoutInflater.from(this.context).inflate(R.layout.image_search_grid_item, null);

            ImageViewHolder viewHolder = new ImageViewHolder();
            viewHolder.thumbnailView = (ImageView) view.findViewById(R.id.image_search_item);

            view.setTag(viewHolder);
        }

        ImageViewHolder viewHolder = (ImageViewHolder) view.getTag();

        // Set the "No logo available" image
        viewHolder.thumbnailView.setImageResource(R.drawable.no_icon);

        // Retrieves the remote image item
        ImageResult image = this.items.get(index);

        // Asynchronously loads the matched picture
        ImageLoader.loadImage(image.getThumbURL(), this.context, viewHolder.thumbnailView);

        return view;
    }

    /**
     * Holder of UI components required to display an image.
     *
     */
    static class ImageViewHolder
    {
        /** The {@link ImageView} used to display the current image. */
        ImageView thumbnailView;
    }
}
