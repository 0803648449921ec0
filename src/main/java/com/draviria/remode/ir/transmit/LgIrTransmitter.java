/*
 * Sends IR signals through a vendor blaster library, converting the frame's carrier cycle counts
 * to microseconds first.
 */
package com.draviria.remode.ir.transmit;

import android.content.Context;

import com.draviria.remode.config.IrSignal;
import com.lge.hardware.IRBlaster.IRBlaster;
import com.lge.hardware.IRBlaster.IRBlasterCallback;

class LgIrTransmitter extends IrTransmitter
{
    private IRBlaster irBlaster;

    LgIrTransmitter(Context c) throws Exception
    {
        irBlaster = IRBlaster.getIRBlaster(c, new IRBlasterCallback()
        {
            @Override
            public void IRBlasterReady()
            {
            }

            @Override
            public void learnIRCompleted(int i)
            {
            }

            @Override
            public void newDeviceId(int i)
            {
            }
        });

        // Either check failing throws, so IrTransmitter.create falls through to the next backend;
        // the callback methods are left empty.
        if (irBlaster == null)
        {
            throw new Exception();
        }

        if (!IRBlaster.isSdkSupported(c))
        {
            throw new Exception();
        }
    }

    @Override
    public void send(IrSignal signal)
    {
        // At 38000 Hz each cycle is 26 microseconds, so a frame of 10, 20, 30 is sent as 260, 520.
        irBlaster.sendIRPattern(signal.getFrequency(), IrCodeUtil.scaleTimings(signal));
    }
}
