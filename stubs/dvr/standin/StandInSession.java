package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import tw.com.ixvatia.dvr.LookupTables;
import tw.com.ixvatia.dvr.PacketUtils;
import tw.com.ixvatia.dvr.codec.AdpcmState;

/**
 * Stands in for one session of the DVR device with the app (one connection): the login answer,
 * live video and audio, playback of the recordings, and the commands, in the protocol written at
 * the top of tw.com.ixvatia.dvr.DvrMediaFilter. What the app changes is kept in {@link DvrStandIn}.
 */
final class StandInSession {
    static final short INFO = 0x0101, CONFIG = 0x0102, USERS = 0x0103, READY = 0x0104, RELAY_STATE = 0x0108,
            DOOR_STATE = 0x0109, ALARM = 0x010a, TALK = 0x0203, SET_PASSWORD = 0x0209, QUERY_DAY = 0x020b,
            PUSH = 0x020e, MONTH = 0x6969;
    static final int STREAM = 0x0201, MODE = 0x0202, RELAY = 0x0204, PTZ = 0x0205, PTZ_QUERY = 0x0206,
            QUERY_CONFIG = 0x0207, SET_CONFIG = 0x0208, SET_EXT_HW = 0x020a, SET_USERS = 0x020c,
            USER_PASSWORD = 0x020d, PLAY = 0x7969, STOP = 0xa7a7, REMOTE = 0xd5d5;
    static final int DOOR = 0x40000000, FRAME_MS = 200, AUDIO_MS = 60;
    static final int HCM = 0x48434dff, HAR = 0x484152ff;

    private final DvrStandIn dvr;
    private final Socket socket;
    private final InputStream in;
    private OutputStream out;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private final long started = System.nanoTime();
    private volatile boolean closed = false;
    private String user = "";
    private int loginMode = 0;
    private int videoMask = 0, audioMask = 0, mode = 0;
    /** Live frames sent since the last STREAM. */
    private int frame = 0;
    private final AdpcmState[] tones = new AdpcmState[16];
    private long sample = 0;
    private boolean playing = false;
    private long position = 0;
    private int playPts = 0;

    StandInSession(DvrStandIn dvr, Socket socket, InputStream in) {
        this.dvr = dvr;
        this.socket = socket;
        this.in = in;
    }

    /** Answers the login, then serves until the app closes the connection. */
    void run(String query, String authorization) throws IOException {
        out = socket.getOutputStream();
        if (!login(query, authorization)) {
            out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            close();
            return;
        }
        dvr.openSessions.incrementAndGet();
        try {
            welcome();
            ticker.scheduleAtFixedRate(this::sendVideo, 0, FRAME_MS, TimeUnit.MILLISECONDS);
            ticker.scheduleAtFixedRate(this::sendAudio, 0, AUDIO_MS, TimeUnit.MILLISECONDS);
            byte[] head = new byte[8];
            while (!closed && in.readNBytes(head, 0, 8) == 8) {
                int length = (head[4] & 0xff) | (head[5] & 0xff) << 8 | (head[6] & 0xff) << 16;
                byte[] packet = Arrays.copyOf(head, Math.max(8, length));
                if (in.readNBytes(packet, 8, packet.length - 8) < packet.length - 8) {
                    break;
                }
                handle(packet);
            }
        } catch (IOException | RuntimeException e) {
            // the app went away or sent something broken: the session ends
        } finally {
            close();
            dvr.openSessions.decrementAndGet();
            dvr.closedSessions.incrementAndGet();
        }
    }

    void close() {
        closed = true;
        ticker.shutdownNow();
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    private boolean login(String query, String authorization) {
        for (String pair : query.split("&")) {
            if (pair.startsWith("mode=")) {
                loginMode = Integer.parseInt(pair.substring(5));
            }
        }
        if (!authorization.startsWith("Basic ")) {
            return false;
        }
        String[] login = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.ISO_8859_1).split(":", 2);
        user = login[0];
        return login.length == 2 && login[1].equals(dvr.password(user));
    }

