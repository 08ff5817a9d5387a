// Stand-in for the IMG.LY SDK's GlClearScissor (outside code, part of its OpenGL renderer): sets
// the colour the GL surface is cleared with, and clips drawing to a rect (a layer's scissor).
// OpenGL is not rebuilt: the clip is kept, nothing is drawn.
package ly.img.android.opengl.canvas;

import android.opengl.GLES20;

public final class GlClearScissor {

    private final android.graphics.RectF clip = new android.graphics.RectF();
    private boolean enabled;

    public GlClearScissor() {
    }

    /**
     * Clips to the rect, given in the region's coordinates.
     */
    public GlClearScissor setClip(android.graphics.RectF rect, android.graphics.RectF region) {
        clip.set(rect);
        clip.offset(-region.left, -region.top);
        return this;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    /** The same under the names the transformed-texture layer calls. */
    public GlClearScissor setScissor(android.graphics.RectF rect, android.graphics.RectF region) {
        return setClip(rect, region);
    }

    public void activate() {
        enable();
    }

    public void reset() {
        disable();
    }

    public static void setClearColor(float red, float green, float blue, float alpha) {
        GLES20.glClearColor(red, green, blue, alpha);
    }
}
