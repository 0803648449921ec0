// Stand-in for a Zmote Wi-Fi IR blaster (a device), run on this machine. It answers the discovery
// probe "SENDAMXB" on UDP port 9130 of its own address with an AMXB beacon sent to port 9131 of the
// prober, serves GET /uuid ("uuid,<uuid>") and POST /v2/<uuid> with a sendir line (answered
// "completeir,1:1,0") over HTTP, and logs every sendir line it gets: printed, and kept for
// getReceived(). Point the app's discovery at it with the default-preferences key
// zmote_discovery_address = that address (127.0.0.1 unless given).
//
// By hand: java com.draviria.standin.zmote.ZmoteStandIn [address [http-port [uuid]]].
package com.draviria.standin.zmote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

public class ZmoteStandIn {
    public static final int PROBE_PORT = 9130;
    public static final int BEACON_PORT = 9131;
    public static final String DEFAULT_UUID = "CI00a1b2c3";

    private final String host;
    private final int httpPort;
    private final String uuid;
    private final List<String> received = new ArrayList<String>();
    private HttpServer server;
    private MulticastSocket probes;

    public ZmoteStandIn(String host, int httpPort, String uuid) {
        this.host = host;
        this.httpPort = httpPort;
        this.uuid = uuid;
    }

    /** On 127.0.0.1, a free HTTP port and the default uuid. */
    public ZmoteStandIn() {
        this("127.0.0.1", 0, DEFAULT_UUID);
    }

    public static void main(String[] args) throws IOException {
        ZmoteStandIn blaster = new ZmoteStandIn(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? args[2] : DEFAULT_UUID);
        blaster.start();
        System.out.println("Zmote stand-in " + blaster.uuid + " at http://" + blaster.getAddress()
                + ", probes on UDP " + PROBE_PORT);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), httpPort), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        probes = new MulticastSocket(null);
        probes.setReuseAddress(true);
        probes.bind(new InetSocketAddress(InetAddress.getByName(host), PROBE_PORT));
        try {
            probes.joinGroup(InetAddress.getByName("239.255.250.250"));
        } catch (IOException e) {
            // no multicast route here: unicast probes still arrive
        }
        final MulticastSocket socket = probes;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                answerProbes(socket);
            }
        }, "zmote-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (probes != null) {
            probes.close();
            probes = null;
        }
    }

    /** host:port of the HTTP side, as the beacon's Config-URL names it. */
    public synchronized String getAddress() {
        return host + ":" + server.getAddress().getPort();
    }

    public String getUuid() {
        return uuid;
    }

    /** Every sendir line received so far, in order. */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    private void answerProbes(MulticastSocket socket) {
        byte[] buffer = new byte[256];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
                if (text.startsWith("SENDAMXB")) {
                    byte[] beacon = ("AMXB<-UUID=" + uuid + "><-Type=ZMT2><-Make=Zmote><-Model=ZV2>"
                            + "<-Revision=2.0.0><-Config-URL=http://" + getAddress() + ">").getBytes("US-ASCII");
                    socket.send(new DatagramPacket(beacon, beacon.length, packet.getAddress(), BEACON_PORT));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        int code = 200;
        String reply;
        if ("GET".equals(exchange.getRequestMethod()) && "/uuid".equals(path)) {
            reply = "uuid," + uuid;
        } else if ("POST".equals(exchange.getRequestMethod()) && ("/v2/" + uuid).equals(path)
                && body.startsWith("sendir,")) {
            synchronized (received) {
                received.add(body.trim());
            }
            System.out.println("Zmote stand-in " + uuid + " got: " + body.trim());
            String[] fields = body.split(",");
            reply = "completeir," + fields[1] + "," + fields[2];
        } else {
            code = 404;
            reply = "unknown request " + exchange.getRequestMethod() + " " + path;
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
