package com.draviria.remode.model;

import android.content.Context;

import com.draviria.remode.device.RemoteKey;

/**
 * Placeholder device with no transport. Every operation is a no-op.
 */
public class SamsungTvDevice extends RemoteDevice
{
  public static final String TV_DEFAULT_NAME = "Samsung TV";
  
  /*
   * (non-Javadoc)
   * @see com.draviria.remode.model.RemoteDevice#connect(android.content.Context)
   */
  @Override
  public void connect(Context context)
  {
    // not needed
  }
  
  /*
   * (non-Javadoc)
   * @see com.draviria.remode.model.RemoteDevice#disconnect()
   */
  @Override
  public void disconnect()
  {
    // not needed
  }
  
  /*
   * (non-Javadoc)
   * @see com.draviria.remode.model.RemoteDevice#getHostName()
   */
  @Override
  public String getHostName()
  {
    return TV_DEFAULT_NAME;
  }

  /*
   * (non-Javadoc)
   * @see com.draviria.remode.model.RemoteDevice#sendKey(com.draviria.remode.device.RemoteKey)
   */
  @Override
  public void sendKey(RemoteKey key)
  {
    // not needed
  }

  /*
   * (non-Javadoc)
   * @see com.draviria.remode.model.RemoteDevice#sendText(java.lang.String)
   */
  @Override
  public void sendText(String text)
  {
    // not needed
  }
}
