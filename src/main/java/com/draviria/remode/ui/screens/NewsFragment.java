/*
 * Shows the news list screen as a grid by giving BaseGridFragment a NewsAdapter, the news_fragment
 * layout, the news tracking category, the news banner slot and the news title. initViews shows the
 * progress indicator and then asks the shared data source to load news, handing it this fragment.
 */
package com.draviria.remode.ui.screens;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.model.BaseItem;
import com.draviria.remode.model.ChannelItem;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.NewsAdapter;

import java.util.List;

public class NewsFragment extends BaseGridFragment {

    // empty constructor needed, do not delete!
    public NewsFragment() {
        super();
    }

    /**
     * Stores the context in the field inherited from the base class; the empty constructor leaves
     * that field as the base class sets it.
     */
    public NewsFragment(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayAdapter<ChannelItem> createAdapter(Context context, List<ChannelItem> items) {
        return new NewsAdapter(context, 0, items);
    }

    @Override
    protected void initViews() {
        // The progress indicator goes up before the load starts. The data source is handed this
        // fragment.
        showProgress();
        dataSource.loadNews(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.news_fragment;
    }

    @Override
    protected BaseItem.DataType getTrackingCategory() {
        return BaseItem.DataType.TYPE_NEWS;
    }

    @Override
    protected AdPlacement getBannerSlot() {
        return AdPlacement.NEWS_SCREEN_BANNER;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_news_title);
    }
}
