// Stand-in for HTC's IR command data (HTC IR SDK, part of HTC firmware): repeat count, carrier
// frequency and frame of carrier cycles; period and tolerance are what a learned command reports.
package com.htc.htcircontrol;

import java.io.Serializable;

public class HtcIrData implements Serializable {
    private final int repeatCount;
    private final int frequency;
    private final int[] frame;
    private int period;
    private int periodTolerance;

    public HtcIrData(int repeatCount, int frequency, int[] frame) {
        this.repeatCount = repeatCount;
        this.frequency = frequency;
        this.frame = frame;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getFrequency() {
        return frequency;
    }

    public int[] getFrame() {
        return frame;
    }

    public int getPeriod() {
        return period;
    }

    public int getPeriodTolerance() {
        return periodTolerance;
    }
}
