/*
 * Link to a TV that sends keys or text, reads raw values and closes; the arrays are reply
 * patterns.
 */
package com.draviria.remode.device;

import java.io.IOException;

public interface RemoteConnection {
  public static final char[] emptyResponse = {};
  public static final char[] errorResponse = { 'e', '\0' };
  
  int read();
  
  void sendKey(RemoteKey key) throws IOException;
  
  void sendText(String text) throws IOException;
  
  void disconnect();
}
