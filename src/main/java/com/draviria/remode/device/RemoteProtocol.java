package com.draviria.remode.device;

import android.util.Base64;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class RemoteProtocol {
  
  public static Writer writeString(Writer writer, String value)
      throws IOException {
    // the length in two bytes, low byte first
    writer.append((char) (value.length() & 0xff));
    writer.append((char) (value.length() >> 8));
    writer.append(value);
    return writer;
  }
  
  public static String encodeKey(RemoteKey key, int base64params)
      throws IOException {
    StringWriter writer = new StringWriter();
    writer.append('\0');
    writer.append('\0');
    writer.append('\0');
    String result = Base64.encodeToString(key.name().getBytes(), base64params);
    writeString(writer, result);
    return writer.toString();
  }
  
  public static String encodeText(String text) throws IOException {
    StringWriter writer = new StringWriter();
    writer.append('\u0001');
    writer.append('\0');
    String result = Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    writeString(writer, result);
    return writer.toString();
  }
  
  public static String encodeDevice(String ip, String name, String id)
      throws IOException {
    StringWriter writer = new StringWriter();
    writer.append('d');
    writer.append('\0');
    String encodedIp = Base64.encodeToString(ip.getBytes(), Base64.DEFAULT);
    writeString(writer, encodedIp);
    String encodedName = Base64.encodeToString(name.getBytes(), Base64.DEFAULT);
    writeString(writer, encodedName);
    String encodedId = Base64.encodeToString(id.getBytes(), Base64.DEFAULT);
    writeString(writer, encodedId);
    return writer.toString();
  }
}
