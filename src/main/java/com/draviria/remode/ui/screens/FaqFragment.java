/*
 * FAQ screen on top of BaseGridFragment. It loads FAQs from the data source and shows them with
 * FaqListAdapter. It filters them live as the user types in the search field: each text change
 * builds a new adapter over the items whose title or description matches the typed text and sets
 * it on the grid. The other overrides supply the layout, tracking category, banner slot and title
 * the base uses.
 */
package com.draviria.remode.ui.screens;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.draviria.remode.ads.AdPlacement;
import com.draviria.remode.model.ChannelItem;
import com.draviria.remode.model.BaseItem.DataType;
import com.draviria.remode.phone.R;
import com.draviria.remode.ui.FaqListAdapter;
import com.draviria.remode.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends BaseGridFragment implements   TextWatcher {



    /**
     * The context stored here is what onTextChanged passes to createAdapter. The no-argument
     * constructor does not set it.
     */
    public FaqFragment(Context context) {
        this.context = context;
    }
    public FaqFragment() {

    }

    @Override
    protected ArrayAdapter<ChannelItem> createAdapter(Context context, List<ChannelItem> items) {
        return new FaqListAdapter(context, 0, items);
    }

    @Override
    protected void initViews() {
        showProgress();
        dataSource.loadFaqs(this);
    }

    /**
     * Returns a new list and leaves items untouched. The result is empty when items is null. An
     * item is kept if either its title or its description matches.
     */
    private ArrayList<ChannelItem> filterItems(String filterString){
        ArrayList<ChannelItem> filteredItems = new ArrayList<ChannelItem>();
        if(items != null) {
            for (ChannelItem item : items) {
                String title = item.getTitle();
                String description = item.getDescription();
                if (AppUtils.containsIgnoreCase(title, filterString) || AppUtils.containsIgnoreCase(description, filterString)) {
                    filteredItems.add(item);
                }
            }
        }
        return filteredItems;
    }

    /**
     * Each keystroke filters the full items list again rather than the last result, so deleting
     * characters brings earlier matches back. A fresh adapter replaces the grid's current one each
     * time.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        ArrayList<ChannelItem> filteredItems = filterItems(s.toString());
        ArrayAdapter<ChannelItem> adapter = createAdapter(context, filteredItems);
        gridView.setAdapter(adapter);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.faq_fragment;
    }

    @Override
    protected DataType getTrackingCategory() {
        return DataType.TYPE_FAQ;
    }

    @Override
    protected AdPlacement getBannerSlot(){
        return AdPlacement.FAQ_SCREEN_BANNER;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_faq_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The search listener is attached only when the base returned a view.
        if(view != null) {
            EditText searchEdit = (EditText) view.findViewById(R.id.search_faq);
            searchEdit.addTextChangedListener(this);
        }
        return view;
    }
}
