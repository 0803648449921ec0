/*
 * Source that maps a remote key to the IR signals to send, with clear and emptiness checks that
 * controllers use to decide whether they are ready.
 */
package com.draviria.remode.config.payload;

import com.draviria.remode.config.IrSignal;
import com.draviria.remode.device.RemoteKey;

import java.util.ArrayList;

public interface IrStoreProvider {

    ArrayList<IrSignal> getSignals(RemoteKey remoteKey);

    void clear();

    boolean isEmpty();
}
