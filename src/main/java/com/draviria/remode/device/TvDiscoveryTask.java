/*
 * Finds Samsung TVs by SSDP: doInBackground resolves the search address, sets up a SAX reader with
 * a ModelNameHandler and the listening time, then searchDevices sends two M-SEARCH requests to
 * port 1900 and gathers replies until that time runs out. Replies naming RemoteControlReceiver
 * become CSeriesRemote devices, or SamsungRemote for K and M series, after the LOCATION
 * description is fetched for the model name; PersonalMessageReceiver or SamsungMRDesc replies
 * become BSeriesRemote. searchDevices relies on fields set in doInBackground, so it must run after
 * them. Failures are swallowed and yield an empty or partial list.
 */
package com.draviria.remode.device;

import android.os.SystemClock;
import android.text.TextUtils;

import com.draviria.remode.model.BSeriesRemote;
import com.draviria.remode.model.CSeriesRemote;
import com.draviria.remode.model.RemoteDevice;
import com.draviria.remode.model.SamsungRemote;
import com.draviria.remode.util.BackgroundTask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TvDiscoveryTask extends BackgroundTask<Integer, Integer, List<RemoteDevice>> implements DeviceScanner {

  /**
   * Total listening window in milliseconds, taken from the first task argument or 10000 by
   * default.
   */
  private int timeoutMillis;
  private XMLReader xmlReader;
  private ModelNameHandler modelHandler;
  /**
   * Static, so it is shared by all instances; two tasks running with different search addresses
   * overwrite each other's target.
   */
  private static InetAddress multicastAddress;
  private final String searchAddress;

  /** @param searchAddress where the M-SEARCH goes: the SSDP group, or a single host */
  public TvDiscoveryTask(String searchAddress) {
    this.searchAddress = searchAddress;
  }

  /**
   * Scans the kernel ARP table, splitting on runs of spaces, where column 0 is the IP and column 3
   * the hardware address; returns null for an empty ip, no matching row or a read failure.
   */
  private String lookupMacAddress(String ip) {
    String macAddress = null;
    if (!TextUtils.isEmpty(ip)) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader("/proc/net/arp"));
        String line;
        while ((line = reader.readLine()) != null) {
          String[] tokens = line.split(" +");
          if (tokens.length >= 4) {
            if (ip.equals(tokens[0])) {
              macAddress = tokens[3];
              break;
            }
          }
        }
      } catch (Exception ignored) {
        /* do nothing */
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException ignored) {
          /* do nothing */
        }
      }
    }
    return macAddress;
  }
  
  private void sendSearch(String message, MulticastSocket s) throws IOException {
    if (!TextUtils.isEmpty(message)) {
      byte[] bytes = message.getBytes("UTF-8");
      // Sent to port 1900 even when the target is a single host rather than the multicast group.
      s.send(new DatagramPacket(bytes, bytes.length, multicastAddress, 1900));
    }
  }

  private List<RemoteDevice> searchDevices() {
    List<RemoteDevice> result = new ArrayList<RemoteDevice>();
    try (MulticastSocket s = new MulticastSocket()) {
      s.setReuseAddress(true);
      // A unicast host cannot be joined, so the group join is skipped and the search goes straight
      // to that host.
      if (multicastAddress.isMulticastAddress()) s.joinGroup(multicastAddress);
      sendSearch(String.format(SEARCH_MESSAGE_FORMAT,
          "urn:samsung.com:device:RemoteControlReceiver:1", 3), s);
      sendSearch(String.format(SEARCH_MESSAGE_FORMAT,
          "urn:schemas-upnp-org:device:MediaRenderer:1", 3), s);
      byte buf[] = new byte[8192];
      DatagramPacket dp = new DatagramPacket(buf, buf.length);
      final long start = SystemClock.uptimeMillis();
      // Each receive waits at most 1000 ms, so the deadline is rechecked at least every second;
      // with the 10000 ms default the last receive can start near 9999 ms and the scan end close
      // to 11 seconds.
      while (SystemClock.uptimeMillis() - start < timeoutMillis) {
        try {
          int timeout = 1000;
          s.setSoTimeout( timeout );
          s.receive( dp );
          String tmpReceived = new String( dp.getData(), 0, dp.getLength() );

          if ( tmpReceived.contains( "RemoteControlReceiver" ) ) {
            RemoteDevice disc = new CSeriesRemote();
            // Attach the device before any parse so the handler writes the model name into it.
            modelHandler.setDevice(disc);
            disc.setIpAddress( dp.getAddress() );
            disc.setMacAddress( lookupMacAddress( disc.getIpAddress().getHostAddress() ) );

            String[] args = TextUtils.split( tmpReceived, "\r\n" );

            // fetch the device description to read its model name
            for ( int i = 0; i < args.length; i++ ) {
              // Header names are matched case-sensitively, and only the first LOCATION line is
              // used because of the break below.
              if( args[i].contains( "LOCATION" ) )
              {
                String location = args[i].substring( args[i].indexOf( "http" ) );

                if ( !TextUtils.isEmpty( location ) ) {
                  try {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet( location );
                    HttpResponse response = client.execute( get );
                    // Any HTTP or parse failure is ignored and leaves the host name empty, which
                    // the fallback below handles.
                    xmlReader.parse(new InputSource( response.getEntity().getContent() ) );
                  } catch ( Exception e ) {
                  }
                }

                break;
              }
            }

            if (TextUtils.isEmpty( disc.getHostName()) ) {
              disc.setHostName("Samsung TV");
              disc.setKeyMappingType(RemoteDevice.DeviceType.UNKNOWN);
            } else {
              RemoteDevice.DeviceType keyMappingType = RemoteDevice.parseTvTypeFromString( disc.getHostName() );
              // K and M series are wrapped in SamsungRemote; any other parsed type keeps the
              // CSeriesRemote.
              if ((RemoteDevice.DeviceType.K_SERIES.equals(keyMappingType)) || RemoteDevice.DeviceType.M_SERIES.equals(keyMappingType)) {
                disc = new SamsungRemote(disc, keyMappingType);
              }
              disc.setKeyMappingType(keyMappingType);
            }

            // Both search targets can draw answers from the same TV, so duplicates are dropped
            // using RemoteDevice's equals.
            if( !result.contains( disc ) ) {
              result.add( disc );
            }
          } else if ( tmpReceived.contains( "PersonalMessageReceiver" ) || tmpReceived.contains( "SamsungMRDesc" ) ) {
            try {
              BSeriesRemote disc = new BSeriesRemote();
              disc.setHostName("Samsung TV");
              disc.setIpAddress( dp.getAddress() );

              if( !result.contains( disc ) ) {
                result.add( disc );
              }
            } catch ( Exception e ) {
            }
          }

          // receive shrinks the packet's length to the last datagram, so a fresh packet restores
          // the full 8192-byte capacity for the next reply.
          buf = new byte[8192];
          dp = new DatagramPacket(buf, buf.length);
        } catch (SocketTimeoutException t) {
        }
      }
    } catch (IOException e) {
    }
    return result;
  }

  @Override
  public List<RemoteDevice> doInBackground(Integer... args) {
    List<RemoteDevice> result = new ArrayList<RemoteDevice>();
    if (args.length > 0) {
      timeoutMillis = args[0];
    } else {
      timeoutMillis = 1000 * 10;
    }
    try {
      try {
        // An unresolvable address is rethrown unchecked and caught below, so the task returns an
        // empty list.
        multicastAddress = InetAddress.getByName(searchAddress);
      } catch (UnknownHostException e) {
        throw new RuntimeException(e);
      }

      SAXParserFactory factory = SAXParserFactory.newInstance();
      xmlReader = factory.newSAXParser().getXMLReader();
      // device descriptions come from the network: do not resolve external entities
      try {
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (SAXException ignored) {
        /* feature not supported by this parser */
      }
      modelHandler = new ModelNameHandler();
      xmlReader.setContentHandler(modelHandler);
      result = searchDevices();
    } catch (Exception e) {
      /* do nothing */
    }
    return result;
  }
}
