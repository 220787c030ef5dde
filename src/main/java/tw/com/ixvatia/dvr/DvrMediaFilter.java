/*
 * Drives one DVR session through the observer links of its base class. setServer stores the
 * address and login, and connect raises SC3 and then the login bytes; every later outgoing packet
 * leaves the same way, as SC1 from send. Incoming packets and screen commands both arrive through
 * putData, which routes them to receive or command. The closed flag gates all sending, and ready
 * gates the config events. info, userTable, dayStart and eventFileDir carry state from a command
 * to the answer that later reads it. connect needs a successful setServer first, since it builds
 * its address from host and port.
 */
package tw.com.ixvatia.dvr;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.SimpleTimeZone;

import tw.com.ixvatia.common.CHMMediaData;
import tw.com.ixvatia.common.IHMMediaFilter;

/**
 * The session with one DVR. It takes the "H35" packets that PacketCollector reassembles and the
 * "35C" commands of the screens and AudioRecorder; it passes video, audio and job-finish packets
 * on to its pins as "35S", hands the bytes to send to its "SC1" observers, and reports what the
 * DVR answers as events.
 *
 * <p>The wire protocol. The session starts with an HTTP request,
 * {@code GET /dvr/session?mode=M HTTP/1.0} with {@code Authorization: Basic base64(user:password)},
 * where M is the connect mode (1 viewer, 2 push on, 3 push off, 4 channel names for the push
 * filters). The DVR answers {@code HTTP/1.0 200 OK} and binary packets, or
 * {@code HTTP/1.0 401 Unauthorized} and closes. After that every message is a packet in the framing
 * of {@link DvrPacket}; commands are "HCM" packets as {@link PacketUtils#buildCommandPacket} builds
 * them (code, src, dest, value, data). Integers are little-endian.</p>
 *
 * <p>DVR to app:</p>
 * <ul>
 * <li>0x0101 INFO, data: properties text. FV firmware "a.b.c.build", ID device id (checked against
 * {@link #expectedId} when that is set; a mismatch raises "35WM"), CH channels, AU audio channels,
 * RL relays, HC capability flags, RC remote-control state, VT1..VT16 channel names, SN1..SN10
 * alarm slot names, and the capabilities PBP1, RP01, RP02, RP04, PCP1, PESP1, PRC1 as
 * comma-separated values by index. Raises "35FV", "35HC", "35VT", "35RCE".</li>
 * <li>0x0102 CONFIG, data: the settings image. Motion flags at 0xa90 (16 bytes), sensor mask at
 * 0xaa3 (int), alarm master switch at 0xb3d, alarm slots at 0xb3e (10 bytes), the admin password at
 * 0xad9 (16 bytes), and at the offsets {@link LookupTables} reads: the coax PTZ flags per channel
 * (block of 16), the time-zone index and the external hardware start time, enabled
 * slots, slot states and alarm state (int slots 0-3). As an answer to 0x0207 it raises "35MSC",
 * "35SSC" and "35REHS".</li>
 * <li>0x0103 USERS, data: 32 entries of 40 bytes {enabled, 3 zero bytes, name[16], password[16],
 * int permissions}; sent to admin logins only.</li>
 * <li>0x0104 READY, value: the connect mode. Mode 1 raises "SC2"; modes 2 and 3 send 0x020e.</li>
 * <li>0x0108 RELAY_STATE, value: relay bits. Raises "35SS1" (relays 0-7 in data[1]) and "35SS2"
 * (all relays in the first int).</li>
 * <li>0x0109 DOOR_STATE, data: ints {open, lock active, error, present} by channel. Raises
 * "35DBS".</li>
 * <li>0x010a ALARM, data: ints {motion, sensor} by channel. Raises "35DAS".</li>
 * <li>0x010b REFRESH raises "35DRC"; 0x010c RELAY_CAPS, data: properties RP01, RP02, raises
 * "SC4".</li>
 * <li>Answers: 0x0203 value 1/0 to a talk request ("35TRA"), 0x0209 value 1/0 to a password change
 * ("35SPA"), 0x020b data: 20-byte day records ("35DL"), 0x020e value: push state ("PN1"), 0x020f
 * data: the event file ("35EF"), 0x6969 data: {day mask, year, month} ("35UDM").</li>
 * </ul>
 * <p>App to DVR: 0x0201 STREAM (value: video mask, bits 0-15 HQ and 16-31 LQ; data: audio mask,
 * mode 1 live / 2 playback, reserved), 0x0202 MODE (value: 0 idle, 1 live, 2 playback), 0x0203
 * TALK (src 1 start / 0 end, value: the argument), 0x0204 RELAY (value: relay, or 0x40000000 +
 * channel for the door lock), 0x0205 PTZ (data: channel, code, preset, press, coax), 0x0206
 * PTZ_QUERY (value: channel), 0x0207 QUERY_CONFIG, 0x0208 SET_CONFIG (data: records {int offset,
 * short length, bytes}), 0x0209 SET_PASSWORD (data: the 0xad9 record), 0x020a SET_EXT_HW (data:
 * start, enabled, states, startup on/off), 0x020b QUERY_DAY (value: the day's first second),
 * 0x020c USERS (data as 0x0103), 0x020d USER_PASSWORD (data: name, 0, password), 0x020e PUSH
 * (value: 1 on / 0 off; data: token, phone id and list key as short length + bytes, then the
 * 20-byte filters), 0x020f QUERY_EVENT_FILE. Talk audio goes up as "HAR" packets (channel mask 1,
 * block size 248). The screens send the month query 0x6969, playback 0x7969, stop 0xa7a7 (answered
 * by an "HJF" 0xa7a7) and remote keys 0xd5d5 themselves.</p>
 */
