/*
 * IOException that records the numeric error code passed at construction.
 */
package com.draviria.remode.device;

import java.io.IOException;

public class RemoteErrorException extends IOException {
  
  private final int code;
  
  public RemoteErrorException(int code) {
    this.code = code;
  }
}
