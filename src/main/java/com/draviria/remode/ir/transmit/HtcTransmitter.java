/*
 * Sends IR signals through a vendor IR control library, whose controller is created and started in
 * the constructor.
 */
package com.draviria.remode.ir.transmit;

import android.content.Context;

import com.draviria.R;
import com.draviria.remode.config.IrHandler;
import com.draviria.remode.config.IrSignal;
import com.htc.circontrol.CIRControl;
import com.htc.htcircontrol.HtcIrData;

class HtcTransmitter extends IrTransmitter
{
    private CIRControl cirControl;

    private IrHandler handler;

    private int learningTimeout;

    HtcTransmitter(Context c) throws Exception
    {
        try
        {
            handler = new IrHandler();
            cirControl = new CIRControl(c, handler);
            cirControl.start();

            learningTimeout = Integer.valueOf(c.getString(R.string.ir_learning_timeout));
        }
        catch (NoClassDefFoundError e)
        {
            // NoClassDefFoundError is an Error, not an Exception, so it is rethrown as an
            // Exception that IrTransmitter.create can catch when the library is absent.
            throw new Exception();
        }
    }

    @Override
    public void send(IrSignal signal)
    {
        // Repeat count, frequency and raw frame go to the library as they are, with no scaling.
        HtcIrData cmd = new HtcIrData(signal.getRepeatCount(), signal.getFrequency(), signal.getFrame());
        cirControl.transmitIRCmd(cmd, true);
    }
}