public class DvrMediaFilter extends AbstractObservableMediaFilter {
    /**
     * The answer codes 0x0203, 0x0209, 0x020b, 0x020e and 0x020f are the same as the command codes
     * sent, so receive matches answers against these constants. Every value, 0x6969 included, fits
     * in a short.
     */
    static final short INFO = 0x0101, CONFIG = 0x0102, USERS = 0x0103, READY = 0x0104,
            RELAY_STATE = 0x0108, DOOR_STATE = 0x0109, ALARM = 0x010a, REFRESH = 0x010b, RELAY_CAPS = 0x010c,
            STREAM = 0x0201, MODE = 0x0202, TALK = 0x0203, RELAY = 0x0204, PTZ = 0x0205, PTZ_QUERY = 0x0206,
            QUERY_CONFIG = 0x0207, SET_CONFIG = 0x0208, SET_PASSWORD = 0x0209, SET_EXT_HW = 0x020a,
            QUERY_DAY = 0x020b, SET_USERS = 0x020c, USER_PASSWORD = 0x020d, PUSH = 0x020e,
            QUERY_EVENT_FILE = 0x020f, MONTH = 0x6969;
    /**
     * Layout of one user entry: byte 0 is the enabled flag and bytes 1 to 3 are zero. The name
     * starts at 4 and the password at 20, both NAME_SIZE wide, and the permissions int sits at 36.
     * 32 entries make a 1280-byte table.
     */
    static final int USER_COUNT = 32, USER_SIZE = 40, NAME_SIZE = 16;

    /**
     * readInfo and readConfig write these public fields, and the screens read them. The arrays are
     * replaced, not filled, so a reference kept from before a new INFO or CONFIG keeps the old
     * values.
     */
    public int relayCount = 0;
    public byte[] coaxPtzFlags = new byte[16];
    public int versionBuild = 0;
    public String[] slotNames = null;
    public String[] titles = null;
    public byte[] motionFlags = new byte[16];
    public int sensorMask = 0;
    public int alarmSwitch = 0;
    public byte[] slots = new byte[10];
    public int alarmState = 0;
    public int slotStates = 0;
    public int startTime = 0;
    public int enabledSlots = 0;
    /**
     * The offset is 0 until a CONFIG arrives. The QUERY_DAY answer converts its time range with
     * this zone.
     */
    public SimpleTimeZone timeZone = new SimpleTimeZone(0, "DVR");
    /** Device id the DVR must report; null accepts any. */
    public String expectedId = null;
    public int rcState = 0;

