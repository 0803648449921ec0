package com.draviria.remode.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.phone.R;

import java.util.List;

/**
 * Displays the list of devices which are currently available on local network.
 *
 */
public class DeviceListAdapter extends ArrayAdapter<RemoteDevice>
{
    /**
     * Set of devices which are currently available on the local network.
     */
    private final List<RemoteDevice> devices;

    /**
     * The parent context.
     */
    private final Context context;

    /**
     * Initializes a new {@link DeviceListAdapter} instance.
     *
     * @param context The parent activity.
     * @param textViewResourceId The resource Id hosting the text view for current device.
     * @param devices Set of devices which are currently available on the local network.
     */
    public DeviceListAdapter(Context context, int textViewResourceId, List<RemoteDevice> devices)
    {
        super(context, textViewResourceId, devices);
        this.devices = devices;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.device_list_element, null);

            DeviceViewHolder viewHolder = new DeviceViewHolder();
            viewHolder.hostNameView = (TextView) view.findViewById(R.id.device_list_host_name);
            viewHolder.addressView = (TextView) view.findViewById(R.id.device_list_host_address);
            viewHolder.typeView = (TextView) view.findViewById(R.id.device_type);
            view.setTag(viewHolder);
        }

        // The list is shared with the ArrayAdapter, so positions match getCount().
        RemoteDevice device = devices.get(position);

        String mac = device.getMacAddress();

        // A null MAC is replaced by "" so it can be concatenated below.
        if (TextUtils.isEmpty(mac))
        {
            mac = "";
        }

        String hostName;

        if (device.getHostName() != null)
        {
            hostName = device.getHostName();
            mac = device.getIpAddress().getHostAddress() + " / " + mac;
        }
        else
        {
            hostName = device.getIpAddress().getHostAddress();
        }

        DeviceViewHolder viewHolder = (DeviceViewHolder) view.getTag();
        viewHolder.hostNameView.setText(hostName);
        viewHolder.typeView.setText(device.getKeyMappingType().getDescription());

        if (!TextUtils.isEmpty(mac))
        {
            viewHolder.addressView.setText(mac);
        }

        return view;
    }

    /**
     * Holder of UI components required to display device information.
     *
     */
    static class DeviceViewHolder
    {
        /** UI component used to display host name. */
        TextView hostNameView;

        /** UI component used to display device address. */
        TextView addressView;

        /** UI component used to display the key mapping type of the device. */
        TextView typeView;
    }
}
