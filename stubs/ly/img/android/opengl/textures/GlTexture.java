// Stand-in for the IMG.LY SDK's GlTexture (outside code). OpenGL is not rebuilt: a texture here
// holds its pixels in a Bitmap, so the editor's code that hands textures on can run.
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class GlTexture {
    /** The largest side a texture may have. */
    public static final int maxTextureSize = 4096;

    protected Bitmap content;
    private int filter;

    public static int maxTextureSize() {
        return maxTextureSize;
    }

    public static int getMaxTextureSize() {
        return maxTextureSize;
    }

    public int getWidth() {
        return content != null ? content.getWidth() : 0;
    }

    public int getHeight() {
        return content != null ? content.getHeight() : 0;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    /**
     * Sets the filter and the edge wrap mode; a Bitmap has no wrap mode.
     */
    public void setFilterParams(int filter, int wrap) {
        setFilter(filter);
    }

    /**
     * @return the kind of shader the texture is read with: 0, a plain 2D texture
     */
    public int getShaderType() {
        return 0;
    }

    /**
     * @return the pixels of this texture, or null while it holds none
     */
    public Bitmap getContent() {
        return content;
    }

    /**
     * Draws the pixels of source scaled into bitmap.
     */
    protected static void drawInto(Bitmap bitmap, GlTexture source) {
        Bitmap pixels = source.getContent();
        if (pixels == null) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(pixels, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    public void releaseGlContext() {
        content = null;
    }
}
