/*
 * SAX handler that stores the text of a modelName element as the host name of the device given by
 * setDevice. The start and end callbacks bound the element; after the first text chunk is written
 * the device is cleared, so further text is ignored until setDevice is called again.
 */
package com.draviria.remode.device;

import com.draviria.remode.model.RemoteDevice;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ModelNameHandler extends DefaultHandler {
  
  private RemoteDevice device;
  private boolean readingModelName = false;
  
  public void setDevice(RemoteDevice device) {
    this.device = device;
  }
  
  @Override
  public void characters(char[] buffer, int start, int length) {
    if (readingModelName) {
      String modelName = new String(buffer, start, length);
      if (device != null) {
        device.setHostName(modelName);
        device = null;
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    if (qName.equals("modelName")) {
      readingModelName = false;
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (qName.equals("modelName")) {
      readingModelName = true;
    }
  }
  
}
