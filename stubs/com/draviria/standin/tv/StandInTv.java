// Stand-in for a Samsung smart TV on the local network (a device), run on this machine. It answers
// an SSDP M-SEARCH with a LOCATION of its device-description page (whose <modelName> names the
// series) and speaks the remote protocol of its series: the legacy TCP remote (C/D/E/F series, port
// 55000), the B-series key codes (one decimal code per line, port 55001) or the WebSocket channel
// /api/v2/channels/samsung.remote.control on port 8001 (K/M series). Every key name and text it
// decodes is printed and kept for keys() and texts().
//
// Stand-ins in one process with the same ssdpHost share one SSDP listener (UDP 1900 bound to that
// address, also joined to the group 239.255.255.250 where the host allows), each answering from its
// own address, so give each TV its own loopback address (127.0.0.1, 127.0.0.2, ...) and point the
// app's discovery at the listener with the default-preferences key settings_key_discovery_address =
// 127.0.0.1. The listener binds that address, not the wildcard, so processes serving different
// addresses can run at once.
//
// By hand: java com.draviria.standin.tv.StandInTv [--series D] [--host 127.0.0.1] [--model
// UE46D6500] [--http-port 7676] [--ssdp-host 127.0.0.1] ...; each further --series starts another
// TV; every TV answers searches sent to the first one's address (or --ssdp-host; 0.0.0.0 listens on
// all addresses and the group).
package com.draviria.standin.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONValue;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StandInTv {
    public static final int SSDP_PORT = 1900;
    public static final String SSDP_GROUP = "239.255.255.250";
    /** connection_dst_port_c_sersies */
    public static final int LEGACY_PORT = 55000;
    /** connection_dst_port_b_sersies */
    public static final int B_SERIES_PORT = 55001;
    public static final int WEBSOCKET_PORT = 8001;

    private static final String RCR = "urn:samsung.com:device:RemoteControlReceiver:1";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String CHANNEL_PATH = "/api/v2/channels/samsung.remote.control";
    private static final Map<Integer, String> B_CODES = new HashMap<Integer, String>();
    private static final Map<String, SsdpListener> SSDP = new HashMap<String, SsdpListener>();

    static {
        String[] codes = ("2 KEY_POWEROFF 17 KEY_0 4 KEY_1 5 KEY_2 6 KEY_3 8 KEY_4 9 KEY_5 10 KEY_6 12 KEY_7"
                + " 13 KEY_8 14 KEY_9 0 KEY_AD 16 KEY_CHDOWN 18 KEY_CHUP 107 KEY_CH_LIST 19 KEY_PRECH"
                + " 106 KEY_PANNEL_CHDOWN 1006 KEY_PLUS100 31 KEY_INFO 236 KEY_AV1 27 KEY_TV 1 KEY_SOURCE"
                + " 233 KEY_HDMI 1005 KEY_PCMODE 1004 KEY_COMPONENT1 22 KEY_CYAN 108 KEY_RED 20 KEY_GREEN"
                + " 21 KEY_YELLOW 96 KEY_UP 98 KEY_RIGHT 97 KEY_DOWN 101 KEY_LEFT 104 KEY_ENTER 7 KEY_VOLUP"
                + " 15 KEY_MUTE 11 KEY_VOLDOWN 44 KEY_TTX_MIX 26 KEY_MENU 79 KEY_GUIDE 147 KEY_RSS 75 KEY_TOOLS"
                + " 88 KEY_RETURN 45 KEY_EXIT 140 KEY_W_LINK 62 KEY_PICTURE_SIZE 37 KEY_SUB_TITLE 1000 KEY_TURBO"
                + " 1002 KEY_TOPMENU 232 KEY_REWIND 209 KEY_PAUSE 216 KEY_FF 175 KEY_REC 208 KEY_PLAY"
                + " 174 KEY_STOP").split(" ");
        for (int i = 0; i < codes.length; i += 2) {
            B_CODES.put(Integer.valueOf(codes[i]), codes[i + 1]);
        }
    }

    public int ssdpPort = SSDP_PORT;
    public int legacyPort = LEGACY_PORT;
    public int bSeriesPort = B_SERIES_PORT;
    public int webSocketPort = WEBSOCKET_PORT;
    /** Port of the description page; 0 takes a free one. */
    public int httpPort = 0;

    /** Address the TV listens and answers on; set before start. */
    public String host;
    /** The description page's model name; set before start. */
    public String model;
    /** Address the SSDP listener binds (the app's discovery address); null: {@link #host}. */
    public String ssdpHost;

    private final char series;
    private final String uuid = UUID.randomUUID().toString();
    private final List<String> keys = new ArrayList<String>();
    private final List<String> texts = new ArrayList<String>();
    private final List<Closeable> open = new ArrayList<Closeable>();
    private int connections;
    private int descriptionRequests;
    private HttpServer http;

    /** A TV of the given series (B, C, D, E, F, K or M) with a model name of that series. */
    public StandInTv(char series, String host) {
        this(series, defaultModel(series), host);
    }

    public StandInTv(char series, String model, String host) {
        this.series = Character.toUpperCase(series);
        this.model = model;
        this.host = host;
    }

    static String defaultModel(char series) {
        switch (Character.toUpperCase(series)) {
            case 'B': return "LE40B650";
            case 'C': return "UE40C6000";
            case 'E': return "UE40ES6100";
            case 'F': return "UE40F6400";
            case 'K': return "UE55KS7000";
            case 'M': return "UE55MU6100";
            default: return "UE46D6500";
        }
    }

    public static void main(String[] args) throws Exception {
        List<StandInTv> tvs = new ArrayList<StandInTv>();
        StandInTv tv = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            if (args[i].equals("--series")) {
                tv = new StandInTv(value.charAt(0), tv != null ? tv.host : "127.0.0.1");
                tvs.add(tv);
                continue;
            }
            if (tv == null) {
                tv = new StandInTv('D', "127.0.0.1");
                tvs.add(tv);
            }
            if (args[i].equals("--host")) {
                tv.host = value;
            } else if (args[i].equals("--model")) {
                tv.model = value;
            } else if (args[i].equals("--http-port")) {
                tv.httpPort = Integer.parseInt(value);
            } else if (args[i].equals("--ssdp-host")) {
                tv.ssdpHost = value;
            } else if (args[i].equals("--ssdp-port")) {
                tv.ssdpPort = Integer.parseInt(value);
            } else if (args[i].equals("--legacy-port")) {
                tv.legacyPort = Integer.parseInt(value);
            } else if (args[i].equals("--b-port")) {
                tv.bSeriesPort = Integer.parseInt(value);
            } else if (args[i].equals("--ws-port")) {
                tv.webSocketPort = Integer.parseInt(value);
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (tvs.isEmpty()) {
            tvs.add(new StandInTv('D', "127.0.0.1"));
        }
        for (StandInTv each : tvs) {
            if (each.ssdpHost == null) {
                each.ssdpHost = tvs.get(0).ssdpHost != null ? tvs.get(0).ssdpHost : tvs.get(0).host;
            }
            each.start();
        }
        Thread.currentThread().join();
    }

    public synchronized StandInTv start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), httpPort), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (StandInTv.this) {
                    descriptionRequests++;
                }
                byte[] body = description().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        http.start();
        if (series == 'B') {
            listen(bSeriesPort, "B-series");
        } else if (series == 'K' || series == 'M') {
            listenWebSocket();
        } else {
            listen(legacyPort, "legacy");
        }
        synchronized (SSDP) {
            SsdpListener ssdp = SSDP.get(ssdpAddress());
            if (ssdp == null) {
                ssdp = new SsdpListener(new InetSocketAddress(
                        InetAddress.getByName(ssdpHost != null ? ssdpHost : host), ssdpPort));
                SSDP.put(ssdpAddress(), ssdp);
            }
            ssdp.tvs.add(this);
        }
        log("on " + host + ", " + model + ", description " + location() + ", SSDP " + ssdpAddress());
        return this;
    }

    /** Closes outside the lock: the WebSocket server waits for its connections' onClose. */
    public void stop() {
        synchronized (SSDP) {
            SsdpListener ssdp = SSDP.get(ssdpAddress());
            if (ssdp != null && ssdp.tvs.remove(this) && ssdp.tvs.isEmpty()) {
                ssdp.socket.close();
                SSDP.remove(ssdpAddress());
            }
        }
        List<Closeable> closing;
        synchronized (this) {
            if (http != null) {
                http.stop(0);
                http = null;
            }
            closing = new ArrayList<Closeable>(open);
        }
        for (Closeable closeable : closing) {
            close(closeable);
        }
    }

    /** Key names received so far, in order (B-series codes as their key name, or as the number). */
    public synchronized List<String> keys() {
        return new ArrayList<String>(keys);
    }

    /** Texts received so far, decoded. */
    public synchronized List<String> texts() {
        return new ArrayList<String>(texts);
    }

    public synchronized void clear() {
        keys.clear();
        texts.clear();
    }

    /** Waits until at least count keys have arrived; false on timeout. */
    public synchronized boolean awaitKeys(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (keys.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return keys.size() >= count;
    }

    /** Waits until at least count texts have arrived; false on timeout. */
    public synchronized boolean awaitTexts(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (texts.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return texts.size() >= count;
    }

    /** Times the description page was fetched. */
    public synchronized int descriptionRequests() {
        return descriptionRequests;
    }

    /** Remote connections currently open to this TV. */
    public synchronized int openConnections() {
        return connections;
    }

    private synchronized void received(List<String> list, String kind, String value) {
        list.add(value);
        log(kind + " " + value);
        notifyAll();
    }

    private void log(String line) {
        System.out.println("[TV " + series + " " + host + "] " + line);
    }

    private String ssdpAddress() {
        return (ssdpHost != null ? ssdpHost : host) + ":" + ssdpPort;
    }

    private String location() {
        int port = http.getAddress().getPort();
        return "http://" + host + ":" + port + (series == 'B' ? "/dmr/SamsungMRDesc.xml" : "/smp_15_");
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:sec=\"http://www.sec.co.kr/dlna\">\n"
                + " <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + " <device>\n"
                + "  <deviceType>" + (series == 'B' ? MEDIA_RENDERER : RCR) + "</deviceType>\n"
                + "  <friendlyName>[TV]Samsung " + model + "</friendlyName>\n"
                + "  <manufacturer>Samsung Electronics</manufacturer>\n"
                + "  <modelName>" + model + "</modelName>\n"
                + "  <UDN>uuid:" + uuid + "</UDN>\n"
                + " </device>\n"
                + "</root>\n";
    }

    /** Answers one M-SEARCH from the given sender, from this TV's own address. */
    private void answer(String search, InetAddress sender, int senderPort) throws IOException {
        String target = null;
        for (String line : search.split("\r\n")) {
            if (line.toUpperCase().startsWith("ST:")) {
                target = line.substring(3).trim();
            }
        }
        String st = series == 'B' ? MEDIA_RENDERER : RCR;
        if (target == null || !(target.equals(st) || target.equals("ssdp:all"))) {
            return;
        }
        String reply = "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "EXT:\r\n"
                + "LOCATION: " + location() + "\r\n"
                + "SERVER: SHP, UPnP/1.0, Samsung UPnP SDK/1.0\r\n"
                + "ST: " + st + "\r\n"
                + "USN: uuid:" + uuid + "::" + st + "\r\n"
                + "Content-Length: 0\r\n\r\n";
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        DatagramSocket out = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), 0));
        try {
            out.send(new DatagramPacket(bytes, bytes.length, sender, senderPort));
        } finally {
            out.close();
        }
        log("SSDP reply to " + sender.getHostAddress() + ":" + senderPort + " for " + st);
    }

    private void listen(int port, final String protocol) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        opened(server);
        log(protocol + " remote on port " + port);
        thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        opened(socket);
                        synchronized (StandInTv.this) {
                            connections++;
                        }
                        thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (series == 'B') {
                                        serveBSeries(socket);
                                    } else {
                                        serveLegacy(socket);
                                    }
                                } catch (IOException e) {
                                    /* the remote went away */
                                } finally {
                                    close(socket);
                                    synchronized (StandInTv.this) {
                                        connections--;
                                    }
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    /* stopped */
                }
            }
        });
    }

    /** One decimal key code per line. */
    private void serveBSeries(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            String code = line.toString().trim();
            line.setLength(0);
            String name = null;
            try {
                name = B_CODES.get(Integer.valueOf(code));
            } catch (NumberFormatException e) {
                /* not a number: kept as it came */
            }
            received(keys, "key", name != null ? name : code);
        }
    }

    /** Strings are a 16-bit little-endian length, then the bytes. */
    private static byte[] readString(DataInputStream in) throws IOException {
        int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private static String decode(byte[] data, int offset) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data, offset, data.length - offset));
        byte[] base64 = readString(in);
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /** Handshake, then key (type 0) and text (type 1) frames. */
    private void serveLegacy(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        in.readUnsignedByte();
        readString(in);
        byte[] device = readString(in);
        if (device.length < 2 || device[0] != 'd') {
            out.write(new byte[] {0, 2, 0, 'e', 0});
            return;
        }
        DataInputStream fields = new DataInputStream(new java.io.ByteArrayInputStream(device, 2, device.length - 2));
        String ip = new String(Base64.getMimeDecoder().decode(readString(fields)), StandardCharsets.UTF_8);
        readString(fields);
        String name = new String(Base64.getMimeDecoder().decode(readString(fields)), StandardCharsets.UTF_8);
        log("remote \"" + name + "\" from " + ip + " connected");
        out.write(new byte[] {0, 12, 0});
        out.write("iapp.samsung".getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[] {4, 0, 0x64, 0, 1, 0});
        out.flush();
        while (true) {
            int type;
            try {
                type = in.readUnsignedByte();
            } catch (java.io.EOFException e) {
                return;
            }
            readString(in);
            byte[] payload = readString(in);
            if (type == 0 && payload.length > 3) {
                received(keys, "key", decode(payload, 3));
            } else if (type == 1 && payload.length > 2) {
                received(texts, "text", decode(payload, 2));
            } else {
                log("unknown frame type " + type);
            }
        }
    }

    /**
     * The WebSocket channel /api/v2/channels/samsung.remote.control: ms.channel.connect, then
     * ms.remote.control messages. Other paths are refused at the handshake.
     */
    private void listenWebSocket() throws IOException {
        final CountDownLatch bound = new CountDownLatch(1);
        final Exception[] failed = new Exception[1];
        final WebSocketServer server = new WebSocketServer(new InetSocketAddress(InetAddress.getByName(host), webSocketPort)) {
            @Override
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                    ClientHandshake request) throws InvalidDataException {
                if (!request.getResourceDescriptor().startsWith(CHANNEL_PATH)) {
                    throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no channel " + request.getResourceDescriptor());
                }
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                synchronized (StandInTv.this) {
                    connections++;
                }
                log("remote connected: " + handshake.getResourceDescriptor());
                conn.send("{\"event\":\"ms.channel.connect\",\"data\":{\"id\":\"" + uuid + "\",\"clients\":[]}}");
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                synchronized (StandInTv.this) {
                    connections--;
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                remoteControl(message);
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                if (conn == null) {
                    // the port could not be bound
                    failed[0] = e;
                    bound.countDown();
                }
            }

            @Override
            public void onStart() {
                bound.countDown();
            }
        };
        server.setReuseAddr(true);
        server.start();
        try {
            bound.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (failed[0] != null) {
            throw new IOException("WebSocket port " + webSocketPort, failed[0]);
        }
        opened(new Closeable() {
            @Override
            public void close() throws IOException {
                try {
                    server.stop(1000);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        log("WebSocket remote on port " + webSocketPort);
    }

    private void remoteControl(String json) {
        Object parsed = JSONValue.parse(json);
        Map<?, ?> params = parsed instanceof Map ? (Map<?, ?>) ((Map<?, ?>) parsed).get("params") : null;
        if (params == null || !"ms.remote.control".equals(((Map<?, ?>) parsed).get("method"))) {
            log("ignored message " + json);
            return;
        }
        Object type = params.get("TypeOfRemote");
        if ("SendRemoteKey".equals(type)) {
            received(keys, "key", String.valueOf(params.get("DataOfCmd")));
        } else if ("SendInputString".equals(type)) {
            received(texts, "text", new String(Base64.getMimeDecoder().decode(String.valueOf(params.get("Cmd"))),
                    StandardCharsets.UTF_8));
        } else if (!"SendInputEnd".equals(type)) {
            log("ignored message " + json);
        }
    }

    private synchronized void opened(Closeable closeable) {
        open.add(closeable);
    }

    private void close(Closeable closeable) {
        synchronized (this) {
            open.remove(closeable);
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            /* already closed */
        }
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in TV");
        thread.setDaemon(true);
        thread.start();
    }

    /** One UDP listener per SSDP address and port, shared by the stand-ins of this process. */
    private static class SsdpListener {
        final List<StandInTv> tvs = new ArrayList<StandInTv>();
        final MulticastSocket socket;

        SsdpListener(InetSocketAddress address) throws IOException {
            socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.bind(address);
            try {
                socket.joinGroup(InetAddress.getByName(SSDP_GROUP));
            } catch (IOException e) {
                /* no multicast here: unicast searches still arrive */
            }
            thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[8192];
                    while (!socket.isClosed()) {
                        try {
                            DatagramPacket packet = new DatagramPacket(buf, buf.length);
                            socket.receive(packet);
                            String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                            if (!search.startsWith("M-SEARCH") || !search.contains("ssdp:discover")) {
                                continue;
                            }
                            List<StandInTv> answering;
                            synchronized (SSDP) {
                                answering = new ArrayList<StandInTv>(tvs);
                            }
                            for (StandInTv tv : answering) {
                                tv.answer(search, packet.getAddress(), packet.getPort());
                            }
                        } catch (IOException e) {
                            /* closed, or one reply failed */
                        }
                    }
                }
            });
        }
    }
}
