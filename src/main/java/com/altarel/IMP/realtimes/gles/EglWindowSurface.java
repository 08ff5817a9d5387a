package com.altarel.IMP.realtimes.gles;

import android.view.Surface;

/**
 * Encapsulates EGL surface for a an Android view, separated out for convenience.
 * 
 */
public class EglWindowSurface extends EglSurface {

    private Surface windowSurface;
    private boolean ownsSurface;

    /**
     * Create an EGL surface associated with a window surface.
     * <p>
     * If 'owns' is set, the Surface will be release()d by releaseSurface().
     * 
     * @param core
     * @param window window surface
     */
    public EglWindowSurface(EglCore core, Surface window, boolean owns, boolean multiSampled) {
        // The EGL window surface is created before the fields are stored.
        super(core);
        createWindowSurface(window, multiSampled);
        windowSurface = window;
        ownsSurface = owns;
    }

    /**
     * Releases any resources associated with the EGL surface.
     */
    public void releaseSurface() {
        // The EGL surface is released first. The window Surface is released only if owned, and the
        // reference is cleared so a second call releases nothing.
        releaseEglSurface();
        if (windowSurface != null) {
            if (ownsSurface) {
                windowSurface.release();
            }
            windowSurface = null;
        }
    }

}
