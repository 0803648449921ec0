package com.draviria.remode.device;

import android.util.Base64;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

public class SocketConnection implements RemoteConnection {
  
  private Socket socket;
  private InputStream input;
  private BufferedWriter writer;
  private final int port;
  private final String host;
  private final String localId;
  private String localName;
  private final int timeoutMillis;
  
  private SocketConnection(String localId, String localName, String host,
      int port, int timeoutMillis) {
    super();
    this.localId = localId;
    this.localName = localName;
    if (this.localName == null) {
      this.localName = "";
    }
    this.host = host;
    this.port = port;
    this.timeoutMillis = timeoutMillis;
  }
  
  public static SocketConnection open(String localId, String localName,
      String host, int port, int timeoutMillis) throws IOException {
    SocketConnection result = new SocketConnection(localId, localName, host,
        port, timeoutMillis);
    try {
      result.connect();
    } catch (IOException e) {
      result.disconnect();
      throw e;
    }
    return result;
  }
  
  private void checkResponse(Reader reader) throws IOException {
    reader.read();
    char[] response = readPacket(reader);
    if (Arrays.equals(response, RemoteConnection.emptyResponse)) {
      throw new RemoteErrorException(1);
    }
    if (Arrays.equals(response, RemoteConnection.errorResponse)) {
      throw new RemoteErrorException(2);
    }
  }
  
  private void sendHandshake(InetAddress localAddr) throws IOException {
    writer = new BufferedWriter(new OutputStreamWriter(
        socket.getOutputStream(), "ISO-8859-1"));
    writer.append('\u0000');
    RemoteProtocol.writeString(writer, "iphone.iapp.samsung");
    String deviceStr = RemoteProtocol.encodeDevice(localAddr.getHostAddress(), localName,
        localId);
    RemoteProtocol.writeString(writer, deviceStr);
    writer.flush();
  }
  
  private void writeKey(RemoteKey key) throws IOException {
    writer.append('\u0000');
    RemoteProtocol.writeString(writer, "iphone.UE46D6500.iapp.samsung");
    String keyStr = RemoteProtocol.encodeKey(key, Base64.NO_WRAP);
    RemoteProtocol.writeString(writer, keyStr);
    writer.flush();
  }
  
  private void writeText(String text) throws IOException {
    writer.append('\u0001');
    RemoteProtocol.writeString(writer, "iphone.UE46D6500.iapp.samsung");
    String textStr = RemoteProtocol.encodeText(text);
    RemoteProtocol.writeString(writer, textStr);
    writer.flush();
  }
  
  private char[] readPacket(Reader reader) throws IOException {
    if (reader.markSupported()) {
      reader.mark(1024);
    }
    int length = reader.read();
    char type = (char) reader.read();
    if (type != '\0') {
      if (reader.markSupported()) {
        reader.reset();
      }
      throw new IOException();
    }
    char[] data = new char[length];
    reader.read(data);
    return data;
  }
  
  private void connect() throws IOException {
    disconnect();
    socket = new Socket();
    if (socket.isConnected()) {
      disconnect();
      socket = new Socket();
    }
    if (!socket.isConnected()) {
      socket.connect(new InetSocketAddress(host, port), timeoutMillis);
    }
    sendHandshake(socket.getLocalAddress());
    input = socket.getInputStream();
    checkResponse(new InputStreamReader(input));
    int count;
    while ((count = input.available()) > 0) {
      input.skip(count);
    }
  }
  
  @Override
  public void disconnect() {
    try {
      if (socket != null) {
        socket.shutdownInput();
        socket.shutdownOutput();
        socket.close();
      }
    } catch (Exception ignore) {
      /* do nothing */
    }
  }
  
  @Override
  public void sendKey(RemoteKey key) throws IOException {
    try {
      writeKey(key);
    } catch (SocketException e) {
      connect();
      writeKey(key);
    }
  }
  
  @Override
  public void sendText(String text) throws IOException {
    try {
      writeText(text);
    } catch (SocketException e) {
      connect();
      writeText(text);
    }
  }
  
  @Override
  public int read() {
    int i = -1;
    try {
      if (socket != null && socket.getInputStream() != null) {
        i = socket.getInputStream().read();
      }
    } catch (IOException e) {
    }
    return i;
  }
}
