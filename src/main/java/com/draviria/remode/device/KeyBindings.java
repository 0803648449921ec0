/*
 * Builds the key groups a remote screen lays out: channel keys with the digits, colour and arrow
 * navigation keys, volume, media transport, and other TV keys. Each call returns a new list of new
 * KeyBinding objects, so callers can change or reorder them without affecting later calls. Every
 * binding here starts with a count of 0. Not every RemoteKey is placed in a group; KEY_POWEROFF,
 * KEY_RETURN and KEY_HDMI, for example, appear in none.
 */
package com.draviria.remode.device;

import java.util.ArrayList;
import java.util.List;

public class KeyBindings {
  
  /**
   * Mutable pair of a key and a count with public fields; it does not override equals, so list
   * lookups compare by identity.
   */
  public static class KeyBinding {
    public RemoteKey key;
    public int count;
    
    /**
     * Factory used by every list builder below; each call yields a distinct object even for the
     * same key.
     */
    public static KeyBinding create(RemoteKey key, int count) {
      KeyBinding binding = new KeyBinding();
      binding.key = key;
      binding.count = count;
      return binding;
    }
  }
  
  public static List<KeyBinding> channelKeys() {
    List<KeyBinding> result = new ArrayList<KeyBinding>();
    // Digits go first, so indices 0 to 9 hold KEY_0 to KEY_9 in order and the other channel keys
    // start at index 10.
    result.addAll(digitKeys());
    result.add(KeyBinding.create(RemoteKey.KEY_CHDOWN, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_CHUP, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_CH_LIST, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_PRECH, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_PANNEL_CHDOWN, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_PLUS100, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_INFO, 0));
    return result;
  }
  
  public static List<KeyBinding> navigationKeys() {
    List<KeyBinding> result = new ArrayList<KeyBinding>();
    // Colour keys come first in the order red, green, yellow, cyan, then the arrows clockwise from
    // up, then enter last.
    result.add(KeyBinding.create(RemoteKey.KEY_RED, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_GREEN, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_YELLOW, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_CYAN, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_UP, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_RIGHT, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_DOWN, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_LEFT, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_ENTER, 0));
    return result;
  }
  
  public static List<KeyBinding> volumeKeys() {
    List<KeyBinding> result = new ArrayList<KeyBinding>();
    result.add(KeyBinding.create(RemoteKey.KEY_VOLUP, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_VOLDOWN, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_MUTE, 0));
    return result;
  }
  
  public static List<KeyBinding> mediaKeys() {
    List<KeyBinding> result = new ArrayList<KeyBinding>();
    result.add(KeyBinding.create(RemoteKey.KEY_REWIND, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_PAUSE, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_FF, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_REC, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_PLAY, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_STOP, 0));
    return result;
  }
  
  public static List<KeyBinding> tvKeys() {
    List<KeyBinding> result = new ArrayList<KeyBinding>();
    result.add(KeyBinding.create(RemoteKey.KEY_SOURCE, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_AD, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_TTX_MIX, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_MENU, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_GUIDE, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_RSS, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_TOOLS, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_EXIT, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_W_LINK, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_PICTURE_SIZE, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_SUB_TITLE, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_TURBO, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_TOPMENU, 0));
    return result;
  }
  
  /**
   * Only channelKeys uses this; being private, the digits are reached only through that list.
   */
  private static final List<KeyBinding> digitKeys() {
    List<KeyBinding> result = new ArrayList<KeyBinding>();
    result.add(KeyBinding.create(RemoteKey.KEY_0, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_1, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_2, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_3, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_4, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_5, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_6, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_7, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_8, 0));
    result.add(KeyBinding.create(RemoteKey.KEY_9, 0));
    return result;
  }
}
