/*
 * Sends IR signals through the platform ConsumerIrManager on API 19 and above. send first settles
 * the carrier frequency against the ranges the emitter reports. It then copies the frame and, in
 * the scale mode chosen from manufacturer, model and API level, rescales each timing before
 * passing both to transmit. The constructor throws when there is no emitter, and because this is
 * the last backend IrTransmitter.create tries, create then returns null.
 */
package com.draviria.remode.ir.transmit;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;

import com.draviria.remode.config.IrSignal;

@TargetApi(19)
class ConsumerIrTransmitter extends IrTransmitter
{
    private ConsumerIrManager irManager;

    ConsumerIrTransmitter(Context c) throws Exception
    {
        irManager = (ConsumerIrManager) c.getSystemService(Context.CONSUMER_IR_SERVICE);
        if (!irManager.hasIrEmitter())
        {
            throw new Exception();
        }
    }

    private int getCarrierFrequency(int frequency)
    {
        if (irManager != null)
        {
            ConsumerIrManager.CarrierFrequencyRange[] freqs = irManager.getCarrierFrequencies();
            if (freqs != null && freqs.length > 0)
            {
                boolean freqInRange = false;
                for (ConsumerIrManager.CarrierFrequencyRange range : freqs)
                {
                    // A frequency inside any reported range is kept; the loop stops at the first
                    // match, so the flag ends true only if some range contains it.
                    if (frequency >= range.getMinFrequency()
                            && frequency <= range.getMaxFrequency())
                    {
                        freqInRange = true;
                    }
                    else
                    {
                        freqInRange = false;
                    }

                    if (freqInRange)
                    {
                        break;
                    }
                }

                // Otherwise the lowest frequency of the first range is used: with a single range
                // of 30000 to 60000, 38000 stays and 25000 becomes 30000. A null manager or an
                // empty range list leaves the value unchanged.
                if (!freqInRange)
                {
                    frequency = freqs[0].getMinFrequency();
                }
            }
        }

        return frequency;
    }

    private int[] applyCarrierScaling(int[] frame, int frequency)
    {
        // Works on a copy, so the signal's own frame array is not modified here.
        int[] ret = new int[frame.length];
        System.arraycopy(frame, 0, ret, 0, frame.length);

        int scaling = getScaleMode();
        if (scaling != 0)
        {
            // convert each timing as the device's scale mode requires
            for (int i = 0; i < ret.length; ++i)
            {
                switch (scaling)
                {
                    case 1:
                        // Integer division comes first: at 38000 Hz the factor is 26, so a timing
                        // of 10 becomes 260.
                        ret[i] = (1000000 / frequency) * ret[i];
                        break;

                    case 2:
                        // This mode ignores the frequency: a timing of 10 becomes ceil(262.72...)
                        // = 263.
                        ret[i] = (int) Math.ceil(ret[i] * 26.27272727272727);
                        break;

                    case 3:
                        // At 38000 Hz the factor is 26 / 2 = 13, so a timing of 10 becomes 130.
                        ret[i] = (1000000 / frequency / 2) * ret[i];
                        break;
                }
            }
        }
        return ret;
    }

    /**
     * 0 - no scaling
     * 1 - htc and API 21+, carrier scaled
     * 2 - redmi and some samsung, scaled by a hardcoded value
     * 3 - huawei, carrier scaled and halved
     */
    private int getScaleMode()
    {
        // The manufacturer tested here gets mode 1 at any API level; other devices not matched by
        // a model below get mode 1 only from API 21 on.
        if (!Build.MANUFACTURER.equalsIgnoreCase("HTC"))
        {
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")
                    && Build.MODEL.equalsIgnoreCase("PLK-L01"))
            {
                return 3;
            }
            else if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                    && Build.MODEL.equalsIgnoreCase("Redmi Note 4"))
            {
                return 2;
            }
            else if (Build.VERSION.SDK_INT < 21)
            {
                if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")
                        && Build.VERSION.SDK_INT >= 19)
                {
                    // The last dot-separated part of the release string decides: 4.4.4 gives 4 and
                    // mode 2, while 4.4.2 gives 2 and mode 0.
                    final int index = Build.VERSION.RELEASE.lastIndexOf(".");
                    final int v = Integer.valueOf(Build.VERSION.RELEASE.substring(index + 1));
                    final boolean scale = v >= 3;

                    return scale ? 2 : 0;
                }

                return 0;
            }

            return 1;
        }
        return 1;
    }

    @Override
    public void send(IrSignal signal)
    {
        // The frequency is settled first because scale modes 1 and 3 divide by the value actually
        // transmitted.
        final int freq = getCarrierFrequency(signal.getFrequency());
        final int[] frame = applyCarrierScaling(signal.getFrame(), freq);

        irManager.transmit(freq, frame);
    }
}
