/*
 * Every remote key the app can send, each with a numeric code, a device category, a button-label
 * string resource and an icon resource, where 0 means no resource. Most keys carry either a label
 * or an icon; some TV keys carry neither. Code values are not unique: two pairs of constants share
 * a code. encodeKey in RemoteProtocol sends key.name(), so renaming a constant changes what goes
 * over the wire.
 */
package com.draviria.remode.device;

import com.draviria.R;

public enum RemoteKey {
  /**
   * The only key in the ALL category; it has an icon but no label.
   */
  KEY_POWEROFF(2, DeviceType.ALL, 0,
      R.drawable.shutdown_offline), 
      
  /**
   * Digit codes are not contiguous: KEY_1 to KEY_9 use 4, 5, 6, 8, 9, 10, 12, 13, 14, while 7, 11
   * and 15 belong to the volume and mute keys and KEY_0 uses 17, so a code can't be computed from
   * the digit.
   */
  KEY_0(17, DeviceType.CABLE_BOX,
      R.string.num_btn_0, 0), 
  KEY_1(4, DeviceType.CABLE_BOX, R.string.num_btn_1, 0), 
  KEY_2(5, DeviceType.CABLE_BOX, R.string.num_btn_2, 0), 
  KEY_3(6, DeviceType.CABLE_BOX, R.string.num_btn_3, 0), 
  KEY_4(8, DeviceType.CABLE_BOX, R.string.num_btn_4, 0), 
  KEY_5(9, DeviceType.CABLE_BOX, R.string.num_btn_5, 0), 
  KEY_6(10, DeviceType.CABLE_BOX, R.string.num_btn_6, 0), 
  KEY_7(12, DeviceType.CABLE_BOX, R.string.num_btn_7, 0), 
  KEY_8(13, DeviceType.CABLE_BOX, R.string.num_btn_8, 0), 
  KEY_9(14, DeviceType.CABLE_BOX, R.string.num_btn_9, 0), 
  KEY_AD(0, DeviceType.CABLE_BOX, R.string.media_btn_ad, 0), 
  
  KEY_CHDOWN(16, DeviceType.CABLE_BOX, 0, R.drawable.channel_down), 
  KEY_CHUP(18, DeviceType.CABLE_BOX, 0, R.drawable.channel_up), 
  KEY_CH_LIST(107, DeviceType.CABLE_BOX,
      R.string.num_btn_ch_list, 0), 
  KEY_PRECH(19, DeviceType.CABLE_BOX, R.string.num_btn_pre_ch,
      0), 
  KEY_PANNEL_CHDOWN(106, DeviceType.CABLE_BOX,
      R.string.media_btn_3d, 0), 
  KEY_PLUS100(1006, DeviceType.CABLE_BOX, R.string.btn_dash,
      0), 
  KEY_INFO(31, DeviceType.CABLE_BOX, 0,
      R.drawable.ic_dialog_info),  
  