    private void welcome() {
        send("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder text = new StringBuilder();
        for (String key : new TreeSet<>(dvr.info.stringPropertyNames())) {
            text.append(key).append('=').append(dvr.info.getProperty(key)).append('\n');
        }
        send(INFO, 0, text.toString().getBytes(StandardCharsets.ISO_8859_1));
        synchronized (dvr) {
            send(CONFIG, 0, dvr.config.clone());
            if ("admin".equalsIgnoreCase(user)) {
                send(USERS, 0, dvr.users.clone());
            }
        }
        send(RELAY_STATE, dvr.relays, null);
        send(DOOR_STATE, 0, ints(dvr.doorOpen, dvr.doorLocks, dvr.doorError, dvr.doorPresent));
        send(READY, loginMode, null);
    }

    // ---------------------------------------------------------------- sending

    private void send(byte[] packet) {
        synchronized (socket) {
            try {
                out.write(packet);
            } catch (IOException e) {
                close();
            }
        }
    }

    private void send(short code, int value, byte[] data) {
        send(PacketUtils.buildCommandPacket(code, (byte) 0, (byte) 0, value, data));
    }

    private void sendJobFinish(int code) {
        send(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'H', 'J', 'F', (byte) 0xff})
                .putInt(16).putShort((short) code).putShort((short) 0).putInt(0).array());
    }

    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    private int count(String key) {
        return Math.min(16, Integer.parseInt(dvr.info.getProperty(key, "0").trim()));
    }

    /** Quality of the channel in the mask: 0 HQ (bits 0-15), 1 LQ (bits 16-31), -1 not asked for. */
    private static int quality(int mask, int channel) {
        return (mask >> channel & 1) != 0 ? 0 : (mask >> (channel + 16) & 1) != 0 ? 1 : -1;
    }

    private void sendFrame(int channel, int quality, int rgb, int index, long time, int pts) {
        byte[] unit = StandInMedia.gop(rgb, quality)[index];
        send(ByteBuffer.allocate(24 + unit.length).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'H', 'V', 'R', (byte) 0xff})
                .putInt(24 + unit.length).put((byte) 0).put((byte) channel).put((byte) (index == 0 ? 0x80 : 0x10))
                .put((byte) quality).putInt(0).putInt((int) time).putInt(pts).put(unit).array());
    }

    private synchronized void sendVideo() {
        if (loginMode != 1 || mode != 1 || closed) {
            return;
        }
        int index = frame++ % StandInMedia.GOP;
        int pts = (int) ((System.nanoTime() - started) / 1000000);
        for (int channel = 0; channel < count("CH"); channel++) {
            int quality = quality(videoMask, channel);
            if (quality >= 0) {
                sendFrame(channel, quality, StandInMedia.COLOURS[channel], index, System.currentTimeMillis() / 1000, pts);
            }
        }
    }

    private synchronized void sendAudio() {
        int present = audioMask & ((1 << count("AU")) - 1);
        if (loginMode != 1 || mode != 1 || present == 0 || closed) {
            return;
        }
        byte[] blocks = new byte[Integer.bitCount(present) * StandInMedia.BLOCK];
        int at = 0;
        for (int channel = 0; channel < 16; channel++) {
            if ((present >> channel & 1) != 0) {
                tones[channel] = StandInMedia.toneBlock(channel, sample, tones[channel] == null ? new AdpcmState() : tones[channel], blocks, at);
                at += StandInMedia.BLOCK;
            }
        }
        sample += StandInMedia.SAMPLES;
        send(PacketUtils.buildArPacket((short) present, (short) StandInMedia.BLOCK, (short) 0, 0, 0, blocks));
    }

    /** One batch of recorded frames (a second, or one frame for a step), then the HJF 0x7969. */
    private void sendRecorded(int state) {
        long at = playing ? dvr.recordedFrom(position) : -1;
        if (at >= 0) {
            int frames = state == 1 ? 1 : StandInMedia.GOP;
            for (int index = 0; index < frames; index++) {
                for (int channel = 0; channel < count("CH"); channel++) {
                    int quality = quality(videoMask, channel);
                    if (quality >= 0) {
                        sendFrame(channel, quality, StandInMedia.RECORDED, index, at, playPts);
                    }
                }
                playPts += FRAME_MS;
            }
            position = at + 1;
        }
        sendJobFinish(PLAY);
    }

    // ---------------------------------------------------------------- receiving

    private void handle(byte[] packet) {
        ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        int magic = ByteBuffer.wrap(packet).getInt();
        if (magic == HAR && packet.length >= 24) {
            int blocks = Integer.bitCount(buffer.getShort(8) & 0xffff);
            int size = buffer.getShort(12) & 0xffff;
            for (int i = 0; i < blocks && size >= StandInMedia.BLOCK && 24 + (i + 1) * size <= packet.length; i++) {
                ByteBuffer pcm = ByteBuffer.allocate(StandInMedia.SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (short value : StandInMedia.decodeBlock(packet, 24 + i * size)) {
                    pcm.putShort(value);
                }
                synchronized (dvr.talkPcm) {
                    dvr.talkPcm.write(pcm.array(), 0, pcm.capacity());
                }
            }
        } else if (magic == HCM && packet.length >= 16) {
            byte[] data = Arrays.copyOfRange(packet, Math.min(packet.length, 16 + Math.max(0, packet[7])), packet.length);
            command(buffer.getShort(8) & 0xffff, packet[10] & 0xff, buffer.getInt(12), data);
        }
    }

    private void command(int code, int src, int value, byte[] data) {
        ByteBuffer args = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (code) {
            case STREAM:
                synchronized (this) {
                    videoMask = value;
                    audioMask = data.length >= 4 ? args.getInt(0) : 0;
                    mode = data.length >= 8 ? args.getInt(4) : 1;
                    dvr.mode = mode;
                    dvr.videoMask = videoMask;
                    dvr.audioMask = audioMask;
                    frame = 0;
                }
                break;
            case MODE:
                synchronized (this) {
                    mode = value;
                    dvr.mode = value;
                    frame = 0;
                }
                break;
            case TALK:
                dvr.talking = src == 1 && dvr.talkGranted;
                if (src == 1) {
                    send(TALK, dvr.talkGranted ? 1 : 0, null);
                }
                break;
            case RELAY:
                if (value >= DOOR) {
                    dvr.doorLocks |= 1 << (value - DOOR);
                    send(DOOR_STATE, 0, ints(dvr.doorOpen, dvr.doorLocks, dvr.doorError, dvr.doorPresent));
                } else {
                    dvr.relays ^= 1 << value;
                    send(RELAY_STATE, dvr.relays, null);
                }
                break;
            case PTZ:
                byte[] ptz = Arrays.copyOf(data, 5);
                if ((ptz[1] & 0xff) == 0x80 || (ptz[1] & 0xff) == 0x81) {
                    dvr.ptzLocked = (ptz[1] & 0xff) == 0x80;
                }
                dvr.ptz.add(ptz);
                break;
            case PTZ_QUERY:
                dvr.ptzQueries.add(value);
                break;
            case QUERY_CONFIG:
                synchronized (dvr) {
                    send(CONFIG, 0, dvr.config.clone());
                }
                send(ALARM, 0, ints(dvr.motionStatus, dvr.sensorStatus));
                break;
            case SET_CONFIG:
                applyRecords(args);
                break;
            case SET_PASSWORD:
                applyRecords(args);
                boolean changed;
                synchronized (dvr) {
                    changed = dvr.changePassword(user, new String(dvr.config, 0xad9, 16, StandardCharsets.ISO_8859_1).split("\0", 2)[0]);
                }
                send(SET_PASSWORD, changed ? 1 : 0, null);
                break;
            case SET_EXT_HW:
                synchronized (dvr) {
                    ByteBuffer image = ByteBuffer.wrap(dvr.config).order(ByteOrder.LITTLE_ENDIAN);
                    image.putInt(4804, args.getInt(0)).putInt(4808, args.getInt(4)).putInt(4812, args.getInt(8)).putInt(4816, data[12]);
                }
                break;
            case QUERY_DAY:
                ByteBuffer records = ByteBuffer.allocate(1440 * 20).order(ByteOrder.LITTLE_ENDIAN);
                for (long minute = value & 0xffffffffL; minute < (value & 0xffffffffL) + 86400; minute += 60) {
                    if (dvr.recorded(minute, minute + 60)) {
                        records.putInt(0x00004d48).putInt((int) minute).putInt(1).putInt(1).putInt(0x45000000);
                    }
                }
                send(QUERY_DAY, value, Arrays.copyOf(records.array(), records.position()));
                break;
            case SET_USERS:
                synchronized (dvr) {
                    System.arraycopy(data, 0, dvr.users, 0, Math.min(data.length, dvr.users.length));
                }
                break;
            case USER_PASSWORD:
                String[] change = new String(data, StandardCharsets.ISO_8859_1).split("\0", 2);
                send(SET_PASSWORD, change.length == 2 && dvr.changePassword(change[0], change[1]) ? 1 : 0, null);
                break;
            case PUSH:
                DvrStandIn.Push push = new DvrStandIn.Push();
                push.on = value != 0;
                push.token = string(args);
                push.phoneId = string(args);
                push.key = string(args);
                while (args.remaining() >= 20) {
                    push.filters.add(new int[] {args.getInt(), args.getInt(), args.getInt(), args.getInt(), args.getInt()});
                }
                dvr.pushes.add(push);
                send(PUSH, value, null);
                break;
            case MONTH:
                month(value);
                break;
            case PLAY:
                // the start first, so that a test that sees the state sees its start too
                if (data.length >= 12) {
                    position = args.getInt(4) & 0xffffffffL;
                    dvr.playbackStarts.add(position);
                    playing = true;
                }
                dvr.playbackStates.add(src);
                if (src == 3) {
                    playing = false;
                }
                sendRecorded(src);
                break;
            case STOP:
                // a flush: what was sent is void, the position stays for the next request
                sendJobFinish(STOP);
                break;
            case REMOTE:
                dvr.remoteKeys.add(new int[] {src, value, data.length >= 4 ? args.getShort(0) : 0, data.length >= 4 ? args.getShort(2) : 0});
                if (src == 0x41 && value >= 0x80000029 && value <= 0x8000002c) { // relay control keys 1-4
                    dvr.relays ^= 1 << (value - 0x80000029);
                    send(RELAY_STATE, dvr.relays, null);
                }
                break;
            default:
                break;
        }
    }

    private static String string(ByteBuffer args) {
        if (args.remaining() < 2) {
            return "";
        }
        byte[] text = new byte[Math.min(args.remaining() - 2, args.getShort() & 0xffff)];
        args.get(text);
        return new String(text, StandardCharsets.ISO_8859_1);
    }

    /** Writes records {int offset, short length, bytes} into the settings image. */
    private void applyRecords(ByteBuffer args) {
        synchronized (dvr) {
            while (args.remaining() >= 6) {
                int offset = args.getInt();
                int length = Math.min(args.getShort() & 0xffff, args.remaining());
                if (offset >= 0 && offset + length <= dvr.config.length) {
                    args.get(dvr.config, offset, length);
                } else {
                    args.position(args.position() + length);
                }
            }
        }
    }

    /** Answers the month query: bit n of the mask = day n+1 has recordings, in DVR wall time. */
    private void month(int value) {
        int offset;
        synchronized (dvr) {
            offset = LookupTables.utcOffsetMillis(LookupTables.readTimeZoneIndex(dvr.config)) / 1000;
        }
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(((value & 0xffffffffL) + offset) * 1000);
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        int mask = 0;
        for (int i = 0; i < day.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
            long start = day.getTimeInMillis() / 1000 + i * 86400L;
            if (dvr.recorded(start, start + 86400)) {
                mask |= 1 << i;
            }
        }
        send(MONTH, value, ints(mask, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1));
    }
}
