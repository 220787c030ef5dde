/*
 * Encoder state between encode calls; a new instance starts at predictor 0 and index 0.
 */
package tw.com.ixvatia.dvr.codec;

/**
 * IMA ADPCM coder state: the predicted sample and the index into the step table.
 */
public class AdpcmState {
    public short predictor;
    public byte stepIndex;
}