  /**
   * This key and KEY_TV, KEY_HDMI, KEY_PCMODE and KEY_COMPONENT1 below have both resources set to
   * 0, so a UI built from them has nothing to show.
   */
  KEY_AV1(236, DeviceType.TV, 0, 0), 
  KEY_TV(27, DeviceType.TV, 0, 0), 
  KEY_SOURCE(1, DeviceType.TV, 0, R.drawable.source),
  KEY_HDMI(233, DeviceType.TV, 0, 0), 
  KEY_PCMODE(1005, DeviceType.TV, 0, 0),
  KEY_COMPONENT1(1004, DeviceType.TV, 0, 0),
  KEY_CYAN(22, DeviceType.TV,
      R.string.color_button_blue, 0), 
  KEY_RED(108, DeviceType.TV,
      R.string.color_button_red, 0), 
  KEY_GREEN(20, DeviceType.TV,
      R.string.color_button_green, 0), 
  KEY_YELLOW(21, DeviceType.TV,
      R.string.color_button_yellow, 0), 
  KEY_UP(96, DeviceType.TV, 0, R.drawable.up), 
  KEY_RIGHT(98, DeviceType.TV, 0, R.drawable.right), 
  KEY_DOWN(97, DeviceType.TV, 0, R.drawable.down), 
  KEY_LEFT(101, DeviceType.TV, 0, R.drawable.left), 
  KEY_ENTER(104, DeviceType.TV, R.string.btn_enter, 0), 
  KEY_VOLUP(7, DeviceType.HIFI, 0,
      R.drawable.ic_volume_up), 
  KEY_MUTE(15, DeviceType.HIFI, 0,
      R.drawable.ic_volume_off), 
  KEY_VOLDOWN(11, DeviceType.HIFI, 0,
      R.drawable.ic_volume_down), 
  KEY_TTX_MIX(44, DeviceType.TV, R.string.num_btn_txt, 0), 
  KEY_MENU(26, DeviceType.TV, R.string.num_btn_menu, 0), 
  KEY_GUIDE(79, DeviceType.TV, R.string.num_btn_guide, 0), 
  KEY_RSS(147, DeviceType.TV,
      R.string.smart_tv_button_smart, 0), 
  KEY_TOOLS(75, DeviceType.TV,
      R.string.smart_tv_button_tools, 0), 
  KEY_RETURN(88, DeviceType.TV,
      R.string.smart_tv_button_return, 0), 
  KEY_EXIT(45, DeviceType.TV,
      R.string.smart_tv_button_exit, 0), 
  KEY_W_LINK(140, DeviceType.TV,
      R.string.smart_tv_button_exit, 0), 
  KEY_PICTURE_SIZE(62, DeviceType.TV,
      R.string.media_btn_p_size, 0), 
  KEY_SUB_TITLE(37, DeviceType.TV,
      R.string.media_btn_sub, 0), 
  KEY_TURBO(1000, DeviceType.TV,
      R.string.media_btn_social, 0), 
  KEY_TOPMENU(1002, DeviceType.TV,
      R.string.media_btn_emanual, 0), 
  KEY_REWIND(232, DeviceType.MEDIA, 0,
      R.drawable.ic_media_rew), 
  /**
   * Same code and icon as KEY_REWIND, differing only in name; KEY_FF_ likewise repeats KEY_FF, so
   * searching values() by code finds two matches.
   */
  KEY_REWIND_(232, DeviceType.MEDIA, 0,
      R.drawable.ic_media_rew), 
  KEY_PAUSE(209, DeviceType.MEDIA,
      0, R.drawable.ic_media_pause), 
  KEY_FF(216, DeviceType.MEDIA, 0,
      R.drawable.ic_media_ff), 
  KEY_FF_(216, DeviceType.MEDIA, 0,
      R.drawable.ic_media_ff), 
  KEY_REC(175, DeviceType.MEDIA, 0, R.drawable.ic_media_rec), 
  KEY_PLAY(208, DeviceType.MEDIA, 0,
      R.drawable.ic_media_play), 
  KEY_STOP(174, DeviceType.MEDIA, 0,
      R.drawable.ic_media_stop);
  
  private final int keyCode;
  private final DeviceType deviceType;
  /**
   * Not final and not set by the constructor, so it is null until setMappingType runs; since each
   * constant is a single process-wide object, a change is seen by every user of that key.
   */
  private DeviceType mappingType;
  private final int iconRes;
  private final int buttonRes;
  
  /**
   * Parameters take the label before the icon, the reverse of the field declarations; swapping
   * them in a new constant puts an icon id where a string id is expected.
   */
  private RemoteKey(int keyCode, DeviceType deviceType, int buttonRes,
      int iconRes) {
    this.keyCode = keyCode;
    this.deviceType = deviceType;
    this.buttonRes = buttonRes;
    this.iconRes = iconRes;
  }
  
  public int getKeyCode() {
    return keyCode;
  }
  
  public void setMappingType(DeviceType type) {
    this.mappingType = type;
  }
  
  public int getButtonRes() {
    return buttonRes;
  }
  
  public int getIconRes() {
    return iconRes;
  }
  
  public DeviceType getDeviceType() {
    return deviceType;
  }
  
  public DeviceType getMappingType() {
    return mappingType;
  }
}
