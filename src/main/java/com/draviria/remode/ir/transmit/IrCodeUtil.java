package com.draviria.remode.ir.transmit;

import com.draviria.remode.config.IrSignal;

class IrCodeUtil
{
    /**
     * Frequency, then the frame repeated getRepeatCount() times, each value comma-terminated:
     * 38000, {1,2}, 2 repeats gives "38000,1,2,1,2,".
     */
    static String toCsv(IrSignal signal)
    {
        StringBuilder ret = new StringBuilder();
        ret.append(signal.getFrequency() + ",");
        for (int i = 0; i < signal.getRepeatCount(); ++i)
        {
            for (int code : signal.getFrame())
            {
                ret.append(code + ",");
            }
        }
        return ret.toString();
    }

    static int[] scaleTimings(IrSignal signal)
    {
        /*
         * Converts the frame's carrier cycle counts to microseconds
         * (1/freq per cycle); the result has one entry fewer than the frame.
         */

        final int delayPerSampleUs = 1000000 / signal.getFrequency();
        // Frequency must be nonzero. At 38000 Hz a cycle is 26 us, so a count of 10 becomes 260.
        final int arraySize = signal.getFrame().length - 1;

        final int []frame = signal.getFrame();
        int[] ret = new int[arraySize];
        for (int i = 1; i < frame.length; ++i)
        {
            ret[i-1] = delayPerSampleUs * frame[i-1];
        }

        return ret;
    }
}
