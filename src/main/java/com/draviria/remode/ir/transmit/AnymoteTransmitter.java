/*
 * Sends each IR signal to every device in a caller-supplied list of a_2 objects, and reports
 * itself available whenever Bluetooth is enabled. The list is stored by reference, so connect,
 * send, isConnected and release all work on the caller's own list, and release empties it. connect
 * should run before send: it registers a c_2 callback and calls a() on each device whose b() is
 * false, then blocks until every device has answered or 30 seconds pass.
 */
package com.draviria.remode.ir.transmit;

import com.draviria.remode.analytics.AnalyticsTracker;
import com.draviria.remode.config.IrSignal;
import com.draviria.remode.config.IrType;
import com.draviria.remode.util.AppUtils;
import com.colortiger.anymotesdk.a_2;
import com.colortiger.anymotesdk.c_2;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AnymoteTransmitter extends IrTransmitter
{
    private List<a_2> devices;

    public AnymoteTransmitter(List<a_2> devices)
    {
        this.devices = devices;
    }

    @Override
    public void stop()
    {
        release();
    }

    @Override
    public void send(IrSignal signal)
    {
        AnalyticsTracker.logTvCommandExtIr("Anymote");
        // Each device gets its own try, so an exception from one device does not keep the signal
        // from the rest.
        for (a_2 device : devices)
        {
            try
            {
                device.a(signal.getFrequency(), signal.getFrame());
            }
            catch (Exception ignore)
            {
            }
        }
    }

    @Override
    public IrType getType()
    {
        return IrType.EXTERNAL_ANYMOTE;
    }

    @Override
    public boolean isConnected()
    {
        boolean isConnected = false;
        for (a_2 d : devices)
        {
            // The result is true at the first device whose b() is true, otherwise false; an empty
            // list gives false.
            isConnected = d.b();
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
        for (a_2 d : devices)
        {
            if (d.b())
            {
                d.c();
            }
        }
        // Clearing the shared list means a later connect returns at once and send reaches no
        // device.
        devices.clear();
    }

    @Override
    public boolean isAvailable()
    {
        return AppUtils.isBluetoothEnabled();
    }

    @Override
    public void connect()
    {
        if (devices != null && !devices.isEmpty())
        {
            try
            {
                // One count per device: devices with b() true count down at once, the rest on the
                // first of their three callbacks.
                final CountDownLatch latch = new CountDownLatch(devices.size());

                for (a_2 device : devices)
                {
                    if (!device.b())
                    {
                        device.a(new c_2()
                        {
                            @Override
                            public void a(c_2.a state)
                            {
                                latch.countDown();
                            }

                            @Override
                            public void e()
                            {
                                latch.countDown();
                            }

                            @Override
                            public void g()
                            {
                                latch.countDown();
                            }

                        });
                        device.a();
                    }
                    else
                    {
                        latch.countDown();
                    }
                }
                // Whether the wait timed out is not returned; callers learn the outcome from
                // isConnected.
                latch.await(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignore)
            {
            }
        }
    }
}
