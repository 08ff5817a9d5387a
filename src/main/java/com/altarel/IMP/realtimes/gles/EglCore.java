/*
 * Opens the default EGL display and creates one rendering context, trying GLES versions from the
 * wanted one down to 2 and keeping the first that succeeds, along with the config it was made
 * with. EglSurface reads the display, context and config through the package-private getters, so a
 * core must stay unreleased while its surfaces are in use. release unbinds and destroys the
 * context and terminates the display, then resets every field, so calling it twice is harmless.
 * checkEglError and checkGlError only log what is pending; they never throw.
 */
package com.altarel.IMP.realtimes.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.GLES20;

import logging.Logger;

/**
 * The EGL display, context and config the story's surfaces draw with. version is the wanted GLES
 * version (3 falls back to 2 where the device has no GLES 3 context).
 */
public class EglCore {

    private static final String TAG = "RP-EglCore";

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;

    public EglCore(EGLContext sharedContext, int version) {
        // A null shared context becomes EGL_NO_CONTEXT, so the new context shares no objects with
        // another.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] versions = new int[2];
        // eglInitialize writes the major version to versions[0] and the minor to versions[1].
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, versions, 0, versions, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // The start is clamped to at least 2, so a version of 1 or 0 still tries GLES 2. With
        // version 3 the loop tries 3, and if no config matches or the context fails, tries 2. It
        // stops at the first context made.
        for (int glVersion = Math.max(2, version); glVersion >= 2 && context == EGL14.EGL_NO_CONTEXT; glVersion--) {
            // config is overwritten on each attempt, so after success it is the one matching the
            // created context's version.
            config = chooseConfig(glVersion);
            if (config != null) {
                int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE};
                EGLContext created = EGL14.eglCreateContext(display, config, sharedContext, attributes, 0);
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS && created != null) {
                    context = created;
                }
            }
        }
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create an EGL context");
        }
    }

    private EGLConfig chooseConfig(int glVersion) {
        // The renderable bit follows the GLES version, so a GLES 3 context is only built on a
        // config that supports it.
        int renderable = glVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderable,
                0x3142, 1, // EGL_RECORDABLE_ANDROID: the encoder's input surface takes these frames
                EGL14.EGL_NONE
        };
        // Only one config is asked for, and the first match EGL returns is used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // A null result means no config for this version, and the constructor moves on to the next
        // lower version.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, configs.length, count, 0) || count[0] == 0) {
            return null;
        }
        return configs[0];
    }

    EGLDisplay getDisplay() {
        return display;
    }

    EGLContext getContext() {
        return context;
    }

    EGLConfig getConfig() {
        return config;
    }

    public void makeNothingCurrent() {
        // Unlike release, a failure to unbind here throws.
        if (!EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Lets go of the context on this thread (another thread makes it current next).
     */
    public void releaseContext() {
        EGL14.eglReleaseThread();
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound before it is destroyed, and the thread's EGL state is
            // released before the display is terminated.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // These resets also run when the display was already gone, which leaves the core in the
        // same state as a fresh failed one.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }

    public static void checkEglError(String op) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            Logger.error(TAG, op + ": EGL error 0x" + Integer.toHexString(error));
        }
    }

    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logger.error(TAG, op + ": GL error 0x" + Integer.toHexString(error));
        }
    }
}
