/*
 * Same binding as ExternalIrDeviceListAdapter, shown in a grid: overriding getLayoutResId changes
 * only the inflated layout, which must therefore provide the same image and text view ids.
 */
package com.draviria.remode.ui;

import android.content.Context;

import com.draviria.remode.infrared.device.RemoteDevice;
import com.draviria.remode.infrared.device.RemoteDeviceManager;
import com.draviria.remode.phone.R;

import java.util.ArrayList;

public class ExternalIrDeviceGridAdapter extends ExternalIrDeviceListAdapter
{
    public ExternalIrDeviceGridAdapter(Context context, ArrayList<RemoteDevice> devices, RemoteDeviceManager deviceManager)
    {
        super(context, devices, deviceManager);
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.external_ir_device_grid_item;
    }
}
