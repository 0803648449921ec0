package com.draviria.remode;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's consumer-IR service, which Robolectric lacks: a phone with an IR
 * emitter for 30-40 kHz carriers that records every transmit as "frequency:[µs, ...]". Use it with
 * {@code @Config(shadows = ConsumerIrHost.class)}; reach one manager's record through
 * {@code Shadow.extract(context.getSystemService(Context.CONSUMER_IR_SERVICE))}.
 */
@Implements(ConsumerIrManager.class)
public class ConsumerIrHost {

    /** False makes the phone one without an emitter. */
    public boolean emitter = true;

    @RealObject
    private ConsumerIrManager manager;

    private final List<String> transmitted = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected boolean hasIrEmitter() {
        return emitter;
    }

    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        synchronized (transmitted) {
            transmitted.add(carrierFrequency + ":" + Arrays.toString(pattern));
        }
    }

    @Implementation
    protected ConsumerIrManager.CarrierFrequencyRange[] getCarrierFrequencies() {
        return new ConsumerIrManager.CarrierFrequencyRange[] {manager.new CarrierFrequencyRange(30000, 40000)};
    }

    public List<String> getTransmitted() {
        synchronized (transmitted) {
            return new ArrayList<>(transmitted);
        }
    }
}
