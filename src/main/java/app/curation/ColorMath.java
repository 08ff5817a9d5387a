/*
 * Gives the largest or smallest of one or more int channel values. The first argument is required,
 * so with nothing in rest it is returned as is.
 */
package app.curation;

/**
 * Largest and smallest of several colour channel values.
 */
public final class ColorMath {

    private ColorMath() {
    }

    public static int max(int first, int... rest) {
        int result = first;
        // For example, max(3, 7, 5) starts at 3, takes 7 and keeps it, giving 7.
        for (int v : rest) {
            if (v > result) {
                result = v;
            }
        }
        return result;
    }

    public static int min(int first, int... rest) {
        int result = first;
        for (int v : rest) {
            if (v < result) {
                result = v;
            }
        }
        return result;
    }
}
