package com.draviria.remode.service;

/**
 * Direction passed to moveCursor by the plug-in command receiver.
 */
public enum CursorDirection {
    UP, RIGHT, DOWN, LEFT
}
