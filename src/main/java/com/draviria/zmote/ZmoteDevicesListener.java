package com.draviria.zmote;

import java.util.List;

/**
 * Receives the result of one {@link ZmoteSdk#discover} round, once; empty when nothing answered.
 */
public interface ZmoteDevicesListener {

    void onDevicesFound(List<ZmoteDevice> devices);
}
