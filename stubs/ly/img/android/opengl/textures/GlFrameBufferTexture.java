// Stand-in for the IMG.LY SDK's GlFrameBufferTexture (outside code): a texture that other textures
// are drawn into; its pixels live in a Bitmap.
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;

public class GlFrameBufferTexture extends GlTexture {

    public GlFrameBufferTexture() {
        this(1, 1);
    }

    public GlFrameBufferTexture(int width, int height) {
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        if (content == null || content.getWidth() != width || content.getHeight() != height) {
            content = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Draws the source texture over the whole of this one.
     */
    public void render(GlTexture source) {
        content.eraseColor(0);
        drawInto(content, source);
    }

    /**
     * @return a copy of the pixels
     */
    public Bitmap readBitmap() {
        return content.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The GL view port while this texture is drawn into (OpenGL is not rebuilt: it keeps the sizes). */
    public static class Viewport {
        private int width;
        private int height;
        private int savedWidth;
        private int savedHeight;

        public void change(int width, int height) {
            savedWidth = this.width;
            savedHeight = this.height;
            this.width = width;
            this.height = height;
        }

        public void restore() {
            width = savedWidth;
            height = savedHeight;
        }
    }

    private final Viewport viewport = new Viewport();

    public Viewport getViewport() {
        return viewport;
    }

    /** No GL frame buffer here: 0, the default one. */
    public int getFrameBufferHandle() {
        return 0;
    }

    public void setFilterParameterFromQuality(int quality) {
        setFilter(quality);
    }

    /**
     * Sizes this texture and draws the source over the whole of it.
     */
    public void fill(GlTexture source, int width, int height) {
        setSize(width, height);
        render(source);
    }

    /**
     * @return a copy of the pixels
     */
    public Bitmap getBitmap() {
        return readBitmap();
    }

    /**
     * Starts drawing into this texture (GL programs draw nothing here); clear empties it first.
     */
    public void startRecord(boolean clear) {
        if (clear) {
            content.eraseColor(0);
        }
    }

    public void stopRecord() {
    }

    /**
     * Reads the w x h pixels at x, y (y counted from the bottom row, as OpenGL does) into the map;
     * pixels outside this texture read as transparent.
     */
    public void readPixels(pixel.PixelMap map, int x, int y, int w, int h) {
        int[] pixels = map.getPixels();
        int height = content.getHeight();
        for (int row = 0; row < h; row++) {
            for (int column = 0; column < w; column++) {
                int px = x + column;
                int py = height - 1 - (y + row);
                boolean inside = px >= 0 && px < content.getWidth() && py >= 0 && py < height;
                pixels[row * w + column] = inside ? content.getPixel(px, py) : 0;
            }
        }
    }
}
