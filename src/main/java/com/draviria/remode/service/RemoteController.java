/*
 * Declares the remote operations the app calls on the TV link. These include single key presses,
 * channel changes by number, step or name, choosing and saving the target device, and event
 * listeners. They also cover the timeouts and the connection state. Each send method returns
 * nothing, so a caller learns of outcomes only through the listeners it registers.
 */
package com.draviria.remode.service;

import android.content.Context;

import com.draviria.remode.device.RemoteKey;
import com.draviria.remode.model.RemoteDevice;

/**
 * The remote engine's operations, as {@link RemoteController2} implements them.
 */
public interface RemoteController {

    void sendPictureSize();
    void sendSubTitle();
    void sendAd();
    void sendSubTitleAlt();
    void sendRewind();
    void sendPause();
    void sendFastForward();
    void sendRecord();
    void sendPlay();
    void sendStop();
    void sendFastForwardHold();
    void sendRewindHold();
    void sendSource();
    void saveConnectedDevice();
    boolean hasSavedDevice();
    RemoteDevice getDevice();
    /**
     * This timeout and the command timeout below are two separate int settings; neither is
     * inferred from the other.
     */
    void setChannelTimeout(int channelTimeout);
    void sendChannelUp(Context context);
    /**
     * The next overload adds the holdWakeLock flag, which sendKeys and sendChannelByName also
     * take.
     */
    void sendChannel(Context context, String number);
    void sendChannel(Context context, String number, boolean holdWakeLock);
    void setDevice(RemoteDevice device);
    void sendDirection(CursorDirection direction);
    void sendHdmi(HdmiPort hdmi);
    void sendColorKey(ColorKey color);
    void sendInputSource(SourceInput input);
    /**
     * Pairs with removeListener; a listener stays registered until it is removed.
     */
    void addListener(TvEventListener listener);
    void sendText(String text);
    void removeListener(TvEventListener listener);
    void sendNumber(String input, boolean selectFirst, boolean selectLast);
    /**
     * Varargs, so one call may pass any number of RemoteKey values, none included.
     */
    void sendKeys(boolean holdWakeLock, RemoteKey... keys);
    void loadDeviceList();
    void setCommandTimeout(int commandTimeout);
    void sendChannelDown(Context context);
    void sendChannelByName(Context context, String name, boolean holdWakeLock);
    void sendVolumeUp();
    void sendDigit(int digit);
    void sendVolumeDown();
    void sendMute();
    void disconnect();
    boolean isConnected();
    void refreshState();
    void stopPolling();
    void sendTtxMix();
    void sendPreCh();
    void sendInfo();
    void sendInfoDelayed();
    void sendChannelList();
    void sendPowerOff();
    void sendMenu();
    void sendGuide();
    void sendEnter();
    void sendRss();
    void sendTools();
    void sendReturn();
    void sendExit();
    void sendTurbo();
    void sendWLink();
    void sendPanelChannelDown();
    void sendTopMenu();
}
