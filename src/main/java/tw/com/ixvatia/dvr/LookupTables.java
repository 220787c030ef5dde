package tw.com.ixvatia.dvr;

/**
 * Provides static accessors that pull single values or small blocks from fixed offsets in a
 * caller-supplied byte image, plus a table mapping a byte index to a UTC offset. Nothing is cached
 * or stored, so each call reads the image as it is at that moment. An image too short for an
 * offset throws ArrayIndexOutOfBoundsException.
 */
public abstract class LookupTables {

    /** UTC offsets in milliseconds. */
    public static final int[] utcOffsetsMillis = {-43200000, -39600000, -36000000, -32400000, -28800000,
            -25200000, -21600000, -18000000, -16200000, -14400000, -12600000, -10800000, -7200000, -3600000, 0,
            3600000, 7200000, 10800000, 12600000, 14400000, 16200000, 18000000, 19800000, 20700000, 21600000,
            23400000, 25200000, 28800000, 32400000, 34200000, 36000000, 39600000, 43200000, 46800000};

    public static byte readTimeZoneIndex(byte[] image) {
        return image[4887];
    }

    public static byte[] copyBlock16(byte[] image) {
        byte[] block = new byte[16];
        // Copies image[4132] through image[4147] into a new array, so later changes to the image
        // do not reach the returned block.
        for(int index = 0; index < 16; ++index)
            block[index] = image[index + 4132];
        return block;
    }

    /**
     * The four table readers use bases 16 apart (5092, 5108, 5124, 5140) and add index directly to
     * the base.
     */
    public static byte readSecondTableByte(int index, byte[] image) {
        return image[index + 5108];
    }

    public static byte readFirstTableByte(int index, byte[] image) {
        return image[index + 5092];
    }

    public static byte readThirdTableByte(int index, byte[] image) {
        return image[index + 5124];
    }

    public static byte readFourthTableByte(int index, byte[] image) {
        return image[index + 5140];
    }

    public static int readIntSlot(int index, byte[] image) {
        // Each slot is a 32-bit little-endian int, with slot n starting at 4804 + 4n; for example,
        // slot 2 reads bytes 4812 to 4815. Any index outside 0..3 returns 0.
        switch(index) {
            case 0:
                return image[4807] << 24 & 0xff000000
                        | image[4806] << 16 & 0xff0000
                        | image[4805] << 8 & 0xff00
                        | image[4804] & 0xff;
            case 1:
                return image[4811] << 24 & 0xff000000
                        | image[4810] << 16 & 0xff0000
                        | image[4809] << 8 & 0xff00
                        | image[4808] & 0xff;
            case 2:
                return image[4815] << 24 & 0xff000000
                        | image[4814] << 16 & 0xff0000
                        | image[4813] << 8 & 0xff00
                        | image[4812] & 0xff;
            case 3:
                return image[4819] << 24 & 0xff000000
                        | image[4818] << 16 & 0xff0000
                        | image[4817] << 8 & 0xff00
                        | image[4816] & 0xff;
        }
        return 0;
    }

    public static boolean readBoolSlot(int index, byte[] image) {
        return image[index + 4699] != 0;
    }

    public static int readPackedBits(byte[] image) {
        // Four bytes are shifted into bit positions 3 down to 0 and ORed together. If each holds 0
        // or 1, bytes 4917..4914 = 1, 0, 1, 1 give 0b1011, which is 11.
        return image[4917] << 3 | image[4916] << 2 | image[4915] << 1 | image[4914];
    }

    public static int utcOffsetMillis(byte index) {
        // A negative or too-large index falls back to 0 ms rather than throwing. With 34 entries,
        // index 14 gives 0 and index 15 gives 3600000.
        if (index < 0 || index >= utcOffsetsMillis.length) {
            return 0;
        }
        return utcOffsetsMillis[index];
    }
}
