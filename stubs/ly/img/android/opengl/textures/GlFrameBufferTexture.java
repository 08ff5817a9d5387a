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
}
