/*
 * Sends each IR signal to every device in a caller-supplied list of network devices, and reports
 * itself available while Wi-Fi is connected. The list is stored by reference; release and stop
 * disconnect connected devices and empty it. connect should run before send: it registers the list
 * with ZmoteProvider, connects each device not yet connected, and blocks until every device has
 * reported back or 30 seconds pass.
 */
package com.draviria.remode.ir.transmit;

import android.content.Context;

import com.draviria.zmote.ZmoteCallback;
import com.draviria.zmote.ZmoteDevice;
import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.config.IrType;
import com.draviria.remode.config.IrSignal;
import com.draviria.remode.i.b.zmote.ZmoteProvider;
import com.draviria.remode.util.AppUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ZmoteTransmitter extends IrTransmitter
{
    private List<ZmoteDevice> devices;
    /**
     * Only the application context is kept, so an Activity passed in is not held by this object.
     */
    private Context appContext;

    public ZmoteTransmitter(List<ZmoteDevice> devices, Context context)
    {
        this.devices = devices;
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void stop()
    {
        release();
    }

    @Override
    public void send(IrSignal signal)
    {
        AnalyticsTracker.logTvCommandExtIr("zmote");

        for (ZmoteDevice device : devices)
        {
            try
            {
                // Each device gets its own try, so one device throwing does not stop the others.
                device.send(signal.getFrequency(), signal.getFrame());
            }
            catch (Exception ignore)
            {
            }
        }
    }

    @Override
    public IrType getType()
    {
        return IrType.EXTERNAL_ZMOTE;
    }

    @Override
    public boolean isConnected()
    {
        boolean isConnected = false;
        for (ZmoteDevice d : devices)
        {
            // True as soon as any device is connected; an empty list gives false.
            isConnected = d.isConnected();
            if (isConnected)
            {
                break;
            }
        }
        return isConnected;
    }

    @Override
    public void release()
    {
        for (ZmoteDevice d : devices)
        {
            if (d.isConnected())
            {
                d.disconnect();
            }
        }
        // After this, connect returns at once and send reaches no device until the caller refills
        // the list.
        devices.clear();
    }

    @Override
    public boolean isAvailable()
    {
        return AppUtils.isWifiConnected(appContext);
    }

    @Override
    public void connect()
    {
        if (devices != null && !devices.isEmpty())
        {
            try
            {
                // One count per device: already connected devices count down at once, the rest on
                // their first connected or disconnected callback, so a failed connection still
                // ends the wait.
                final CountDownLatch latch = new CountDownLatch(devices.size());
                ((ZmoteProvider) ZmoteProvider.getInstance(appContext)).registerDevices(devices);

                for (ZmoteDevice device : devices)
                {
                    if (!device.isConnected())
                    {
                        device.addCallback(new ZmoteCallback()
                        {
                            @Override
                            public void onDisconnected()
                            {
                                latch.countDown();
                            }

                            @Override
                            public void onConnected()
                            {
                                latch.countDown();
                            }
                        });
                        device.connect();
                    }
                    else
                    {
                        latch.countDown();
                    }
                }
                // The timeout result is dropped; callers check isConnected afterwards.
                latch.await(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignore)
            {
            }
        }
    }
}
