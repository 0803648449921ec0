/*
 * An untitled dialog whose content is one list from a layout, widened to the display width.
 * Callers supply the list's adapter and item click listener.
 */
package com.draviria.remode.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.draviria.R;

public class SpinnerDialog extends Dialog {

    private ListView listView;

    public SpinnerDialog(Context context, int theme) {
        super(context, theme);

        View contentView = LayoutInflater.from(context).inflate(
                R.layout.spinner_dialog_layout, null);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(contentView);

        listView = (ListView) contentView.findViewById(R.id.spinner_dialog_list);

        // This works only after setContentView, because the inflated list must already have layout
        // params.
        listView.getLayoutParams().width = getWindow().getWindowManager()
                .getDefaultDisplay().getWidth();
    }

    public void setAdapter (Adapter adapter) {
        // The adapter is cast to ListAdapter, so any other Adapter type throws ClassCastException.
        if (listView != null)
            listView.setAdapter((ListAdapter) adapter);
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        if (listView != null)
            listView.setOnItemClickListener(listener);
    }
}