    private String host = null;
    private int port = 0;
    private String user = "";
    private String password = "";
    /**
     * Stays 1 unless setConnectMode chose another mode. connect's login line, the READY answer and
     * sendPushRegistration all read it.
     */
    private int connectMode = 1;
    private String notifyToken = "";
    private String notifyPhoneId = "";
    private String notifyKey = "";
    private byte[] filterData = null;
    /**
     * An INFO answer replaces the whole set, and RELAY_CAPS adds to it. getCapability reads from
     * it.
     */
    private final Properties info = new Properties();
    private int channelCount = 0;
    private int audioCount = 0;
    /**
     * ready is set only by a READY in mode 1 and is cleared by disconnect. closed stops send, the
     * talk audio and putData.
     */
    private boolean ready = false;
    private boolean closed = false;
    private int frameSkipState = 1;
    /**
     * Filled by a USERS answer and by setUser, and sent whole by sendUserTable.
     */
    private byte[] userTable = new byte[USER_COUNT * USER_SIZE];
    private File eventFileDir = null;
    /**
     * Set by the 35QDR command and read back by the QUERY_DAY answer, so only the latest day query
     * lines up with its answer.
     */
    private int dayStart = 0;

    // ---------------------------------------------------------------- session

    /**
     * Keeps the address and login; false when there is no address to connect to.
     */
    public boolean setServer(String host, int port, String user, String password) {
        // Example: port 8080 with a host set passes. Port 0, port 65536 or an empty host fails and
        // leaves the earlier values in place.
        if (host == null || host.isEmpty() || port <= 0 || port > 0xffff) {
            return false;
        }
        this.host = host;
        this.port = port;
        // A null user or password becomes empty, so the login encodes the colon alone rather than
        // the text null.
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
        return true;
    }

