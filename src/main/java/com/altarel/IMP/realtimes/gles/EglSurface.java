/*
 * Wraps one EGLSurface built from an EglCore's display and config, either over a window or as an
 * offscreen pbuffer. The usual order is create, makeCurrent, draw, swapBuffers, and finally
 * releaseEglSurface. A width or height of -1 means the size is unknown, and the getters then ask
 * EGL. active and enabled are volatile, so either can be flipped from another thread than the one
 * drawing. swapBuffers presents only while both are true.
 */
package com.altarel.IMP.realtimes.gles;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import logging.Logger;

/**
 * An EGL surface of an EglCore: a window surface (the screen or an encoder's input) or an
 * offscreen one. An inactive or disabled surface skips swapBuffers (its owner draws elsewhere
 * meanwhile).
 */
public class EglSurface {

    private static final String TAG = "RP-EglSurface";

    private final EglCore eglCore;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int width = -1;
    private int height = -1;
    private volatile boolean active = true;
    private volatile boolean enabled = true;

    public EglSurface(EglCore core) {
        this.eglCore = core;
    }

    public EglCore getEglCore() {
        return eglCore;
    }

    protected void createWindowSurface(Object window, boolean multiSampled) {
        int[] attributes = {EGL14.EGL_NONE};
        // The surface gets the core's config, so it matches the context it will be made current
        // with.
        eglSurface = EGL14.eglCreateWindowSurface(eglCore.getDisplay(), eglCore.getConfig(), window, attributes, 0);
        EglCore.checkEglError("eglCreateWindowSurface");
        // checkEglError has already logged the EGL error code before this throws.
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("window surface was null");
        }
    }

    public void createOffscreenSurface(int width, int height) {
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglCore.getDisplay(), eglCore.getConfig(), attributes, 0);
        EglCore.checkEglError("eglCreatePbufferSurface");
        if (eglSurface == null) {
            throw new RuntimeException("offscreen surface was null");
        }
        // Keeping the pbuffer size lets getWidth and getHeight answer without querying EGL.
        this.width = width;
        this.height = height;
    }

    /**
     * The width of the surface in pixels (queried from EGL unless it was made offscreen).
     */
    public int getWidth() {
        // The -1 sentinel comes from construction or releaseEglSurface, so window surfaces always
        // report their current size from EGL.
        return width < 0 ? query(EGL14.EGL_WIDTH) : width;
    }

    public int getHeight() {
        return height < 0 ? query(EGL14.EGL_HEIGHT) : height;
    }

    private int query(int what) {
        int[] value = new int[1];
        // The return value is not checked. If EGL writes nothing, value[0] keeps its initial 0.
        EGL14.eglQuerySurface(eglCore.getDisplay(), eglSurface, what, value, 0);
        return value[0];
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Makes this surface current for drawing and reading. When required, a failure throws;
     * otherwise it is logged.
     */
    public void makeCurrent(boolean required) {
        // The same surface is bound for drawing and reading, together with the core's single
        // context.
        if (!EGL14.eglMakeCurrent(eglCore.getDisplay(), eglSurface, eglSurface, eglCore.getContext())) {
            if (required) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
            Logger.warn(TAG, "eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers() {
        // Skipping returns false, just like a failed swap, so callers see no frame presented in
        // either case.
        if (!active || !enabled) {
            return false;
        }
        boolean swapped = EGL14.eglSwapBuffers(eglCore.getDisplay(), eglSurface);
        if (!swapped) {
            Logger.warn(TAG, "eglSwapBuffers failed");
        }
        return swapped;
    }

    /**
     * The presentation time of the next frame (ns), for an encoder's input surface.
     */
    public void setPresentationTime(long nsecs) {
        // The time applies to the frame presented by the next swapBuffers, so it is set before
        // swapping.
        EGLExt.eglPresentationTimeANDROID(eglCore.getDisplay(), eglSurface, nsecs);
    }

    /**
     * Saves the given area of the current frame as a PNG file.
     */
    public void saveFrame(Object path, int x, int y, int width, int height) {
        // The area is read from the surface current on this thread, at 4 bytes per RGBA pixel. For
        // example, 100x50 gives 20000 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer flipped = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        byte[] row = new byte[width * 4];
        // GL returns rows bottom-up and Bitmap expects them top-down, so the rows are copied from
        // last to first.
        for (int i = height - 1; i >= 0; i--) {
            pixels.position(i * width * 4);
            pixels.get(row);
            flipped.put(row);
        }
        flipped.rewind();
        // The RGBA byte order from glReadPixels matches the in-memory byte layout of ARGB_8888, so
        // no channel swap is needed.
        bitmap.copyPixelsFromBuffer(flipped);
        // The path is passed through String.valueOf, so any object's string form is used as the
        // file name.
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(String.valueOf(path)))) {
            // PNG is lossless, so the quality value of 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (IOException e) {
            Logger.error(TAG, "saveFrame failed: " + e.getMessage());
        } finally {
            // The bitmap is recycled even when opening or writing the file fails.
            bitmap.recycle();
        }
    }

    public void releaseEglSurface() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglCore.getDisplay(), eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        // The size is reset even when there was no surface, so a surface created later is queried
        // afresh.
        width = height = -1;
    }

    public void release() {
        releaseEglSurface();
    }
}
