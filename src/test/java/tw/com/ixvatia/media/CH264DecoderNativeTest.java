package tw.com.ixvatia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.ixvatia.dvr.codec.AdpcmEncoder;
import tw.com.ixvatia.dvr.codec.AdpcmState;

@RunWith(RobolectricTestRunner.class)
public class CH264DecoderNativeTest {
    private final CH264Decoder decoder = new CH264Decoder(RuntimeEnvironment.getApplication());

    @Test
    public void decodesAccessUnitsIntoNewBitmapsOfTheLatestPicture() {
        decoder.InitialCodec(1920);
        decoder.ReleaseDecoderChannel(3);
        assertEquals(0, decoder.InitialDecoderChannel(3, 0));
        assertNull(decoder.ReadPic(3));
        H264Encoder encoder = H264Encoder.createH264Encoder();
        int[] colours = {Color.rgb(200, 40, 40), Color.rgb(30, 60, 220)};
        for (int colour : colours) {
            // the first is a key frame (SPS, PPS, IDR), the next a P frame
            byte[] unit = encode(encoder, colour);
            assertEquals(unit.length, decoder.DecoderNalChannel(3, unit, unit.length));
            Bitmap picture = (Bitmap) decoder.ReadPic(3);
            assertEquals(160, picture.getWidth());
            assertEquals(120, picture.getHeight());
            int centre = picture.getPixel(80, 60);
            assertEquals(Color.red(colour), Color.red(centre), 12);
            assertEquals(Color.green(colour), Color.green(centre), 12);
            assertEquals(Color.blue(colour), Color.blue(centre), 12);
            assertEquals(255, Color.alpha(centre));
        }
        assertNull(decoder.ReadPic(4));
        decoder.ReleaseDecoderChannel(3);
    }

    @Test
    public void decodesTheAdpcmBlocksOfTheEncoder() {
        // a 400 Hz tone over two blocks; the second block starts from the state the first left
        byte[] pcm = new byte[1920];
        for (int i = 0; i < 960; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        byte[] codes = new byte[240];
        AdpcmState state = AdpcmEncoder.encode(Arrays.copyOf(pcm, 960), codes, 1, new AdpcmState());
        ByteBuffer block = ByteBuffer.allocate(248);
        block.put(new byte[] {0x00, 0x01, 0x7A, 0x00});
        block.put((byte) state.predictor).put((byte) (state.predictor >> 8)).put(state.stepIndex).put((byte) 0);
        AdpcmEncoder.encode(Arrays.copyOfRange(pcm, 960, 1920), codes, 1, state);
        block.put(codes);
        byte[] out = new byte[1024];
        assertEquals(960, decoder.DecodeAdpcm(block.array(), out));
        for (int i = 0; i < 480; i++) {
            short tone = (short) ((pcm[960 + 2 * i] & 0xff) | (pcm[961 + 2 * i] << 8));
            short got = (short) ((out[2 * i] & 0xff) | (out[2 * i + 1] << 8));
            assertTrue("sample " + i + ": " + got + " for " + tone, Math.abs(got - tone) < 800);
        }
    }

    /** One access unit of a 160x120 picture of one colour (limited-range BT.601, as the decoder reads it). */
    private static byte[] encode(H264Encoder encoder, int colour) {
        int r = Color.red(colour), g = Color.green(colour), b = Color.blue(colour);
        int[] yuv = {
                (int) Math.round(16 + 0.257 * r + 0.504 * g + 0.098 * b),
                (int) Math.round(128 - 0.148 * r - 0.291 * g + 0.439 * b),
                (int) Math.round(128 + 0.439 * r - 0.368 * g - 0.071 * b)};
        Picture picture = Picture.create(160, 120, ColorSpace.YUV420J);
        for (int plane = 0; plane < 3; plane++) {
            // jcodec keeps samples as value - 128
            Arrays.fill(picture.getPlaneData(plane), (byte) (yuv[plane] - 128));
        }
        ByteBuffer data = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
        byte[] unit = new byte[data.remaining()];
        data.get(unit);
        return unit;
    }
}
