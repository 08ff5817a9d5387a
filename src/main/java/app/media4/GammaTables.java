/*
 * Builds two 256-entry gamma lookup tables on the first request. encodeTable holds a 1/2.2 curve
 * as floats and decodeTable a 2.2 curve truncated to ints, both clamped to 0–255.
 */
package app.media4;

public class GammaTables {
    static boolean  initialized = false;
    static final float [] encodeTable = new float[256];
    static final int [] decodeTable = new int[256];

    public static float[] getEncodeTable() {
        if (!initialized) {
            initTables();
        }
        return (encodeTable);
    }

    public static int[] getDecodeTable() {
        if (!initialized) {
            initTables();
        }
        return (decodeTable);
    }

    private static void initTables() {
        for (int i = 0; i < 256; i++) {
            encodeTable[i] = Math.min(255, Math.max(0,
                    (float) 255.0f * (float) Math.pow(i / 255.0f, 1/2.2f)));
            // For i = 128, 255 * (128/255)^2.2 is about 55.98, which is stored as 55.
            decodeTable[i] = Math.min(255, Math.max(0,
                    (int) (255 * Math.pow(i / 255.0f, 2.2f))));
        }

        initialized = true;
    }




}
