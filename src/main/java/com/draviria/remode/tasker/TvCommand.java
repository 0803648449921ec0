/*
 * Commands the plug-in can send, stored by ordinal in bundles, so reordering constants changes
 * what stored bundles mean; the source entries come first and TV_COMMAND_CHANNEL stays last for
 * the spinner offsets.
 */
package com.draviria.remode.tasker;

public enum TvCommand {
    TV_COMMAND_SOURCE_HDMI1,
    TV_COMMAND_SOURCE_HDMI2,
    TV_COMMAND_SOURCE_HDMI3,
    TV_COMMAND_SOURCE_HDMI4,
    TV_COMMAND_SOURCE_TV,
    TV_COMMAND_SOURCE_PC,
    TV_COMMAND_SOURCE_COMP,
    TV_COMMAND_SOURCE_EXT1,
    TV_COMMAND_TURN_OFF_TV,
    TV_COMMAND_MUTE,
    TV_COMMAND_VOLUME_UP,
    TV_COMMAND_VOLUME_DOWN,
    TV_COMMAND_CHANNEL_UP,
    TV_COMMAND_CHANNEL_DOWN,
    CURSOR_UP,
    CURSOR_RIGHT,
    CURSOR_DOWN,
    CURSOR_LEFT,
    SMART,
    EXIT,
    ENTER,
    SOURCE_LIST,
    TOOLS,
    RETURN,
    NUM_0,
    NUM_1,
    NUM_2,
    NUM_3,
    NUM_4,
    NUM_5,
    NUM_6,
    NUM_7,
    NUM_8,
    NUM_9,
    TV_COMMAND_CHANNEL;
}
