package com.draviria.remode.service;

/**
 * HDMI inputs passed to sendHdmi, one per HDMI command.
 */
public enum HdmiPort {
    HDMI1, HDMI2, HDMI3, HDMI4
}
