// Stand-in for HTC's consumer-IR control (HTC IR SDK, part of HTC firmware). There is no HTC
// emitter here: the constructor throws, so the app moves on to the next kind of emitter.
package com.htc.circontrol;

import android.content.Context;
import android.os.Handler;

import com.htc.htcircontrol.HtcIrData;

public class CIRControl {

    public CIRControl(Context context, Handler handler) {
        throw new UnsupportedOperationException("no HTC IR emitter on this device");
    }

    public void start() {
        throw new UnsupportedOperationException("no HTC IR emitter on this device");
    }

    public void transmitIRCmd(HtcIrData data, boolean dropPrevious) {
        throw new UnsupportedOperationException("no HTC IR emitter on this device");
    }
}
