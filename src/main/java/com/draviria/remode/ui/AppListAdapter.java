/*
 * Shows installed applications as rows carrying each app's label and icon, bound from the
 * ApplicationInfo list given at construction. getView reuses a recycled row when one is passed;
 * otherwise it inflates the grid item layout and keeps its two child views in a holder set as the
 * view's tag. It then binds the entry at the position through the PackageManager fetched once in
 * the constructor.
 */
package com.draviria.remode.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.R;

import java.util.List;

public class AppListAdapter extends ArrayAdapter<ApplicationInfo>
{
    private final List<ApplicationInfo> apps;
    private final Context context;
    private PackageManager packageManager;

    public AppListAdapter(Context context, int textViewResourceId, List<ApplicationInfo> apps) {
        super(context, textViewResourceId, apps);
        this.apps = apps;
        this.context = context;
        packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Only freshly inflated rows get a holder here; recycled rows already carry one, which the
        // tag cast below relies on.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.application_grid_item, null);

            AppViewHolder viewHolder = new AppViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(R.id.app_icon);
            viewHolder.information = (TextView) view.findViewById(R.id.app_information);
            view.setTag(viewHolder);
        }

        ApplicationInfo applicationInfo = apps.get(position);
        AppViewHolder viewHolder = (AppViewHolder) view.getTag();
        // Label and icon are loaded from the PackageManager on every bind, with no caching between
        // calls.
        viewHolder.information.setText(applicationInfo.loadLabel(packageManager));
        viewHolder.icon.setImageDrawable(applicationInfo.loadIcon(packageManager));

        return view;
    }

    static class AppViewHolder {
        TextView information;
        ImageView icon;
    }
}
