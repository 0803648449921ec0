/*
 * Defines the contract every IR backend follows and picks a built-in emitter. Subclasses supply
 * send; the defaults describe an internal emitter that is always connected and available and needs
 * no connect, stop or release.
 */
package com.draviria.remode.ir.transmit;

import android.content.Context;
import android.os.Build;

import com.draviria.remode.config.IrSignal;
import com.draviria.remode.config.IrType;

public abstract class IrTransmitter
{

    public void stop()
    {
    }

    public abstract void send(IrSignal signal);

    public IrType getType()
    {
        return IrType.INTERNAL;
    }

    public boolean isConnected()
    {
        return true;
    }

    public void release()
    {
    }

    public boolean isAvailable()
    {
        return true;
    }

    public void connect()
    {
    }

    /**
     * Tries the built-in backends in a fixed order and returns the first whose constructor does
     * not throw, or null when none works.
     */
    public static IrTransmitter create(Context c)
    {
        IrTransmitter t = null;

        try
        {
            t = new HtcTransmitter(c);
        }
        catch (Exception ignore)
        {
        }

        if (t == null)
        {
            try
            {
                t = new IrdaTransmitter(c);
            }
            catch (Exception ignore)
            {
            }
        }

        if (t == null)
        {
            try
            {
                t = new LgIrTransmitter(c);
            }
            catch (Exception ignore)
            {
            }
        }

        // The API 19 guard matches ConsumerIrTransmitter's target, since ConsumerIrManager first
        // appears at that level.
        if (t == null && Build.VERSION.SDK_INT >= 19)
        {
            try
            {
                t = new ConsumerIrTransmitter(c);
            }
            catch (Exception ignore)
            {
            }
        }


        return t;
    }
}