    /**
     * Asks the observers to connect ("SC3"), then sends the login request ("SC1").
     */
    public void connect() {
        // Clearing closed first lets a session that was disconnected send again.
        closed = false;
        // SC3 is raised before SC1, so the connect request reaches the observers ahead of the
        // login bytes.
        notifyObserver("SC3", new InetSocketAddress(host, port));
        // Example: mode 1 gives the request line GET /dvr/session?mode=1 HTTP/1.0, followed by the
        // Base64 of user:password with no line breaks. The empty line at the end closes the
        // header.
        String login = "GET /dvr/session?mode=" + connectMode + " HTTP/1.0\r\nAuthorization: Basic "
                + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP)
                + "\r\n\r\n";
        notifyObserver("SC1", login.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Ends the session: later packets and commands are ignored.
     */
    public void disconnect() {
        // Only the flags change here, and the observers are not notified.
        closed = true;
        ready = false;
    }

    public void setConnectMode(int mode) {
        connectMode = mode;
    }

    public void setNotifyInfo(String token, String phoneId, String key) {
        notifyToken = token == null ? "" : token;
        notifyPhoneId = phoneId == null ? "" : phoneId;
        notifyKey = key == null ? "" : key;
    }

    /**
     * The enabled push filters, 20 bytes each, or null for none.
     */
    public void setFilterData(byte[] data) {
        filterData = data;
    }

    // ---------------------------------------------------------------- capabilities and state

    public int getCapability(String key, int index) {
        // Example: with RP01=1,0,,0x10, index 0 gives 1, index 2 is blank and gives 0, index 3
        // gives 16 through Integer.decode, and index 7 gives 0. A missing key splits into one
        // blank value and gives 0. Text that is not a number throws NumberFormatException.
        String[] values = info.getProperty(key, "").split(",");
        if (index < 0 || index >= values.length || values[index].trim().isEmpty()) {
            return 0;
        }
        return Integer.decode(values[index].trim());
    }

    /** Number of video channels. */
    public int getChannelCount() {
        return channelCount;
    }

    /** Number of audio channels. */
    public int getAudioChannelCount() {
        return audioCount;
    }

    /** True once the DVR reported the session ready. */
    public boolean isReady() {
        return ready;
    }

    /** Whether the channel's PTZ is locked while it is controlled. */
    public boolean hasPtzLock(int channel) {
        return getCapability("RP04", channel) != 0;
    }

    /**
     * Frame skipping from the decoder's average decode time: reset gives 1 (keep all frames), over
     * 40 ms gives 2 (drop the frames of class 0x30), over 80 ms gives 3 (keep key frames only).
     */
    public void updateFrameSkip(boolean reset, boolean highQuality, boolean singleChannel, int page, int split, int decodeMs) {
        // Only reset lowers the state. Example: starting from 1, 50 ms gives 2; then 30 ms leaves
        // 2 and 90 ms gives 3. Another 50 ms after that keeps 3 through the max.
        if (reset) {
            frameSkipState = 1;
        } else if (decodeMs > 80) {
            frameSkipState = 3;
        } else if (decodeMs > 40) {
            frameSkipState = Math.max(frameSkipState, 2);
        }
    }

    public int getFrameSkipState() {
        return frameSkipState;
    }

    // ---------------------------------------------------------------- commands

    private void send(short code, int src, int value, byte[] data) {
        // src is cut to one byte and dest is always 0. Nothing is built while the session is
        // closed.
        if (!closed) {
            notifyObserver("SC1", PacketUtils.buildCommandPacket(code, (byte) src, (byte) 0, value, data));
        }
    }

    private static byte[] ints(int... values) {
        // Example: ints(5, 1) gives the 8 bytes 05 00 00 00 01 00 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    public void applySettings(int videoMask, int audioMask, int mode, int reserved) {
        // The audio mask, mode and reserved word travel as 12 data bytes; the video mask goes in
        // the value field.
        send(STREAM, 0, videoMask, ints(audioMask, mode, reserved));
    }

    public void sendMode(byte mode) {
        send(MODE, 0, mode, null);
    }

    public void changePassword(String name, String newPassword) {
        // Characters outside ISO-8859-1 are replaced during encoding. The NUL byte separates the
        // name from the password.
        send(USER_PASSWORD, 0, 0, (name + "\0" + newPassword).getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Asks for the DVR's event file; it is written to the cache folder of context and "35EF" raised.
     */
    public void createEventFile(Context context) {
        // The folder must be set before the answer returns, because an answer that arrives with no
        // folder set is dropped.
        eventFileDir = context.getCacheDir();
        send(QUERY_EVENT_FILE, 0, 0, null);
    }

    public boolean isUserEnabled(int index) {
        // index runs from 0 to 31, and a nonzero first byte marks an enabled entry.
        return userTable[index * USER_SIZE] != 0;
    }

    private String userText(int index, int offset) {
        int start = index * USER_SIZE + offset;
        int end = start;
        // Stops at the first NUL or after 16 bytes, so a name that fills all 16 bytes does not run
        // into the password field.
        while (end < start + NAME_SIZE && userTable[end] != 0) {
            end++;
        }
        return new String(userTable, start, end - start, StandardCharsets.ISO_8859_1);
    }

    public String getUserName(int index) {
        return userText(index, 4);
    }

    public String getPassword(int index) {
        return userText(index, 4 + NAME_SIZE);
    }

    public int getUserGroup(int index) {
        // The permissions int sits little-endian at byte 36 of the entry.
        return ByteBuffer.wrap(userTable, index * USER_SIZE + 36, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Changes one entry of the user table; names and passwords longer than 16 bytes are cut.
     */
    public void setUser(int index, boolean enabled, byte[] name, byte[] password, int group) {
        // The buffer wraps userTable itself, so the puts write straight into the table. Nothing is
        // sent until sendUserTable.
        ByteBuffer entry = ByteBuffer.wrap(userTable, index * USER_SIZE, USER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        entry.put((byte) (enabled ? 1 : 0)).put(new byte[3]);
        // Arrays.copyOf pads short text with zero bytes and cuts long text. Example: the 5-byte
        // name admin gets 11 zero bytes after it.
        entry.put(Arrays.copyOf(name, NAME_SIZE)).put(Arrays.copyOf(password, NAME_SIZE)).putInt(group);
    }

    public void sendUserTable() {
        // A copy goes out, so a later setUser cannot change bytes already handed to the observers.
        send(SET_USERS, 0, 0, userTable.clone());
    }

    @Override
    public boolean putData(CHMMediaData data) {
        // Does nothing and returns false when the session is closed or the item is neither H35
        // data nor a 35C command.
        if (closed || !checkAccept(data._DataType, data._Tag)) {
            return false;
        }
        if (data._DataType == IHMMediaFilter.EnumIHMMediaFilterDataType.Command) {
            // Commands carry a MediaPayload and data carries a DvrPacket; any other payload type
            // fails the cast.
            command((MediaPayload) data._Data);
        } else {
            receive((DvrPacket) data._Data);
        }
        return true;
    }

    private void command(MediaPayload payload) {
        Object argument = payload.argument;
        // The argument type depends on the command. The talk pair takes a Byte, relay and PTZ
        // query take an Integer, and PTZ, config, password, external hardware and talk audio take
        // a byte array. 35QDR takes a Calendar. Unknown commands are ignored.
        switch (payload.command) {
            case "35RTR1":
                send(TALK, 1, (Byte) argument, null);
                break;
            case "35RTR2":
                send(TALK, 0, (Byte) argument, null);
                break;
            case "35TD":
                byte[] frame = (byte[]) argument;
                // Talk audio does not go through send, so closed is checked here. The frame length
                // is passed as the block size.
                if (!closed) {
                    notifyObserver("SC1", PacketUtils.buildArPacket((short) 1, (short) frame.length, (short) 0, 0, 0, frame));
                }
                break;
            case "35R1":
                send(RELAY, 0, (Integer) argument, null);
                break;
            case "35P1":
                send(PTZ, 0, 0, (byte[]) argument);
                break;
            case "35QPT":
                send(PTZ_QUERY, 0, (Integer) argument, null);
                break;
            case "35QAD":
                send(QUERY_CONFIG, 0, 0, null);
                break;
            case "35SSS":
                send(SET_CONFIG, 0, 0, (byte[]) argument);
                break;
            case "35SS2":
                send(SET_PASSWORD, 0, 0, (byte[]) argument);
                break;
            case "35SEHS":
                send(SET_EXT_HW, 0, 0, (byte[]) argument);
                break;
            case "35QDR":
                // The day's first second in the DVR's wall-clock time, as MonthView counts it.
                Calendar day = (Calendar) ((Calendar) argument).clone();
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                // Adding the raw offset counts wall-clock seconds. Example: a midnight at epoch
                // second 57600 with an offset of 28800 seconds gives a dayStart of 86400. The
                // offset comes from the Calendar's own zone, while the answer subtracts
                // timeZone's, so the two agree when the Calendar uses the DVR's zone.
                dayStart = (int) ((day.getTimeInMillis() + day.getTimeZone().getRawOffset()) / 1000);
                send(QUERY_DAY, 0, dayStart, null);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- answers

    private void receive(DvrPacket packet) {
        String category = packet.getCategory();
        // Packets other than commands are either forwarded to the pins or dropped here.
        if (!category.equals(DvrPacket.PacketType.HMPacketCMD.toString())) {
            if (category.equals(DvrPacket.PacketType.HMPacketVData.toString())
                    || category.equals(DvrPacket.PacketType.HMPacketAData.toString())
                    || category.equals(DvrPacket.PacketType.HMPacketJobFinish.toString())) {
                // toArray takes a snapshot, so a pin removed during delivery does not break the
                // loop. Every pin receives the same packet object.
                for (Object pin : pins.toArray()) {
                    ((IHMMediaFilter) pin).putData(new CHMMediaData(getID(), "35S", IHMMediaFilter.EnumIHMMediaFilterDataType.Data, packet));
                }
            }
            return;
        }
        // Missing fields read as 0. A packet without a payload gets an empty array, so the
        // handlers below never see null.
        int value = packet.getInt("P2F4", 0);
        byte[] data = packet.getPayload();
        if (data == null) {
            data = new byte[0];
        }
        // The code field picks the handler, and unknown codes are ignored.
        switch (packet.getShort("P2F1", (short) 0)) {
            case INFO:
                readInfo(data);
                break;
            case CONFIG:
                readConfig(data);
                // A CONFIG that arrives before READY only updates the fields. The three events are
                // raised only once the session is ready.
                if (ready) {
                    notifyObserver("35MSC", null);
                    notifyObserver("35SSC", null);
                    notifyObserver("35REHS", null);
                }
                break;
            case USERS:
                // At most 1280 bytes are copied; a shorter answer leaves the rest of the table as
                // it was.
                System.arraycopy(data, 0, userTable, 0, Math.min(data.length, userTable.length));
                break;
            case READY:
                // Mode 1 marks the session ready, and modes 2 and 3 register push. Mode 4 and any
                // other mode do nothing here.
                if (connectMode == 1) {
                    ready = true;
                    notifyObserver("SC2", null);
                } else if (connectMode == 2 || connectMode == 3) {
                    sendPushRegistration();
                }
                break;
            case RELAY_STATE:
                PacketFlags flags = new PacketFlags();
                // Example: value 0x105 gives data[1] = 0x05, which means relays 0 and 2. Only the
                // low byte reaches 35SS1, while 35SS2 gets the whole int as 05 01 00 00, padded to
                // 32 bytes.
                flags.data = new byte[] {0, (byte) value};
                notifyObserver("35SS1", flags);
                RelayStatus relays = new RelayStatus();
                relays.data = Arrays.copyOf(ints(value), 32);
                notifyObserver("35SS2", relays);
                break;
            case DOOR_STATE:
                ChannelStatus door = new ChannelStatus();
                // The first 16 bytes are kept, zero-padded when the payload is shorter.
                door.data = Arrays.copyOf(data, 16);
                notifyObserver("35DBS", door);
                break;
            case ALARM:
                // Passes on 8 bytes, the two ints, zero-padded.
                notifyObserver("35DAS", Arrays.copyOf(data, 8));
                break;
            case REFRESH:
                notifyObserver("35DRC", null);
                break;
            case RELAY_CAPS:
                // Merged without clearing, so keys in this answer overwrite those from INFO and
                // all others stay.
                info.putAll(properties(data));
                notifyObserver("SC4", null);
                break;
            case TALK:
                // Any nonzero value counts as accepted.
                notifyObserver("35TRA", value != 0);
                break;
            case SET_PASSWORD:
                // Only the low byte of the value is passed on.
                notifyObserver("35SPA", (byte) value);
                break;
            case QUERY_DAY:
                HourlyRecordMap records = new HourlyRecordMap();
                records.setTimeZone(timeZone);
                // Turns the wall-clock dayStart back into real seconds. Example: a dayStart of
                // 86400 with an offset of 28800000 ms gives first 57600 and a last second of
                // 143999.
                int first = dayStart - timeZone.getRawOffset() / 1000;
                records.parseRecords(data, first, first + 86399, dayStart);
                notifyObserver("35DL", records.getHourMask());
                break;
            case PUSH:
                notifyObserver("PN1", value);
                break;
            case QUERY_EVENT_FILE:
                if (eventFileDir != null) {
                    // Each answer overwrites the file eventfile in that folder. A write failure
                    // ends the handler here, so 35EF is not raised.
                    try (FileOutputStream out = new FileOutputStream(new File(eventFileDir, "eventfile"))) {
                        out.write(data);
                    } catch (IOException e) {
                        return;
                    }
                    notifyObserver("35EF", null);
                }
                break;
            case MONTH:
                MonthRecordMap days = new MonthRecordMap();
                // Uses 12 bytes, the three ints, zero-padded; value is stored as the query time.
                days.parse(Arrays.copyOf(data, 12));
                days.setQueryTime(value);
                notifyObserver("35UDM", days);
                break;
            default:
                break;
        }
    }

    private static Properties properties(byte[] data) {
        Properties values = new Properties();
        try {
            // ISO-8859-1 maps each byte to one char, the same mapping Properties.load uses for a
            // byte stream.
            values.load(new StringReader(new String(data, StandardCharsets.ISO_8859_1)));
        } catch (IOException e) {
            // a StringReader does not fail
        }
        return values;
    }

    private void readInfo(byte[] data) {
        // Clearing first drops keys left from an earlier INFO.
        info.clear();
        info.putAll(properties(data));
        String id = info.getProperty("ID", "");
        // On a mismatch, 35WM is raised and the session closes before any field changes.
        if (expectedId != null && !expectedId.equals(id)) {
            notifyObserver("35WM", null);
            disconnect();
            return;
        }
        // Each count is the first comma-separated value of its key, so a missing CH gives 0
        // channels and an empty titles array.
        channelCount = getCapability("CH", 0);
        audioCount = getCapability("AU", 0);
        relayCount = getCapability("RL", 0);
        rcState = getCapability("RC", 0);
        titles = new String[channelCount];
        for (int i = 0; i < channelCount; i++) {
            // Channels without a VT name get CH1, CH2 and so on, and slots without an SN name get
            // Alarm 1 to Alarm 10.
            titles[i] = info.getProperty("VT" + (i + 1), "CH" + (i + 1));
        }
        slotNames = new String[10];
        for (int i = 0; i < 10; i++) {
            slotNames[i] = info.getProperty("SN" + (i + 1), "Alarm " + (i + 1));
        }
        String version = info.getProperty("FV", "");
        String[] parts = version.split("\\.");
        try {
            versionBuild = Integer.parseInt(parts[parts.length - 1]);
        } catch (NumberFormatException e) {
            versionBuild = 0;
        }
        // The events are raised after every field is set, so observers read the new counts.
        notifyObserver("35FV", version);
        notifyObserver("35HC", getCapability("HC", 0));
        notifyObserver("35VT", titles);
        notifyObserver("35RCE", null);
    }

    private void readConfig(byte[] image) {
        // A shorter image is ignored as a whole, since the offsets below need at least 5156 bytes.
        if (image.length < 5156) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        motionFlags = Arrays.copyOfRange(image, 0xa90, 0xa90 + 16);
        // Reads an unaligned little-endian int at 0xaa3.
        sensorMask = buffer.getInt(0xaa3);
        // The byte is sign-extended, so stored values above 127 become negative.
        alarmSwitch = image[0xb3d];
        slots = Arrays.copyOfRange(image, 0xb3e, 0xb3e + 10);
        coaxPtzFlags = LookupTables.copyBlock16(image);
        // A new zone object replaces the old one on every CONFIG.
        timeZone = new SimpleTimeZone(LookupTables.utcOffsetMillis(LookupTables.readTimeZoneIndex(image)), "DVR");
        startTime = LookupTables.readIntSlot(0, image);
        enabledSlots = LookupTables.readIntSlot(1, image);
        slotStates = LookupTables.readIntSlot(2, image);
        alarmState = LookupTables.readIntSlot(3, image);
    }

    private void sendPushRegistration() {
        byte[][] texts = {notifyToken.getBytes(StandardCharsets.ISO_8859_1),
                notifyPhoneId.getBytes(StandardCharsets.ISO_8859_1), notifyKey.getBytes(StandardCharsets.ISO_8859_1)};
        int filters = filterData == null ? 0 : filterData.length;
        // The 6 extra bytes hold the three short lengths. Example: token ab, an empty phone id,
        // key k and no filters give 9 bytes: 02 00 a b 00 00 01 00 k.
        ByteBuffer buffer = ByteBuffer.allocate(6 + texts[0].length + texts[1].length + texts[2].length + filters)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (byte[] text : texts) {
            buffer.putShort((short) text.length).put(text);
        }
        if (filterData != null) {
            buffer.put(filterData);
        }
        // Value 1 turns push on in mode 2, and 0 turns it off in mode 3.
        send(PUSH, 0, connectMode == 2 ? 1 : 0, buffer.array());
    }

    // ---------------------------------------------------------------- filter

    @Override
    public boolean checkAccept(IHMMediaFilter.EnumIHMMediaFilterDataType type, String tag) {
        // putData relies on this to reject every other tag and type pair.
        return (type == IHMMediaFilter.EnumIHMMediaFilterDataType.Data && "H35".equals(tag))
                || (type == IHMMediaFilter.EnumIHMMediaFilterDataType.Command && "35C".equals(tag));
    }

    @Override
    public ArrayList enumCapability() {
        ArrayList list = new ArrayList();
        // Lists the two accepted inputs, with no data attached.
        list.add(new CHMMediaData(getID(), "H35", IHMMediaFilter.EnumIHMMediaFilterDataType.Data, null));
        list.add(new CHMMediaData(getID(), "35C", IHMMediaFilter.EnumIHMMediaFilterDataType.Command, null));
        return list;
    }
}
