package com.draviria.remode.service;

/**
 * Non-HDMI inputs for sendInputSource. COMPONENT is reached by TV_COMMAND_SOURCE_COMP.
 */
public enum SourceInput {
    TV,
    EXT1,
    PC,
    COMPONENT
}
