package com.draviria.remode.exception;

/**
 * Exception for situations with the discovery of devices
 * 
 */
public class DeviceException extends Exception
{
  /**
   * DeviceException constructor
   */
  public DeviceException()
  {
    super();
  }
  
  /**
   * DeviceException constructor
   * @param message
   */
  public DeviceException(String message)
  {
    super(message);
  }
}
