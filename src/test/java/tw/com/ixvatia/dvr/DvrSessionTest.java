package tw.com.ixvatia.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import media.net.NetClient;
import standin.DvrStandIn;
import tw.com.ixvatia.common.CHMMediaData;
import tw.com.ixvatia.common.IHMMediaFilter;
import tw.com.ixvatia.common.IObserver;

/**
 * The DVR session through the app's own chain (as DecoderActivity.initSession builds it) against
 * the stand-in DVR on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrSessionTest {
    private static final Object NONE = new Object();
    private final DvrStandIn standIn = new DvrStandIn();
    private final Map<String, BlockingQueue<Object>> events = new ConcurrentHashMap<>();
    private final BlockingQueue<DvrPacket> pinned = new LinkedBlockingQueue<>();
    private final NetClient netClient = new NetClient();
    private final PacketCollector netParser = new PacketCollector();
    private final DvrMediaFilter dvrClient = new DvrMediaFilter();
    private final MediaQueueFilter commandSender = new MediaQueueFilter();
    private int port;

    private final IObserver observer = (source, event, arg) -> {
        if (event.equals("SC3")) {
            try {
                netClient.connect((InetSocketAddress) arg);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        events.computeIfAbsent(event, key -> new LinkedBlockingQueue<>()).add(arg == null ? NONE : arg);
    };

    @Before
    public void startSession() throws Exception {
        port = standIn.start("127.0.0.1", 0);
        netClient.connectOutput(netParser);
        netParser.connectOutput(dvrClient);
        netParser.addObserver(observer, "Net recv fail");
        for (String event : new String[] {"SC2", "SC3", "35HC", "35SS2", "35UDM"}) {
            dvrClient.addObserver(observer, event);
        }
        dvrClient.addObserver(commandSender, "SC1");
        commandSender.connectOutput(netClient);
        dvrClient.insertPin(new AbstractMediaFilter() {
            @Override
            public boolean checkAccept(IHMMediaFilter.EnumIHMMediaFilterDataType type, String tag) {
                return type == IHMMediaFilter.EnumIHMMediaFilterDataType.Data && tag.equals("35S");
            }

            @Override
            protected void deliver(CHMMediaData data) {
                pinned.add((DvrPacket) data._Data);
            }

            @Override
            public ArrayList enumCapability() {
                return null;
            }
        }, true);
    }

    @After
    public void stopSession() throws Exception {
        netClient.close();
        standIn.stop();
    }

    private Object await(String event) throws InterruptedException {
        Object arg = events.computeIfAbsent(event, key -> new LinkedBlockingQueue<>()).poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + event, arg);
        return arg;
    }

    private void login(String user, String password) {
        assertTrue(dvrClient.setServer("127.0.0.1", port, user, password));
        dvrClient.connect();
    }

    private void command(String command, Object argument) {
        MediaPayload payload = new MediaPayload();
        payload.command = command;
        payload.argument = argument;
        dvrClient.putData(new CHMMediaData(0, "35C", IHMMediaFilter.EnumIHMMediaFilterDataType.Command, payload));
    }

    @Test
    public void loginReachesReadyWithTheDvrsChannelsAndCapabilities() throws Exception {
        standIn.info.setProperty("CH", "8");
        standIn.info.setProperty("RP02", "7");
        login("admin", "1234");
        await("SC2");
        assertEquals(8, dvrClient.getStringCount());
        assertEquals(4, dvrClient.getBlockSize());
        assertEquals(7, dvrClient.getCapability("RP02", 0));
        assertEquals(0x110000, await("35HC"));
        assertEquals("admin", dvrClient.getUserName(0));
        assertTrue(standIn.waitFor(() -> standIn.openSessions.get() == 1, 5000));
    }

    @Test
    public void wrongPasswordEndsInUnauthorized() throws Exception {
        login("admin", "wrong");
        await("Net recv fail");
        assertEquals(401, netParser.getHttpStatus());
        assertEquals(0, dvrClient.getStringCount());
    }

    @Test
    public void videoOfTheAskedChannelsReachesThePinKeyFrameFirst() throws Exception {
        login("admin", "1234");
        await("SC2");
        // channels 0 and 1 in HQ, channel 2 in LQ
        dvrClient.applySettings(0x3 | 0x40000, 0, 1, 0);
        int[] quality = {-1, -1, -1, -1};
        while (quality[0] < 0 || quality[1] < 0 || quality[2] < 0) {
            DvrPacket packet = pinned.poll(10, TimeUnit.SECONDS);
            assertNotNull("no video", packet);
            if (!packet.getCategory().equals(DvrPacket.PacketType.HMPacketVData.toString())) {
                continue;
            }
            int channel = packet.getByte("P7F2", (byte) 0);
            if (quality[channel] < 0) {
                assertTrue("key frame first on " + channel, (packet.getByte("P7F3", (byte) 0) & 0x80) != 0);
                byte[] unit = packet.getPayload();
                assertEquals("Annex-B, SPS first", 0x00000107, (unit[0] << 24 | unit[1] << 16 | unit[2] << 8 | unit[3]) << 8 | unit[4] & 0x1f);
                quality[channel] = packet.getByte("P7F8", (byte) 0) & 0x0f;
            }
        }
        assertArrayEquals(new int[] {0, 0, 1, -1}, quality);
    }

    @Test
    public void relayAndPtzCommandsChangeTheDvr() throws Exception {
        login("admin", "1234");
        await("SC2");
        await("35SS2");
        command("35R1", 2);
        RecordHeader relays = (RecordHeader) await("35SS2");
        assertEquals(4, relays.data[0]);
        assertEquals(4, standIn.relays);
        command("35P1", new byte[] {1, (byte) 0x80, 0, 1, 0});
        assertTrue(standIn.waitFor(() -> standIn.ptz.size() == 1, 5000));
        assertArrayEquals(new byte[] {1, (byte) 0x80, 0, 1, 0}, standIn.ptz.get(0));
        assertTrue(standIn.ptzLocked);
    }

    @Test
    public void monthQueryAnswersTheRecordedDays() throws Exception {
        Calendar march = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        march.clear();
        march.set(2024, Calendar.MARCH, 3, 10, 0);
        long third = march.getTimeInMillis() / 1000;
        standIn.recordings.clear();
        standIn.recordings.add(new long[] {third, third + 600});
        standIn.recordings.add(new long[] {third + 14 * 86400, third + 14 * 86400 + 60});
        login("admin", "1234");
        await("SC2");
        commandSender.update(null, "SC1", PacketUtils.buildCommandPacket((short) 0x6969, (byte) 0, (byte) 0, (int) third, null));
        ParsedHeader days = (ParsedHeader) await("35UDM");
        assertEquals(1 << 2 | 1 << 16, days.d0);
    }
}
