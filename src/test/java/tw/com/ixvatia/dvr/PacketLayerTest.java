/*
 * Tests the packet layer. A PacketCollector whose output filter accepts only the H35 tag stores
 * each DvrPacket it delivers, so the tests can check how raw byte chunks are cut into packets. A
 * second test checks that NetClient reports a closed connection exactly once. A third compares the
 * two command-packet builders byte for byte.
 */
package tw.com.ixvatia.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ixvatia.common.CHMMediaData;
import tw.com.ixvatia.common.IHMMediaFilter;

@RunWith(RobolectricTestRunner.class)
public class PacketLayerTest {
    private final List<DvrPacket> received = new ArrayList<>();
    private final PacketCollector collector = new PacketCollector();

    public PacketLayerTest() {
        // Attached in the constructor; JUnit makes a new instance for each test, so every test
        // starts with an empty received list and its own collector.
        collector.connectOutput(new AbstractMediaFilter() {
            @Override
            public boolean checkAccept(IHMMediaFilter.EnumIHMMediaFilterDataType type, String tag) {
                // Only the H35 tag is accepted, so this filter is the collector's output for that
                // tag.
                return tag.equals("H35");
            }

            @Override
            protected void deliver(CHMMediaData data) {
                received.add((DvrPacket) data._Data);
            }

            @Override
            public java.util.ArrayList enumCapability() {
                return null;
            }
        });
    }

    private void feed(byte[] all, int from, int to) {
        byte[] chunk = java.util.Arrays.copyOfRange(all, from, to);
        collector.putData(new CHMMediaData(0, "Raw", IHMMediaFilter.EnumIHMMediaFilterDataType.Data, chunk));
    }

    @Test
    public void packetsAreReassembledAcrossChunksAfterTheHttpHeader() throws Exception {
        byte[] video = new byte[40];
        // Byte 4 is the whole packet's length, 40, little-endian. The payload then starts at byte
        // 24, so video[39] is read back as payload[15].
        byte[] header = {'H', 'V', 'R', (byte) 0xff, 40, 0, 0, 0, 0, 3, (byte) 0x80, 0};
        System.arraycopy(header, 0, video, 0, header.length);
        video[39] = 0x55;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write("HTTP/1.0 200 OK\r\nServer: dvr\r\n\r\n".getBytes("ISO-8859-1"));
        stream.write(video);
        stream.write(new byte[] {'H', 'G', 'P', (byte) 0xff, 28, 0, 0, 0}); // GPS, no reader: skipped
        stream.write(new byte[20]);
        stream.write(PacketUtils.buildCommandPacket((short) 0x0101, (byte) 2, (byte) 0, 7, new byte[] {9, 8}));
        byte[] all = stream.toByteArray();
        // Counts back from the end past the video packet (40 bytes), the GPS packet (28) and the
        // command packet (18: a 16-byte header plus a 2-byte payload); this leaves the length of
        // the HTTP header.
        int headerEnd = all.length - video.length - 28 - 18;
        // first chunk ends inside the video packet's header, the second inside the command packet
        feed(all, 0, headerEnd + 5);
        feed(all, headerEnd + 5, all.length - 3);
        feed(all, all.length - 3, all.length);

        assertEquals(2, received.size());
        assertEquals(DvrPacket.PacketType.HMPacketVData.toString(), received.get(0).getCategory());
        assertEquals(3, received.get(0).getByte("P7F2", (byte) 0));
        assertEquals(0x55, received.get(0).getPayload()[15]);
        DvrPacket command = received.get(1);
        assertEquals(0x0101, command.getShort("P2F1", (short) 0));
        assertEquals(7, command.getInt("P2F4", 0));
        assertArrayEquals(new byte[] {9, 8}, command.getPayload());
        assertEquals(-1, collector.getHttpStatus());
    }

    @Test
    public void theDeviceClosingTheConnectionIsReportedOnce() throws Exception {
        java.net.ServerSocket device = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        media.net.NetClient client = new media.net.NetClient();
        java.util.concurrent.atomic.AtomicInteger failed = new java.util.concurrent.atomic.AtomicInteger();
        // The observer is registered for "Net recv fail" events only, so the counter counts only
        // those.
        client.addObserver((source, event, data) -> failed.incrementAndGet(), "Net recv fail");
        assertTrue(client.connect(new java.net.InetSocketAddress("127.0.0.1", device.getLocalPort())));
        // The device accepts the connection and closes it at once, so the client sees the peer end
        // the connection.
        device.accept().close();
        // Gives the client's receive side time to notice the close before close() runs; that call
        // must not report a second failure.
        Thread.sleep(500);
        client.close();
        assertEquals(1, failed.get());
        device.close();
    }

    @Test
    public void commandPacketsAreLittleEndianInBothBuilders() {
        byte[] plain = PacketUtils.buildCommandPacket((short) 0x7969, (byte) 6, (byte) 0, 0x01020304, new byte[12]);
        byte[] range = PacketUtils.buildCommandPacketRange((short) 0x7969, (byte) 6, (byte) 0, 0x01020304, new byte[20], 0, 12);
        // The range builder, given the first 12 of 20 bytes, must produce exactly what the plain
        // builder produces from 12 bytes.
        assertArrayEquals(range, plain);
        // 28 is 16 header bytes plus a 12-byte payload. 0x7969 is stored as 69 79 and 0x01020304
        // as 04 03 02 01, both low byte first.
        assertArrayEquals(new byte[] {'H', 'C', 'M', (byte) 0xff, 28, 0, 0, 0, 0x69, 0x79, 6, 0, 4, 3, 2, 1},
                java.util.Arrays.copyOf(plain, 16));
    }
}
