/*
 * Lists the four colour keys: red, green, yellow and blue.
 */
package com.draviria.remode.service;

public enum ColorKey {
    RED, GREEN, YELLOW, BLUE
}
