package com.lge.hardware.IRBlaster;

/**
 * Stand-in for LG's IR blaster callback (LG QuickRemote SDK, part of LG firmware).
 */
public interface IRBlasterCallback {

    void IRBlasterReady();

    void learnIRCompleted(int status);

    void newDeviceId(int id);
}
