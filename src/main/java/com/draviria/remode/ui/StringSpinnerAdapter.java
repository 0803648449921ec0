/*
 * Shows an array of strings in a spinner, drawing both the closed spinner and its drop-down rows
 * through one shared row builder.
 */
package com.draviria.remode.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draviria.R;

public class StringSpinnerAdapter extends ArrayAdapter<String> {

    private String[] items;

    public StringSpinnerAdapter(Context context, int resourceId, String[] items) {
        super(context, resourceId, items);
        this.items = items;
    }

    /**
     * Inflates a new row from spinner_item_layout on every call, without reusing convertView, and
     * puts items[position] in its text view; it reads the array given to the constructor directly.
     */
    public View getItemView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.spinner_item_layout, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.spinner_item_textview);
        textView.setText(items[position]);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

}
