package com.draviria.remode.device;

/**
 * Finds devices on the local network by SSDP.
 */
public interface DeviceScanner {

  /** An SSDP M-SEARCH request; its arguments are the search target (ST) and the MX seconds. */
  String SEARCH_MESSAGE_FORMAT = "M-SEARCH * HTTP/1.1\r\n"
      + "HOST: 239.255.255.250:1900\r\n"
      + "MAN: \"ssdp:discover\"\r\n"
      + "ST: %s\r\n"
      + "MX: %d\r\n\r\n";
}
