/*
 * Transforms a pixel array given how many blocks make up one line.
 */
package app.media4;

public interface PixelFilter {
    public int[] apply(int numBlocksPerLine, int[] pixels);
}
