// Stand-in for LG's IR blaster callback (LG QuickRemote SDK, part of LG firmware).
package com.lge.hardware.IRBlaster;

public interface IRBlasterCallback {

    void IRBlasterReady();

    void learnIRCompleted(int status);

    void newDeviceId(int id);
}
