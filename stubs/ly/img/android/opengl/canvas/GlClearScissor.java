// Stand-in for the IMG.LY SDK's GlClearScissor (outside code, part of its OpenGL renderer): sets
// the colour the GL surface is cleared with.
package ly.img.android.opengl.canvas;

import android.opengl.GLES20;

public final class GlClearScissor {

    private GlClearScissor() {
    }

    public static void setClearColor(float red, float green, float blue, float alpha) {
        GLES20.glClearColor(red, green, blue, alpha);
    }
}
