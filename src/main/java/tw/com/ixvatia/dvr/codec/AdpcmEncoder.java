/*
 * Compresses PCM to 4-bit IMA ADPCM. Each sample is predicted from the previous decoded value, and
 * the difference is quantized against a step size that adapts through the two tables. The returned
 * AdpcmState carries the predictor and step index into the next call, so consecutive frames stay
 * one continuous stream.
 */
package tw.com.ixvatia.dvr.codec;

/**
 * IMA ADPCM encoder for the talk frames: 16-bit little-endian mono samples in, one 4-bit code per
 * sample out, the first sample of each pair in the low nibble.
 */
public final class AdpcmEncoder {
    static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    static final int[] STEP_TABLE = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
            37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253,
            279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
            1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
            7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
            27086, 29794, 32767};

    /**
     * Encodes pcm (channels interleaved samples; only the first channel is coded) into out, two
     * samples a byte, starting from state. Returns the state after the last sample.
     */
    public static AdpcmState encode(byte[] pcm, byte[] out, int channels, AdpcmState state) {
        int predictor = state.predictor;
        int index = state.stepIndex;
        // Takes the smaller of what pcm holds and what out can hold. For example, 320 bytes of
        // stereo give 80 samples, which fill 40 out bytes.
        int samples = Math.min(pcm.length / (2 * channels), out.length * 2);
        for (int i = 0; i < samples; i++) {
            int at = 2 * i * channels;
            // Rebuilds the sample from its low byte and then its high byte; the short cast
            // restores its sign.
            int diff = (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8)) - predictor;
            int step = STEP_TABLE[index];
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            // Starting from step/8, delta grows by each step whose bit is set. That makes it the
            // value a decoder rebuilds, so both predictors stay equal.
            int delta = step >> 3;
            // Example at index 0 with diff 10: step 7 sets bit 4 and leaves 3; step 3 sets bit 2
            // and leaves 0; step 1 sets nothing. The result is code 6 with delta 0+7+3=10.
            for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
                if (diff >= step) {
                    code |= bit;
                    diff -= step;
                    delta += step;
                }
            }
            predictor = Math.max(-32768, Math.min(32767, predictor + ((code & 8) != 0 ? -delta : delta)));
            // Clamped to 0..88, the bounds of STEP_TABLE.
            index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
            // An even sample overwrites the byte, which also clears its old high nibble. An odd
            // sample keeps that low nibble and adds its own above it. With an odd count, the last
            // byte's high nibble stays 0.
            out[i / 2] = (byte) ((i & 1) == 0 ? code : (out[i / 2] & 0x0f) | (code << 4));
        }
        AdpcmState next = new AdpcmState();
        next.predictor = (short) predictor;
        next.stepIndex = (byte) index;
        return next;
    }
}
