// Stand-in for the IMG.LY SDK's PixelMap (outside code, OpenGL): the pixels read back from a frame
// buffer, rows bottom first as OpenGL reads them.
package pixel;

import java.util.Arrays;

public class PixelMap {
    private final int width;
    private final int height;
    private final int[] pixels;

    public PixelMap(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /**
     * @return the ARGB pixels, width per row, bottom row first
     */
    public int[] getPixels() {
        return pixels;
    }

    /**
     * Hands the pixels to dst, top row first, and empties the map.
     */
    public void clear(int[] dst) {
        for (int row = 0; row < height; row++) {
            System.arraycopy(pixels, (height - 1 - row) * width, dst, row * width, width);
        }
        Arrays.fill(pixels, 0);
    }
}
