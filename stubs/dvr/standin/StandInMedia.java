package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import tw.com.ixvatia.dvr.codec.AdpcmEncoder;
import tw.com.ixvatia.dvr.codec.AdpcmState;

/**
 * Stands in for the DVR's cameras, encoders and speaker: pictures of one solid colour per channel
 * encoded as H.264 (Baseline, jcodec), tones coded as IMA ADPCM, and the decoder of the talk audio
 * that the app sends up.
 */
final class StandInMedia {
    /**
     * Live colours (RGB) by channel: 0 red, 1 green, 2 blue, 3 yellow, 4 cyan, 5 magenta, 6 white,
     * 7 orange, 8 violet, 9 dark green, 10 maroon, 11 navy, 12 olive, 13 teal, 14 pink, 15 lime.
     */
    static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff, 0xff00ff, 0xffffff,
            0xff8000, 0x8000ff, 0x008000, 0x800000, 0x000080, 0x808000, 0x008080, 0xff0080, 0x80ff00};
    /** Colour of the recorded pictures (playback) on every channel: grey. */
    static final int RECORDED = 0x808080;
    /** Frames per group of pictures; the first is the key frame (SPS, PPS, IDR). */
    static final int GOP = 5;
    /** Tone of audio channel ch: 300 + 200 * ch Hz. */
    static final int TONE_BASE = 300, TONE_STEP = 200;
    static final int BLOCK = 248, SAMPLES = 480;

    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
            37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253,
            279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
            1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
            7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
            27086, 29794, 32767};

    private static final Map<String, byte[][]> gops = new HashMap<>();

    /**
     * The GOP access units (Annex-B) of a picture of one colour: 320x240 for quality 0 (HQ),
     * 160x120 for quality 1 (LQ). Encoded once and kept.
     */
    static synchronized byte[][] gop(int rgb, int quality) {
        return gops.computeIfAbsent(rgb + "/" + quality, key -> encode(rgb, quality == 0 ? 320 : 160, quality == 0 ? 240 : 120));
    }

    private static byte clamp(double value) {
        return (byte) (Math.max(0, Math.min(255, Math.round(value))) - 128);
    }

    private static byte[][] encode(int rgb, int width, int height) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        // BT.601 studio range, what a decoder assumes without colour signalling; jcodec keeps value - 128
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        Arrays.fill(picture.getPlaneData(0), clamp(16 + 0.257 * r + 0.504 * g + 0.098 * b));
        Arrays.fill(picture.getPlaneData(1), clamp(128 - 0.148 * r - 0.291 * g + 0.439 * b));
        Arrays.fill(picture.getPlaneData(2), clamp(128 + 0.439 * r - 0.368 * g - 0.071 * b));
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(GOP);
        byte[][] frames = new byte[GOP][];
        for (int i = 0; i < GOP; i++) {
            ByteBuffer data = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
            frames[i] = new byte[data.remaining()];
            data.get(frames[i]);
        }
        return frames;
    }

    /**
     * Writes one 248-byte block of the channel's tone, samples from first on, into block at
     * offset: 00 01 7A 00, predictor, step index, 0, then 480 samples, the first in the low nibble.
     * Returns the coder state for the next block.
     */
    static AdpcmState toneBlock(int channel, long first, AdpcmState state, byte[] block, int offset) {
        ByteBuffer pcm = ByteBuffer.allocate(SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
        double hz = TONE_BASE + TONE_STEP * channel;
        for (int i = 0; i < SAMPLES; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * (first + i) / 8000)));
        }
        ByteBuffer head = ByteBuffer.wrap(block, offset, 8).order(ByteOrder.LITTLE_ENDIAN);
        head.put(new byte[] {0, 1, 0x7a, 0}).putShort(state.predictor).put(state.stepIndex).put((byte) 0);
        byte[] codes = new byte[SAMPLES / 2];
        AdpcmState next = AdpcmEncoder.encode(pcm.array(), codes, 1, state);
        System.arraycopy(codes, 0, block, offset + 8, codes.length);
        return next;
    }

    /** Decodes one 248-byte block at offset into 480 samples. */
    static short[] decodeBlock(byte[] block, int offset) {
        int predictor = (short) ((block[offset + 4] & 0xff) | block[offset + 5] << 8);
        int index = Math.max(0, Math.min(88, block[offset + 6]));
        short[] samples = new short[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            int code = block[offset + 8 + i / 2] >> ((i & 1) * 4) & 0x0f;
            int step = STEP_TABLE[index];
            int delta = step >> 3;
            if ((code & 4) != 0) delta += step;
            if ((code & 2) != 0) delta += step >> 1;
            if ((code & 1) != 0) delta += step >> 2;
            predictor = Math.max(-32768, Math.min(32767, predictor + ((code & 8) != 0 ? -delta : delta)));
            index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
            samples[i] = (short) predictor;
        }
        return samples;
    }
}
