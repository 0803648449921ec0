/*
 * Categories tagged on each RemoteKey; KEY_POWEROFF is the only key marked ALL.
 */
package com.draviria.remode.device;

public enum DeviceType {
  TV, CABLE_BOX, HIFI, MEDIA, ALL
}
