/*
 * Base for remote controls that send keys and text to a TV, holding the host name, MAC and IP
 * address, the TV type and the key-mapping type. Static helpers turn a model string into a series
 * type through a regex, a digit split and a letter lookup, and turn a type into a concrete
 * subclass. Connecting, disconnecting and sending are left to subclasses. Equality and hashing use
 * only the runtime class and the IP address.
 */
package com.draviria.remode.model;

import android.content.Context;
import android.text.TextUtils;

import com.draviria.remode.device.RemoteKey;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public abstract class RemoteDevice
{
  /**
   * Matches when the text contains a digit run, one word character and another digit run. Because
   * \w also matches digits, "123" passes as well as "UE46D6500".
   */
  private static final String SAMSUNG_TV_MODEL = ".*\\d+\\w\\d+.*"; 

  protected DeviceType tvType;
  protected DeviceType keyMappingType;
  private String hostName; 
  private String macAddress;
  private InetAddress inetAddress;

  /**
   * Gives the specific remote device for the specified TV type. If no class
   * with the specified TV type could be found, <code>null</code> will be
   * returned
   * 
   * @param deviceType the TV type of the remote device
   * @return the remote device object
   */
  public static RemoteDevice getDeviceForType(DeviceType deviceType)
  {
    RemoteDevice device = null;

    // A null deviceType makes this switch throw NullPointerException. UNKNOWN falls to the default
    // branch and yields null.
    switch (deviceType)
    {
      case INFRA_RED:
        device = getIRDevice();
        break;
      case B_SERIES:
        device = new BSeriesRemote();
        break;
      case C_SERIES:
      case D_SERIES:
      case E_SERIES:
      case F_SERIES:
        device = new CSeriesRemote();
        break;
      case K_SERIES:
      case M_SERIES:
        device = new SamsungRemote(deviceType);
        break;
      default:
        device = null;
        break;
    }

    return device;
  }

  public static RemoteDevice getIRDevice()
  {
    return new InfraRedRemote();
  }

  /**
   * Gives a list of available network based remotes
   * 
   * @return the list of available remotes
   */
  public static List<DeviceType> getNetworkDeviceTypes()
  {
    // A new list is built on each call. It leaves out UNKNOWN and INFRA_RED, and every entry maps
    // to a non-null remote in getDeviceForType.
    List<DeviceType> deviceTypes = new ArrayList<DeviceType>();
    deviceTypes.add(DeviceType.B_SERIES);
    deviceTypes.add(DeviceType.C_SERIES);
    deviceTypes.add(DeviceType.D_SERIES);
    deviceTypes.add(DeviceType.E_SERIES);
    deviceTypes.add(DeviceType.F_SERIES);
    deviceTypes.add(DeviceType.K_SERIES);
    deviceTypes.add(DeviceType.M_SERIES);

    return deviceTypes;
  }

  private static DeviceType getTypeForLetter(String typeLetter)
  {
    // Matching ignores case, so "ku" gives K_SERIES. E, K and M also accept two-letter aliases.
    // The "XXX" and "IR" letters are never checked, and a null or unmatched input stays UNKNOWN.
    DeviceType tvType = DeviceType.UNKNOWN;

    if (DeviceType.B_SERIES.getLetter().equalsIgnoreCase(typeLetter))
    {
      tvType = DeviceType.B_SERIES;
    }
    else if (DeviceType.C_SERIES.getLetter().equalsIgnoreCase(typeLetter))
    {
      tvType = DeviceType.C_SERIES;
    }
    else if (DeviceType.D_SERIES.getLetter().equalsIgnoreCase(typeLetter))
    {
      tvType = DeviceType.D_SERIES;
    }
    else if (DeviceType.E_SERIES.getLetter().equalsIgnoreCase(typeLetter) ||
             "ES".equalsIgnoreCase(typeLetter))
    {
      tvType = DeviceType.E_SERIES;
    }
    else if (DeviceType.F_SERIES.getLetter().equalsIgnoreCase(typeLetter))
    {
      tvType = DeviceType.F_SERIES;
    }
    else if (DeviceType.K_SERIES.getLetter().equalsIgnoreCase(typeLetter) ||
             "KS".equalsIgnoreCase(typeLetter) || "KU".equalsIgnoreCase(typeLetter))
    {
      tvType = DeviceType.K_SERIES;
    }
    else if (DeviceType.M_SERIES.getLetter().equalsIgnoreCase(typeLetter) ||
             "MU".equalsIgnoreCase(typeLetter))
    {
      tvType = DeviceType.M_SERIES;
    }

    return tvType;
  }

  /**
   * Splits on every run of digits and takes the last token of at most two characters. Example:
   * "AB40ES5500" splits to ["AB", "ES"] because trailing empty tokens are dropped, so "ES" gives
   * E_SERIES, and "UE46D6500XZG" splits to ["UE", "D", "XZG"], giving D_SERIES. If no token is
   * short enough, typesign stays null and the result is UNKNOWN.
   */
  public static DeviceType parseTvTypeFromString(String model)
  {
    DeviceType tvDeviceType = DeviceType.UNKNOWN;
    if (!TextUtils.isEmpty(model))
    {
      model = model.trim();
      String typesign = null;

      if (model.matches(SAMSUNG_TV_MODEL))
      {
        String[] tokens = model.split("\\d+");
        for (int i = tokens.length - 1; i >= 0; i--)
        {
          if (tokens[i].length() <= 2)
          {
            typesign = tokens[i].trim();
            break;
          }
        }
        // typesign can still be null here. getTypeForLetter handles that, because
        // equalsIgnoreCase(null) returns false.
        tvDeviceType = getTypeForLetter(typesign);
      }
    }

    return tvDeviceType;
  }

  public void copy(RemoteDevice otherDevice)
  {
    if (otherDevice != null)
    {
      // Goes through the getters, so a subclass override such as a fixed host name is what gets
      // copied. tvType and keyMappingType are not copied, and a null argument leaves this object
      // unchanged.
      hostName = otherDevice.getHostName();
      inetAddress = otherDevice.getIpAddress();
      macAddress = otherDevice.getMacAddress();
    }
  }

  public abstract void connect(Context context) throws IOException;
  
  public abstract void disconnect();

  @Override
  public boolean equals(Object obj)
  {
    // Starts as true, and only the mismatch branches set it to false. Two objects of the same
    // class that both have a null address therefore count as equal.
    boolean equals = true;

    if (this == obj)
    {
      equals = true;
    }
    else if (obj == null)
    {
      equals = false;
    }
    else if (getClass() != obj.getClass())
    {
      equals = false;
    }
    else
    {
      RemoteDevice other = (RemoteDevice) obj;
      if (inetAddress == null)
      {
        if (other.inetAddress != null)
        {
          equals = false;
        }
      }
      else if (!inetAddress.equals(other.inetAddress))
      {
        equals = false;
      }
    }

    return equals;
  }
  
  public String getHostName()
  {
    return hostName;
  }
  
  public InetAddress getIpAddress()
  {
    return inetAddress;
  }

  public DeviceType getKeyMappingType()
  {
    return keyMappingType;
  }
  
  public String getMacAddress()
  {
    return macAddress;
  }
  
  /**
   * @return the tvType
   */
  public DeviceType getTVDeviceType()
  {
    return tvType;
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Hashes only inetAddress, matching equals, so devices that are equal always share a hash
    // code.
    result = prime * result + ((inetAddress == null) ? 0 : inetAddress.hashCode());
    return result;
  }
  
  public boolean isInfraRedDevice()
  {
    // The constant is compared against the type rather than the reverse, so a null tvType gives
    // false instead of throwing.
    return DeviceType.INFRA_RED.equals(getTVDeviceType());
  }

  public abstract void sendKey(RemoteKey key) throws IOException;

  public abstract void sendText(String text) throws IOException;
  
  public void setHostName(String hostName)
  {
    this.hostName = hostName;
  }
  
  public void setIpAddress(InetAddress inetAddress)
  {
    this.inetAddress = inetAddress;
  }
  
  public void setKeyMappingType(DeviceType keyMappingType)
  {
    this.keyMappingType = keyMappingType;
  }
  
  public void setMacAddress(String macAddress)
  {
    this.macAddress = macAddress;
  }

  /**
   * This enumeration contains all types of remote devices.
   */
  public enum DeviceType
  {
    /**
     * The letter is the series code that getTypeForLetter compares against model strings. The
     * description is null for UNKNOWN and INFRA_RED.
     */
    B_SERIES("B", "B Series"),
    C_SERIES("C", "C Series"),
    D_SERIES("D", "D Series"),
    E_SERIES("E", "E Series"),
    F_SERIES("F", "F Series"),
    K_SERIES("K", "K Series"),
    UNKNOWN("XXX", null),
    INFRA_RED("IR", null),
    M_SERIES("M", "M Series");

    private String letter;
    private String description;

    private DeviceType(String letter, String description)
    {
      this.letter = letter;
      this.description = description;
    }

    public String getDescription()
    {
      return description;
    }

    public String getLetter()
    {
      return letter;
    }
  }
}
