package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the DVR device that the app connects to, and for the P2P key server. It listens on
 * one TCP port and serves the session that tw.com.ixvatia.dvr.DvrMediaFilter speaks (see the
 * protocol in that class's comment; one {@link StandInSession} per connection), the push
 * unregister request {@code GET /extendfunc?...} and the key query {@code POST /keyquery.php}.
 *
 * <p>Its settings are the public fields below, to be changed before the app connects; what the app
 * sends is kept in the public state fields for tests to read. Times of recordings are DVR wall
 * time in epoch seconds; with the default time-zone index 14 that is UTC.</p>
 *
 * <p>Run: {@code standin.DvrStandIn [host [port]]} (default 127.0.0.1 8554).</p>
 */
public class DvrStandIn {
    static final int CONFIG_SIZE = 5156, USER_COUNT = 32, USER_SIZE = 40;

    // ---------------------------------------------------------------- settings

    /** The INFO properties (FV, ID, CH, AU, RL, HC, RC, VT1.., SN1..10 and the capabilities). */
    public final Properties info = new Properties();
    /** The settings image; the offsets are those DvrMediaFilter and LookupTables read. */
    public final byte[] config = new byte[CONFIG_SIZE];
    /** The user table, 32 entries of 40 bytes {enabled, 0, 0, 0, name[16], password[16], int permissions}. */
    public final byte[] users = new byte[USER_COUNT * USER_SIZE];
    /** Recorded time ranges {from, to} in DVR wall-time seconds, to exclusive. */
    public final List<long[]> recordings = new CopyOnWriteArrayList<>();
    /** The P2P ids the key server knows. */
    public final Set<String> p2pIds = ConcurrentHashMap.newKeySet();
    public volatile boolean talkGranted = true;
    /** Live alarm status bits by channel, sent with the settings (ALARM). */
    public volatile int motionStatus = 0, sensorStatus = 0;
    /** Door state bits by channel (the lock bits are in {@link #doorLocks}). */
    public volatile int doorOpen = 0, doorError = 0, doorPresent = 0x1;

    // ---------------------------------------------------------------- state

    public final AtomicInteger openSessions = new AtomicInteger();
    public final AtomicInteger closedSessions = new AtomicInteger();
    /** Last mode set by STREAM or MODE: 0 idle, 1 live, 2 playback. */
    public volatile int mode = 0;
    /** Masks of the last STREAM: video (bits 0-15 HQ, 16-31 LQ by channel) and audio. */
    public volatile int videoMask = 0, audioMask = 0;
    public volatile int relays = 0;
    public volatile int doorLocks = 0;
    public volatile boolean talking = false;
    /** Decoded talk audio, 16-bit little-endian mono at 8 kHz. */
    public final ByteArrayOutputStream talkPcm = new ByteArrayOutputStream();
    /** PTZ commands, 5 bytes each {channel, code, preset, press, coax}, in order. */
    public final List<byte[]> ptz = new CopyOnWriteArrayList<>();
    public final List<Integer> ptzQueries = new CopyOnWriteArrayList<>();
    /** Whether PTZ is locked (code 0x80 locks, 0x81 unlocks). */
    public volatile boolean ptzLocked = false;
    /** Playback states of the 0x7969 requests, in order. */
    public final List<Integer> playbackStates = new CopyOnWriteArrayList<>();
    /** Start times of the 0x7969 requests that carry one (DVR wall-time seconds), in order. */
    public final List<Long> playbackStarts = new CopyOnWriteArrayList<>();
    /** Remote-control packets {src, value, dx, dy}, in order. */
    public final List<int[]> remoteKeys = new CopyOnWriteArrayList<>();
    /** Push registrations, in order. */
    public final List<Push> pushes = new CopyOnWriteArrayList<>();
    /** Query strings of the GET /extendfunc requests. */
    public final List<String> unregisterRequests = new CopyOnWriteArrayList<>();

    /** One push registration (PUSH). */
    public static class Push {
        public String token, phoneId, key;
        /** The 20-byte filters as five ints each. */
        public List<int[]> filters = new ArrayList<>();
        public boolean on;
    }

    private ServerSocket server = null;
    final Set<StandInSession> sessions = ConcurrentHashMap.newKeySet();

    public DvrStandIn() {
        info.setProperty("FV", "1.2.0.100");
        info.setProperty("ID", "STANDIN-0001");
        info.setProperty("CH", "4");
        info.setProperty("AU", "4");
        info.setProperty("RL", "4");
        info.setProperty("HC", String.valueOf(0x10000 | 0x100000));
        info.setProperty("RC", "1");
        for (int i = 1; i <= 4; i++) {
            info.setProperty("VT" + i, "Camera " + i);
        }
        for (int i = 1; i <= 10; i++) {
            info.setProperty("SN" + i, "Alarm " + i);
        }
        info.setProperty("PBP1", "1");
        info.setProperty("RP01", "1");
        info.setProperty("RP02", "15");
        info.setProperty("RP04", "1,1,1,1");
        info.setProperty("PCP1", "0");
        info.setProperty("PESP1", "1");
        info.setProperty("PRC1", "1");
        for (int i = 0; i < 4; i++) {
            config[0xa90 + i] = 1; // motion detection on
        }
        config[0xb3d] = 1;
        config[4887] = 14; // time-zone index: UTC
        setUser(0, "admin", "1234", -1);
        setUser(1, "user", "5678", 1);
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        recordings.add(new long[] {now - 3600, now});
    }

    // ---------------------------------------------------------------- users

    public synchronized void setUser(int index, String name, String password, int permissions) {
        ByteBuffer entry = ByteBuffer.wrap(users, index * USER_SIZE, USER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        entry.put(new byte[] {1, 0, 0, 0}).put(Arrays.copyOf(name.getBytes(StandardCharsets.ISO_8859_1), 16));
        entry.put(Arrays.copyOf(password.getBytes(StandardCharsets.ISO_8859_1), 16)).putInt(permissions);
    }

    private static String text(byte[] data, int start, int size) {
        int end = start;
        while (end < start + size && data[end] != 0) {
            end++;
        }
        return new String(data, start, end - start, StandardCharsets.ISO_8859_1);
    }

    /** Index of the enabled user with that name, or -1. */
    public synchronized int findUser(String name) {
        for (int i = 0; i < USER_COUNT; i++) {
            if (users[i * USER_SIZE] != 0 && text(users, i * USER_SIZE + 4, 16).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The password of the named user, or null. */
    public synchronized String password(String name) {
        int index = findUser(name);
        return index < 0 ? null : text(users, index * USER_SIZE + 20, 16);
    }

    /** Sets the named user's password (cut to 16 bytes); false for an unknown user. */
    public synchronized boolean changePassword(String name, String password) {
        int index = findUser(name);
        if (index < 0) {
            return false;
        }
        System.arraycopy(Arrays.copyOf(password.getBytes(StandardCharsets.ISO_8859_1), 16), 0, users, index * USER_SIZE + 20, 16);
        return true;
    }

    // ---------------------------------------------------------------- recordings

    /** The first recorded second at or after from, or -1. */
    public long recordedFrom(long from) {
        long first = -1;
        for (long[] range : recordings) {
            long at = Math.max(from, range[0]);
            if (at < range[1] && (first < 0 || at < first)) {
                first = at;
            }
        }
        return first;
    }

    /** Whether something was recorded in [from, to). */
    public boolean recorded(long from, long to) {
        long at = recordedFrom(from);
        return at >= 0 && at < to;
    }

    // ---------------------------------------------------------------- server

    /** Listens on host:port (0 picks a free port) and serves in the background; returns the port. */
    public int start(String host, int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "stand-in DVR connection").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in DVR");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** Stops listening and ends the open sessions. */
    public void stop() throws IOException {
        server.close();
        for (StandInSession session : sessions) {
            session.close();
        }
    }

    /** Waits up to millis for the condition; true once it holds. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Map<String, String> headers = new HashMap<>();
            String request = readLine(in);
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            String[] parts = request.split(" ");
            String path = parts.length > 1 ? parts[1] : "";
            if (path.startsWith("http://")) {
                path = path.substring(path.indexOf('/', 7)); // absolute form: a client using this as its HTTP proxy
            }
            String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
            path = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
            if (parts[0].equals("GET") && path.equals("/dvr/session")) {
                StandInSession session = new StandInSession(this, socket, in);
                sessions.add(session);
                session.run(query, headers.getOrDefault("authorization", ""));
                sessions.remove(session);
                return;
            }
            if (parts[0].equals("GET") && path.equals("/extendfunc")) {
                unregisterRequests.add(query);
                answer(socket, "200 OK", "");
            } else if (parts[0].equals("POST") && path.equals("/keyquery.php")) {
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                answer(socket, "200 OK", keyQuery(new String(body, StandardCharsets.UTF_8)));
            } else {
                answer(socket, "404 Not Found", "");
            }
            socket.close();
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void answer(Socket socket, String status, String body) throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + content.length
                + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The key server: for a known P2P id its scrambled Base64, so that the app's decoding gives the id back. */
    String keyQuery(String form) {
        String id = "";
        for (String pair : form.split("&")) {
            if (pair.startsWith("key1=")) {
                id = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        if (id.length() != 20 || !p2pIds.contains(id)) {
            return "{\"status\":1}";
        }
        String key = scramble(Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.US_ASCII)), id.charAt(19) % 2);
        return "{\"status\":0,\"key1\":\"" + key + "\",\"type\":1,\"ExpireDate\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
    }

    /** Reverses (parity 0) or swaps in pairs (parity 1) the characters before the first '='; its own inverse. */
    static String scramble(String key, int parity) {
        int end = key.indexOf('=') < 0 ? key.length() : key.indexOf('=');
        char[] chars = key.toCharArray();
        for (int i = 0; i < end; i++) {
            chars[i] = key.charAt(parity == 0 ? end - 1 - i : (i ^ 1) < end ? i ^ 1 : i);
        }
        return new String(chars);
    }

    public static void main(String[] args) throws Exception {
        DvrStandIn dvr = new DvrStandIn();
        int port = dvr.start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8554);
        System.out.println("stand-in DVR on port " + port + " (admin/1234, user/5678)");
        Thread.currentThread().join();
    }
}
