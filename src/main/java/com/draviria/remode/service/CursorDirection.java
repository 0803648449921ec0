package com.draviria.remode.service;

/**
 * Direction passed to sendDirection by the plug-in command receiver.
 */
public enum CursorDirection {
    UP, RIGHT, DOWN, LEFT
}
