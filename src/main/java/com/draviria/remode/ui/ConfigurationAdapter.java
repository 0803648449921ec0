/*
 * Lists DeviceInfo configurations, showing manufacturer, model and download count in each row.
 * getItem goes through getConfiguration, which returns null when the list is null or the index is
 * past its end. getView reads the list directly, inflating the configuration row layout only when
 * no recycled view is given, and keeps its three text views in a holder tag.
 */
package com.draviria.remode.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draviria.R;
import com.draviria.remode.model.DeviceInfo;

import java.util.List;

public class ConfigurationAdapter extends ArrayAdapter {
    private final Context context;
    private List<DeviceInfo> configurations;

    public ConfigurationAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        this.context = context;
        // The raw list is stored as a DeviceInfo list unchecked, so every element must be a
        // DeviceInfo or the reads below fail with a cast error.
        this.configurations = objects;
    }

    public DeviceInfo getConfiguration(int index) {
        // With three configurations, index 2 returns the last one and index 3 returns null instead
        // of throwing.
        if (configurations != null && configurations.size() > index) {
            return configurations.get(index);
        }

        return null;
    }

    @Override
    public Object getItem(int position) {
        return getConfiguration(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_configuration, null);

            ConfigurationViewHolder configurationViewHolder = new ConfigurationViewHolder();
            configurationViewHolder.manufacturerView = (TextView) view.findViewById(R.id.device_manufacturer);
            configurationViewHolder.modelView = (TextView) view.findViewById(R.id.device_model);
            configurationViewHolder.counterView = (TextView) view.findViewById(R.id.device_counter);
            view.setTag(configurationViewHolder);
        }

        // ArrayAdapter holds this same list, so the positions the view asks for come from its
        // size.
        DeviceInfo deviceInfo = configurations.get(position);
        ConfigurationViewHolder viewHolder = (ConfigurationViewHolder) view.getTag();
        viewHolder.manufacturerView.setText(deviceInfo.getManufacturer());
        viewHolder.modelView.setText(deviceInfo.getModel());
        // The count is turned into a String so setText shows the number itself; a bare int would
        // be taken as a string resource id.
        viewHolder.counterView.setText(deviceInfo.getDownloadNumber() + "");

        return view;
    }

    private static class ConfigurationViewHolder {
        TextView manufacturerView;
        TextView modelView;
        TextView counterView;
    }
}
