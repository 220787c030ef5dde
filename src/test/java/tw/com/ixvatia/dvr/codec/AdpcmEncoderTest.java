package tw.com.ixvatia.dvr.codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdpcmEncoderTest {
    @Test
    public void samplesAreCodedLowNibbleFirstAndTheStateCarriesOn() {
        // 1000, 1000, -1000 from a zero state: codes 7 (predictor 11, index 8), 7 (predictor 41,
        // index 16), then a negative step
        byte[] pcm = {(byte) 0xe8, 0x03, (byte) 0xe8, 0x03, 0x18, (byte) 0xfc, 0, 0};
        byte[] out = new byte[2];
        AdpcmState state = AdpcmEncoder.encode(pcm, out, 1, new AdpcmState());
        assertEquals(0x77, out[0] & 0xff);
        // -1000 at step 34 gives code 15 (predictor -22, index 24); 0 at step 73 gives code 1
        assertEquals(0x1f, out[1] & 0xff);
        assertEquals(5, state.predictor);
        assertEquals(23, state.stepIndex);
    }
}
