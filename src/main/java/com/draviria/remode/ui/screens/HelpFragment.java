/*
 * Help screen on top of BaseGridFragment. It shows a progress indicator, asks the data source to
 * load videos, and renders them with VideoListAdapter. It supplies the layout, the TYPE_VIDEO
 * tracking category, the help banner slot and the title.
 */
package com.draviria.remode.ui.screens;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.model.ChannelItem;
import com.draviria.remode.model.BaseItem.DataType;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.VideoListAdapter;

import java.util.List;

public class HelpFragment extends BaseGridFragment{

    /**
     * Keeps the given context for the base class. The no-argument constructor leaves it unset
     * here.
     */
    public HelpFragment(Context context) {
        this.context = context;
    }
    public HelpFragment() {

    }
    @Override
    protected ArrayAdapter<ChannelItem> createAdapter(Context context, List<ChannelItem> items) {
        return new VideoListAdapter(context, 0, items);
    }

    @Override
    protected void initViews() {
        // The progress shows before the data source is asked to load the videos for this fragment.
        showProgress();
        dataSource.loadVideos(this);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.help_fragment;
    }

    @Override
    protected DataType getTrackingCategory() {
        return DataType.TYPE_VIDEO;
    }

    @Override
    protected AdPlacement getBannerSlot(){
        return AdPlacement.HELP_SCREEN_BANNER;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_help_title);
    }
}
