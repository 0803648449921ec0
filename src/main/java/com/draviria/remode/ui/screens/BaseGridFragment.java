package com.draviria.remode.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.remode.RemoteApplication;
import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.data.ListCallback;
import com.draviria.remode.data.RemoteDataSource;
import com.draviria.remode.model.BaseItem;
import com.draviria.remode.model.ChannelItem;
import com.draviria.remode.phone.R;

import java.util.List;

/**
 * Fragment which shows a list of some content.
 */
public abstract class BaseGridFragment extends BannerAdFragment implements AdapterView.OnItemClickListener, ListCallback<ChannelItem> {

    /**
     * Layout to be defined in subclasses.
     */
    protected abstract int getLayoutId();

    /**
     * Category used for logging.
     */
    protected abstract BaseItem.DataType getTrackingCategory();

    /**
     * Banner slot for the corresponding screen.
     */
    protected abstract AdPlacement getBannerSlot();

    /**
     * Fragment title.
     */
    protected abstract String getTitle();

    protected GridView gridView;
    /**
     * The application context from onAttach, so holding it does not keep the activity alive.
     */
    protected Context context;
    /**
     * Null until onLoaded. Item clicks are ignored while this is null or empty.
     */
    protected List<ChannelItem> items;
    protected RemoteDataSource dataSource;
    private ProgressBar progressBar;

    /**
     * Creates adapter with items being displayed.
     *
     * @param context from which it was called
     * @param items   to be displayed
     */
    protected abstract ArrayAdapter<ChannelItem> createAdapter(Context context, List<ChannelItem> items);

    @Override
    public void onEmpty() {
        // Only hides the progress bar. items and the grid keep whatever they had.
        hideProgress();
    }

    @Override
    public void onLoaded(List<ChannelItem> items) {
        hideProgress();
        // Kept for the subclasses (FaqFragment filters it); onItemClick reads the shown adapter.
        this.items = items;

        ArrayAdapter<ChannelItem> adapter = createAdapter(context, items);
        gridView.setAdapter(adapter);

        // Reported only after the adapter is set.
        dataSource.saveDataVersion(getTrackingCategory());
    }

    /**
     * Initializes views.
     */
    protected abstract void initViews();

    protected void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        gridView = (GridView) view.findViewById(R.id.content_list);
        gridView.setOnItemClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);

        // Set before initViews, so subclasses can use dataSource there.
        dataSource = ((RemoteApplication) context.getApplicationContext()).getRemoteDataSource();

        TextView dialogTitle = (TextView) view.findViewById(R.id.dialog_title);
        // Not every subclass layout has a title view.
        if (dialogTitle != null) {
            dialogTitle.setText(getTitle());
        }

        // Runs after gridView, progressBar and dataSource are set, so subclasses can rely on them.
        initViews();

        loadBanner(view, getBannerSlot());

        AnalyticsTracker.logBackendContentOpened(getTrackingCategory());

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Ignores clicks before the first load or after an empty result.
        if (items == null || items.isEmpty()) {
            return;
        }

        ChannelItem item = (ChannelItem) l.getItemAtPosition(position);
        AnalyticsTracker.logBackendContentClicked(getTrackingCategory(), item.title);
        openLink(item.link);
    }

    /**
     * Opens a Link with implicit Intent
     * @param link to be opened
     */
    private void openLink(String link) {
        // Null or empty links are ignored.
        if (TextUtils.isEmpty(link)) return;

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
