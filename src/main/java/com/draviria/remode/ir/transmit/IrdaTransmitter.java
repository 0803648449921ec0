/*
 * Sends IR signals by reflection through a system service named irda, passing the frequency and
 * the repeated frame as comma-separated text.
 */
package com.draviria.remode.ir.transmit;

import android.content.Context;

import com.draviria.remode.config.IrSignal;

import java.lang.reflect.Method;

class IrdaTransmitter extends IrTransmitter
{
    private Object service;
    private Method writeMethod;

    IrdaTransmitter(Context c) throws NoSuchMethodException
    {
        service = c.getSystemService("irda");
        // A missing service or write_irsend method makes this throw, so create moves on to the
        // next backend.
        writeMethod = service.getClass().getMethod("write_irsend", String.class);
    }

    @Override
    public void send(IrSignal signal)
    {
        try
        {
            writeMethod.invoke(service, IrCodeUtil.toCsv(signal));
        }
        catch (Exception ignore)
        {
        }
    }
}
