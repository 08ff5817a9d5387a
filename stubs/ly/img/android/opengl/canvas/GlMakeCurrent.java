// Stand-in for the IMG.LY SDK's GlMakeCurrent (outside code): makes an EGL surface current on the
// calling thread, with the context that is current there.
package ly.img.android.opengl.canvas;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class GlMakeCurrent {
    private final EGLDisplay display;
    private final EGLSurface surface;

    public GlMakeCurrent(EGLDisplay display, EGLSurface surface) {
        this.display = display;
        this.surface = surface;
    }

    public boolean makeCurrent() {
        EGL14.eglWaitGL();
        return makeCurrentNoSync();
    }

    /**
     * Makes the surface current without waiting for the GL commands sent before.
     */
    public boolean makeCurrentNoSync() {
        return EGL14.eglMakeCurrent(display, surface, surface, EGL14.eglGetCurrentContext());
    }
}
