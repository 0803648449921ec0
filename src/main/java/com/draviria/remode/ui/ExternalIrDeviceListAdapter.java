/*
 * Lists infrared remote devices, each with an icon, a label and a connection state line. The state
 * text comes from the RemoteDeviceManager, and its color shows whether the device is connecting,
 * connected or neither. getView inflates the layout named by getLayoutResId only when no recycled
 * view is passed, stores the three child views in a holder tag, then binds the device at the
 * position. Subclasses change the look by overriding getLayoutResId alone.
 */
package com.draviria.remode.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remode.infrared.device.RemoteDevice;
import com.draviria.remode.infrared.device.RemoteDeviceManager;
import com.draviria.remode.phone.R;

import java.util.ArrayList;

public class ExternalIrDeviceListAdapter extends ArrayAdapter<RemoteDevice>
{
    /**
     * The same list is handed to ArrayAdapter, so changes made through the adapter are seen here
     * by getView.
     */
    private ArrayList<RemoteDevice> devices = null;
    private Context context;
    private final RemoteDeviceManager deviceManager;

    public ExternalIrDeviceListAdapter(Context context, ArrayList<RemoteDevice> devices, RemoteDeviceManager deviceManager)
    {
        // Resource id 0 is passed because getView builds every row itself and never uses
        // ArrayAdapter's default text view.
        super(context, 0, devices);

        this.context = context;
        this.devices = devices;
        this.deviceManager = deviceManager;
    }

    /**
     * Called each time a row is inflated, so an overriding layout must contain every
     * external_device id looked up in getView.
     */
    protected int getLayoutResId()
    {
        return R.layout.external_ir_device_list_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(this.getLayoutResId(), null);

            ExternalDeviceViewHolder externalDeviceViewHolder = new ExternalDeviceViewHolder();
            externalDeviceViewHolder.iconView = (ImageView) view.findViewById(R.id.external_device_image);
            externalDeviceViewHolder.nameView = (TextView) view.findViewById(R.id.external_device_text);
            externalDeviceViewHolder.statusView = (TextView) view.findViewById(R.id.external_device_connection_state_text);
            view.setTag(externalDeviceViewHolder);
        }

        RemoteDevice model = this.devices.get(position);
        ExternalDeviceViewHolder externalDeviceViewHolder = (ExternalDeviceViewHolder) view.getTag();
        // setImageResource takes a drawable resource id, so getIconResId() must return one.
        externalDeviceViewHolder.iconView.setImageResource(model.getIconResId());
        externalDeviceViewHolder.nameView.setText(model.getLabel());
        // The state text is asked from the manager on each bind, so a rebind after a state change
        // shows the new text.
        externalDeviceViewHolder.statusView.setText(this.deviceManager.getDeviceState(model));

        // Connecting takes priority for the status color. Otherwise isConnected() picks the connected
        // color and anything else gets not connected.
        if (model.isConnecting())
        {
            externalDeviceViewHolder.statusView.setTextColor(context.getResources().getColor(R.color.tv_connection_device_connecting));
        }
        else
        {
            if (model.isConnected())
            {
                externalDeviceViewHolder.statusView.setTextColor(context.getResources().getColor(R.color.tv_connection_device_connected));
            }
            else
            {
                externalDeviceViewHolder.statusView.setTextColor(context.getResources().getColor(R.color.tv_connection_device_not_connected));
            }
        }

        return view;
    }

    static class ExternalDeviceViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView statusView;
    }
}
