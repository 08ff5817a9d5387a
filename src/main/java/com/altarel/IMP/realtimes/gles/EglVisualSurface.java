/*
 * Composes story frames onto an EGL surface, either for on-screen preview or as input to a video
 * encoder thread. Each frame request goes through setFrame into drawFrame, which works under the
 * engine's static lock. It makes the surface current, picks the slide and transition for the
 * timestamp, and draws one or two track sections: video from SurfaceTextures, photos from frame
 * textures cropped by PhotoAnimation. It then adds a transition overlay, and in encoder mode a
 * watermark and presentation time, before swapping buffers. Per-source Viewport objects cache crop
 * and scale geometry; configure, toggleScaling, updateZoom and section changes invalidate them so
 * the next draw recomputes them through computeViewport. setRenderer must run before
 * createTextures, since the texture ids come from the renderer.
 */
package com.altarel.IMP.realtimes.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.OverlayTransitionsTrack;
import com.altarel.IMP.realtimes.compositor.OverlaySection;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.StoryTimeline;
import com.altarel.IMP.realtimes.compositor.TimelineSlide;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.engine.CompositionThread;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.RealTimesEngine;
import com.altarel.IMP.realtimes.engine.VideoEncoderThread;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.transcoder.HelixVideoTranscoder;

import app.gl.GlRenderer;
import app.gl.TextureRegion;
import logging.Logger;
import app.media4.BurstRenderer;
import app.media4.EffectRenderer;
import app.media4.Renderer;
import app.media4.TransitionRenderer;
import app.media4.MemoriesTransitionRenderer;
import app.media4.PartyTransitionRenderer;

public class EglVisualSurface {
    private static final String TAG = "RP-RT-Engine";
    /**
     * Integer codes returned by AutoScaling.toCode, one for each of the three enum constants.
     */
    private static final int kCodeAutoScalingNone = 0x0;
    private static final int kCodeAutoScalingAspectFill43Box = 0x1;
    private static final int kCodeAutoScalingAspectFillScreen = 0x2;
    /**
     * -1 means no watermark is set; drawFrame skips the watermark and release skips unloading
     * while it holds that value.
     */
    private int watermarkTextureId = -1;
    private EglSurface surface;
    /**
     * True only for the encoder constructor; it turns on the encoder frame signal, watermark
     * drawing and presentation timestamps in drawFrame.
     */
    private boolean encoderMode;
    private GlRenderer renderer;
    /**
     * Scaling used to derive baseScale; configure can switch it to aspectFit in portrait while
     * auto scaling is on, and toggleScaling flips it.
     */
    private PhotoExtractor.Scaling scaling = PhotoExtractor.Scaling.aspectFit;
    private AutoScaling autoScaling = AutoScaling.none;
    private boolean autoScalingSuppressed;
    private boolean aspectFillReduced; // if Aspect Fill was auto-reduced to Aspect Fit
                                       // (on rotate to portrait only)
    private float autoScaleFactor = 1.0f;
    /**
     * One-second windows centered on the auto-scaling in and out points, set by setAutoScaling;
     * updateZoom ramps currentZoom inside them.
     */
    private long zoomInStart;
    private long zoomInEnd;
    private long zoomOutStart;
    private long zoomOutEnd;
    private int watermarkWidth;
    private int watermarkHeight;
    private StoryPlayer.StoryWatermarkPosition watermarkPosition;
    /**
     * Presentation time from which the watermark is no longer drawn, computed in setWatermark.
     */
    private long watermarkEndOffset;
    private VideoEncoderThread encoderOutput;
    /**
     * Output size in pixels; computeViewport uses it to center crops and to derive the uv scale.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Auto-scaling zoom for the current frame, multiplied with userZoom and baseScale in
     * computeViewport; any change invalidates both viewports.
     */
    private float currentZoom = 1.0f;
    private StoryTimeline timeline;
    private OverlayTransitionsTrack transitionTrack;
    private TimelineSlide currentSlide;
    /**
     * Time at which the slide must be looked up again; -1 forces a lookup on the next drawn frame,
     * because every pts is at least -1.
     */
    private long nextSlideTime;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Largest viewport the GL driver allows, -1 until queryViewport runs on the first drawFrame;
     * computeViewport clamps crops to it.
     */
    private int viewportWidth = -1;
    private int viewportHeight = -1;
    private float baseScale;
    private float userZoom = 1.0f;
    private Renderer transitionOverlay;
    /**
     * Cached geometry for the two sources; it stays invalid until computeViewport assigns it, and
     * several paths invalidate it to force a recompute.
     */
    private Viewport primaryViewport = new Viewport();
    private Viewport secondaryViewport = new Viewport();
    private Viewport watermarkViewport;
    private SurfaceTexture primaryTexture;
    private SurfaceTexture secondaryTexture;
    private int primaryTextureId;
    private int secondaryTextureId;
    private int primaryFrameTextureId;
    private int secondaryFrameTextureId;
    private PhotoAnimation primaryAnimation;
    private PhotoAnimation secondaryAnimation;
    /**
     * Counts of texture updates consumed per source; they are only ever incremented here.
     */
    private long primaryFramesDrawn;
    private long secondaryFramesDrawn;
    private ViewportListener viewportListener;
    /**
     * Last frame request received, kept so that redraw and saveFrame can paint it again.
     */
    private CompositionThread.SectionRequest pendingFrame;

    /**
     * Constructor for a slideshow preview output.
     */
    public EglVisualSurface(EglWindowSurface surfaceParm, int width, int height,
            StoryTimeline previewTimeline, HelixVideoTranscoder.Profile profile,
            ViewportListener listener) {
        // Preview output: there is no encoder thread, and viewport changes are reported to the
        // listener.
        this.surface = surfaceParm;
        this.encoderMode = false;
        this.viewportListener = listener;
        init(width, height, previewTimeline, profile);
    }

    /**
     * Constructor for an encoder output.
     */
    public EglVisualSurface(EglWindowSurface surfaceParm, VideoEncoderThread thread, int width, int height,
            StoryTimeline timeline, HelixVideoTranscoder.Profile profile) {
        // Encoder output: the listener is null, so updateViewport returns without reporting
        // anything.
        this.surface = surfaceParm;
        this.encoderOutput = thread;
        this.encoderMode = true;
        this.viewportListener = null;
        init(width, height, timeline, profile);
    }

    private void updateTransitionTrack() {
        // Rebuilt from the whole timeline, so overlay lookups by time follow the current default
        // transition.
        transitionTrack = OverlayTransitionsTrack.fromTrack(timeline);
    }

    private void updateViewport() {
        // Encoder mode passes a null listener, so geometry is never reported there.
        if (viewportListener == null) {
            return;
        }

        // When both viewports are valid the taller one is reported, and a tie goes to the
        // secondary; heights 720 and 720 report secondaryViewport.
        if (primaryViewport.valid && secondaryViewport.valid) {
            // Notify the user with the viewport with biggest height
            if (primaryViewport.height > secondaryViewport.height) {
                viewportListener.onViewport(primaryViewport);
            } else {
                viewportListener.onViewport(secondaryViewport);
            }
        } else if (primaryViewport.valid) {
            viewportListener.onViewport(primaryViewport);
        } else if (secondaryViewport.valid) {
            viewportListener.onViewport(secondaryViewport);
        } else {
            Logger.warn(TAG, "Warning! Viewport update failed!");
        }
    }

    // Update the current AutoScaling Factor
    private void updateAutoScaleFactor() {
        // The factor is the fill scale divided by the plain fit scale, so multiplying a fit-based
        // scale by it gives the fill result; fit 0.5 and fill 0.75 give 1.5, and mode none gives
        // exactly 1.
        float fitFactor = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit,
                primaryAnimation.getWidth(), primaryAnimation.getHeight(), viewWidth, viewHeight);
        float fillFactor = fitFactor;

        switch (autoScaling) {
            case aspectFill43Box:
                // Fits a 4:3 box built from the animation height instead of the animation's own
                // aspect; a height of 900 gives a width of 1200.
                int height = primaryAnimation.getHeight();
                int width = (int) (height * 4.0f / 3.0f);
                fillFactor = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit, width, height,
                        viewWidth, viewHeight);
                break;
            case aspectFillScreen:
                fillFactor = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFill,
                        primaryAnimation.getWidth(), primaryAnimation.getHeight(), viewWidth, viewHeight);
                break;
            case none:
                break;
        }
        autoScaleFactor = fillFactor / fitFactor;
    }

    private void updateTransitionOverlay() {
        RealTimesTransition transition = transitionTrack.getTransition();
        // An overlay renderer of the right class is kept, so the call from every drawFrame does
        // not allocate a new one. Any replacement goes through setTransitionOverlay, which closes
        // the old renderer, and transitions without a case drop the overlay.
        switch (transition) {
            case PARTY: // Create PartyTransitionRenderer
                if (!(transitionOverlay instanceof PartyTransitionRenderer)) {
                    setTransitionOverlay(new PartyTransitionRenderer());
                }
                break;
            case BIRTHDAY: // Create EffectRenderer
                if (!(transitionOverlay instanceof EffectRenderer)) {
                    setTransitionOverlay(
                            new EffectRenderer(AppState.getInstance().getApplicationContext()));
                }
                break;
            case HEARTS: // Create TransitionRenderer
                if (!(transitionOverlay instanceof TransitionRenderer)) {
                    setTransitionOverlay(
                            new TransitionRenderer(AppState.getInstance().getApplicationContext()));
                }
                break;
            case MEMORIES: // Create MemoriesTransitionRenderer
                if (!(transitionOverlay instanceof MemoriesTransitionRenderer)) {
                    setTransitionOverlay(
                            new MemoriesTransitionRenderer(AppState.getInstance().getApplicationContext()));
                }
                break;
            case COMIC: // Create BurstRenderer
                if (!(transitionOverlay instanceof BurstRenderer)) {
                    setTransitionOverlay(
                            new BurstRenderer(AppState.getInstance().getApplicationContext()));
                }
                break;
            default:
                if (transitionOverlay != null) {
                    setTransitionOverlay(null);
                }
                break;
        }
    }

    private Viewport computeViewport(VisualTrackSection section, boolean primary,
            boolean constrainFrame, boolean loopMode, PhotoAnimation animation) {
        // step 1 - compute viewport dimensions. The vide dimensions should be the final
        // size at which the content is going to be rendered
        float viewWidth = section.getWidth();
        // These locals shadow the fields of the same names; the output size is read as
        // this.viewWidth and this.viewHeight further down.
        float viewHeight = section.getHeight();
        float offXmultiplier = 0.5f;
        float offYmultiplier = 0.5f;

        // step 2 - compute scaling
        PhotoExtractor.Scaling scale = PhotoExtractor.Scaling.aspectFit;
        // Looping photo sections use aspectFill so they cover their frame; all other sections use
        // aspectFit.
        if (loopMode) {
            scale = PhotoExtractor.Scaling.aspectFill;
        }
        float scaling = PhotoExtractor.computeScale(scale, section.getWidth(), section.getHeight(),
                animation.getWidth(), animation.getHeight());
        // Free frames combine the fit or fill scale with user zoom, auto-scaling zoom and
        // baseScale. Constrained frames, used when drawFrame's dropping flag is set, render at the
        // section's own size.
        if (!constrainFrame) {
            scaling *= (userZoom * currentZoom * baseScale);
        } else {
            scaling = 1.f;
        }

        // step 3 - compute dimensions of the scaled viewport
        float viewWidthScaled = viewWidth * scaling;
        float viewHeightScaled = viewHeight * scaling;

        // step 4 - check if viewport is to be constrained
        float clippingScaleFactorX = 1.0f;
        float clippingScaleFactorY = 1.0f;

        int cropX, cropY, cropWidth, cropHeight;
        // A scaled size beyond the GL maximum is clamped, and the overflow ratio is kept for the
        // renderer; a scaled width of 3000 with a maximum of 2048 gives cropWidth 2048 and
        // clippingScaleFactorX about 1.465.
        if ((int) (viewWidthScaled) > viewportWidth) {
            clippingScaleFactorX = (float) (int) (viewWidthScaled) / (float) viewportWidth;
            cropWidth = viewportWidth;
        } else {
            cropWidth = (int) (viewWidthScaled);
        }
        if ((int) (viewHeightScaled) > viewportHeight) {
            clippingScaleFactorY = (float) (int) (viewHeightScaled) / (float) viewportHeight;
            cropHeight = viewportHeight;
        } else {
            cropHeight = (int) (viewHeightScaled);
        }

        // step 5 - position the viewport and constrain it if needed
        if (!constrainFrame) {
            // Centers the crop in the output and then adds the pan offset; a crop wider than the
            // output gets a negative x, so output 1080 and crop 2048 give offsetX - 484.
            cropX = offsetX + (int) ((this.viewWidth - cropWidth) * offXmultiplier);
            cropY = offsetY + (int) ((this.viewHeight - cropHeight) * offYmultiplier);
        } else {
            // Constrained frames are centered against the animation size, which matches the
            // offscreen surface that saveFrame creates at that size.
            cropX = offsetX + (int) ((animation.getWidth() - cropWidth) * offXmultiplier);
            cropY = offsetY + (int) ((animation.getHeight() - cropHeight) * offYmultiplier);
        }

        if (primary) {
            // The uv scale is output size over crop size, so 1080 over 2048 is about 0.527;
            // drawSection passes it to computeRegion. Each assign also notifies the animation and
            // the listener.
            primaryViewport.assign(section, cropX, cropY, cropWidth, cropHeight,
                    clippingScaleFactorX, clippingScaleFactorY,
                    (float) this.viewWidth / cropWidth,
                    (float) this.viewHeight / cropHeight);
            primaryAnimation.onViewportChanged();
            updateViewport();
            return primaryViewport;
        } else {
            secondaryViewport.assign(section, cropX, cropY, cropWidth, cropHeight,
                    clippingScaleFactorX, clippingScaleFactorY,
                    (float) this.viewWidth / cropWidth,
                    (float) this.viewHeight / cropHeight);
            secondaryAnimation.onViewportChanged();
            updateViewport();
            return secondaryViewport;
        }
    }

    private void drawWatermark() {
        // The full-output viewport is built once on first use and then reused for every later
        // watermark.
        if (watermarkViewport == null) {
            watermarkViewport = new Viewport();
            watermarkViewport.assign(null, 0, 0, viewWidth, viewHeight,
                    1.0f, 1.0f, 1.0f,
                    1.0f);
        }

        int xPos;
        int yPos;

        // if we fail to get the proper watermark position, then fall back to BOTTOM RIGHT
        StoryPlayer.StoryWatermarkPosition currentPosition =
                (watermarkPosition == null
                        ? StoryPlayer.StoryWatermarkPosition.BOTTOM_RIGHT
                        : watermarkPosition);

        // GL viewport y counts up from the bottom edge, so the TOP cases use viewHeight -
        // watermarkHeight. A 1280x720 output with a 200x100 mark gives (1080, 620) for TOP_RIGHT
        // and (540, 0) for BOTTOM_CENTER.
        switch (currentPosition) {
            case TOP_LEFT:
                xPos = 0;
                yPos = viewHeight - watermarkHeight;
                break;
            case TOP_RIGHT:
                xPos = viewWidth - watermarkWidth;
                yPos = viewHeight - watermarkHeight;
                break;
            case BOTTOM_RIGHT:
                xPos = viewWidth - watermarkWidth;
                yPos = 0;
                break;
            case BOTTOM_CENTER:
                xPos = (viewWidth - watermarkWidth) / 2;
                yPos = 0;
                break;
            case TOP_CENTER:
                xPos = (viewWidth - watermarkWidth) / 2;
                yPos = viewHeight - watermarkHeight;
                break;
            default:
                xPos = 0;
                yPos = 0;
                break;
        }
        // Narrows the GL viewport to the mark's rectangle, so the texture is drawn into that box
        // only.
        GLES20.glViewport(xPos, yPos, watermarkWidth, watermarkHeight);
        renderer.drawTexture(watermarkTextureId, watermarkViewport.corners, 0, 0,
                viewWidth, viewHeight,
                true, 1.0f, 1, 0,
                1.0f, 1.0f, true);

        // Restores the full-output viewport for any drawing that follows.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);

    }

    private void init(int width, int height, StoryTimeline timeline,
            HelixVideoTranscoder.Profile profile) {
        // Shared by both constructors: it starts the slide cursor at time 0, sizes both animations
        // from the profile, and derives baseScale and the auto-scale factor before any frame is
        // drawn.
        this.viewWidth = width;
        this.viewHeight = height;
        this.timeline = timeline;
        this.updateTransitionTrack();
        this.currentSlide = timeline.getSlideAt(0);
        this.nextSlideTime = timeline.getNextSlideTime(0);
        this.primaryAnimation = new PhotoAnimation(profile.getWidth(),
                profile.getHeight());
        this.secondaryAnimation = new PhotoAnimation(profile.getWidth(),
                profile.getHeight());
        // baseScale and updateAutoScaleFactor both read primaryAnimation, so the animations must
        // be created first.
        this.baseScale = PhotoExtractor.computeScale(this.scaling, primaryAnimation.getWidth(),
                primaryAnimation.getHeight(), this.viewWidth, this.viewHeight);
        this.autoScalingSuppressed = false;
        this.aspectFillReduced = false;
        this.updateAutoScaleFactor();

        // Premultiplied-alpha blending is the default state; drawOverlay switches away from it
        // while drawing and then restores it.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Update the value of the current zoom factor, if autoScaling is enabled and frame time is
     * within any of the animation regions.
     * 
     * @param time SectionRequest's Presentation Time (in msec)
     */
    private void updateZoom(long time) {
        float oldZoom = currentZoom;
        // Zoom ramps apply only in portrait, with auto scaling active and not suppressed by
        // toggleScaling.
        if (autoScaling != AutoScaling.none && !autoScalingSuppressed
                && viewHeight > viewWidth) {
            // Linear ramp across the window: zoomInStart 2500, time 3000 and factor 1.5 give an
            // offset of 500 and a zoom of 1.25, which reaches 1.5 at 3500.
            if (time >= zoomInStart && time <= zoomInEnd) {
                long offset = time - zoomInStart;
                currentZoom = (float) ((double) (offset / 1000.f) * (autoScaleFactor - 1.0)
                        + 1.0);
            } else if (time >= zoomOutStart && time <= zoomOutEnd) {
                // Mirror ramp measured back from zoomOutEnd, so the zoom returns to 1 at the end
                // of the window.
                long offset = zoomOutEnd - time;
                currentZoom = (float) ((double) (offset / 1000.f) * (autoScaleFactor - 1.0)
                        + 1.0);
            } else {
                // Between the two windows the full factor holds; before zoomInStart or after
                // zoomOutEnd the zoom is 1.
                currentZoom = (time > zoomInEnd && time < zoomOutStart ? autoScaleFactor : 1.0f);
            }
        } else if (autoScaling != AutoScaling.none && !autoScalingSuppressed
                && viewHeight > viewWidth
                && time >= zoomInStart && time <= zoomOutEnd) {
            currentZoom = autoScaleFactor;
        } else {
            currentZoom = 1.0f;
        }

        // Only a change in zoom forces both viewports to recompute, so steady frames reuse the
        // cached geometry.
        if (oldZoom != currentZoom) {
            primaryViewport.invalidate();
            secondaryViewport.invalidate();
        }
    }

    /**
     * Optionally draw an overlay over current section.
     */
    private void drawOverlay(long time, boolean main) {
        // An overlay is drawn only when the track has a section at this time and a renderer
        // exists; the viewport used is the one for the source drawn as current.
        OverlaySection ol = transitionTrack.findSectionAt(time);
        if (ol != null && transitionOverlay != null) {
            Viewport viewport = (main ? primaryViewport : secondaryViewport);
            // The overlay is drawn with straight-alpha blending, and the default blend function is
            // set again afterwards.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            transitionOverlay.render(ol, time, viewport);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    private void drawFrame(long pts, boolean mainUpdate, boolean auxUpdate,
            VisualTrackSection main, VisualTrackSection aux,
            boolean dropping) {

        // The slide is looked up only when pts reaches nextSlideTime, or after resetSlideTimer or
        // onSlideChanged have set it to -1.
        if (pts >= nextSlideTime) {
            nextSlideTime = timeline.getNextSlideTime(pts);
            currentSlide = timeline.getSlideAt(pts);
        }

        // With no slide at this time nothing is drawn, and the buffers are not swapped.
        if (currentSlide == null) {
            return;
        }

        // Handles autoScaling if enabled
        updateZoom(pts);

        // updateZoom touches only this object's fields, so it runs before the lock. All GL work,
        // including the encoder signal, happens inside staticLock.
        synchronized (RealTimesEngine.staticLock) {
            // before we start accessing the Gl Surfaces - let them know that we are now holding on
            // the GL Surface

            if (encoderMode) {
                this.encoderOutput.signalFrameAvailable();
            }

            // All GL work below needs this surface current, and staticLock keeps other users of
            // the GL surfaces out until swapBuffers.
            this.surface.makeCurrent(true);

            // Query viewport on the first pass
            if (viewportWidth < 0 || viewportHeight < 0) {
                // queryViewport issues a GL query, so it runs only after the surface is made
                // current.
                queryViewport();
            }

            // Set the Transition for current Slide
            RealTimesTransition tr =
                    currentSlide.getTransition();

            // Update Transition Overlay
            updateTransitionOverlay();

            // PASS_THROUGH never replaces the renderer's transition, and a transition the renderer
            // already has is not set again.
            if (tr != RealTimesTransition.PASS_THROUGH && renderer.getTransition() != tr) {
                renderer.setTransition(tr);
            }

            // current slide index
            int slideIndex = currentSlide.getSlideIndex();

            GLES20.glClearColor(0.13333334f, 0.13333334f, 0.13333334f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Source index 0 makes the main section the slide's current source; any other index
            // makes the aux section current.
            boolean current = (currentSlide.getSourceIndex() == 0); // current or lesser source

            // Single-source transitions draw only the current source, with alpha 1 for
            // PASS_THROUGH and the slide's alpha otherwise.
            if (tr.isSingleSource()) { // draw one source only
                float alpha = 1.0f;
                if (tr != RealTimesTransition.PASS_THROUGH) {
                    alpha = currentSlide.getAlpha(pts);
                }

                boolean update;

                if (current) {
                    update = mainUpdate;
                } else {
                    update = auxUpdate;
                }
                // The fbo flag is false only for ALPHA_FADE_OUT.
                drawSection(current, update, (tr != RealTimesTransition.ALPHA_FADE_OUT),
                        current ? main : aux, pts, alpha, dropping, slideIndex);

                // update the queue
                if (current && auxUpdate || !current && mainUpdate) {
                    // A pending update for the source that was not drawn is still consumed, so
                    // that source's texture queue keeps moving while it is hidden.
                    updateTexture((!current), (current ? aux.isVideo() : main.isVideo()));
                }
            } else {
                // draw both sources in order
                float alpha = currentSlide.getAlpha(pts);
                // Two-source transitions draw the current source first without fbo, then the other
                // source with fbo, both at the slide's alpha.
                boolean update = current ? mainUpdate : auxUpdate;
                drawSection(current, update, false, (current ? main : aux), pts, alpha, dropping,
                        slideIndex);

                update = current ? auxUpdate : mainUpdate;
                drawSection((!current), update, true, (current ? aux : main), pts, alpha, dropping,
                        slideIndex);
            }

            drawOverlay(pts, current);

            if (encoderMode) {
                // The watermark shows only while pts is before watermarkEndOffset, so it is absent
                // for the last stretch of the timeline, whose length is the duration given to
                // setWatermark.
                if (watermarkTextureId != -1 && pts < watermarkEndOffset) {
                    drawWatermark();
                }
                // frame time in nanoseconds
                long timestamp = 1000000L * pts;
                // pts is multiplied by one million, so 40 becomes 40000000.
                this.surface.setPresentationTime(timestamp);
            }

            // The swap happens inside the lock, which ends this surface's GL work for the frame.
            this.surface.swapBuffers();
        }
    }

    private void setTransitionOverlay(Renderer renderer) {
        // Closes the previous overlay before replacing it; passing null only closes it.
        if (transitionOverlay != null) {
            transitionOverlay.close();
        }
        transitionOverlay = renderer;
    }

    private void updateTexture(boolean primary, boolean loadTexture) {
        // updateTexImage latches the newest frame and needs the GL context current, which every
        // caller sets up first. Photo sources skip the latch but are still counted.
        if (primary) {
            if (loadTexture) {
                primaryTexture.updateTexImage();
            }
            ++primaryFramesDrawn;
        } else {
            if (loadTexture) {
                secondaryTexture.updateTexImage();
            }
            ++secondaryFramesDrawn;
        }
    }

    /**
     * Draws a section to preview surface
     * 
     * @param updateFrame tells if we should update the surface texture
     */
    private void drawSection(boolean primary, boolean updateFrame, boolean fbo,
            VisualTrackSection section, long pts, float alpha,
            boolean constrainFrames, int slideIndex) {

        // Selects the texture, animation and cached viewport for the requested source, keeping
        // primary and secondary state apart.
        SurfaceTexture tex = (primary ? primaryTexture : secondaryTexture);
        int texId = (primary ? primaryTextureId : secondaryTextureId);
        int fullTextureId = (primary ? primaryFrameTextureId : secondaryFrameTextureId);
        PhotoAnimation animation = (primary ? primaryAnimation : secondaryAnimation);
        Viewport viewport = (primary ? primaryViewport : secondaryViewport);

        PhotoTrackSection pts_section = null;

        if (updateFrame) {
            // A null section is treated as video, so its queued frame is still latched.
            updateTexture(primary, (section == null ? true : section.isVideo()));
        }

        if (section != null) {
            boolean loopMode = false;

            if (section.isPhoto()) { // clamp output to section range
                pts_section = (PhotoTrackSection) section;

                // check if we reset the section
                if (!animation.hasSection(pts_section)) {
                    // A new photo section resets the animation and forces new geometry.
                    animation.setSection(pts_section);
                    viewport.invalidate();
                }

                // override loop mode
                if (pts_section.isLooping()) {
                    loopMode = true;
                }
            } else {
                // For video, geometry is recomputed whenever the section differs from the one the
                // viewport was built for.
                if (viewport.section != section) {
                    viewport.invalidate();
                }
            }

            if (!viewport.valid) {
                // constrainFrames carries drawFrame's dropping flag, which redraw sets when
                // saveFrame asks for it.
                viewport = computeViewport(section, primary, constrainFrames, loopMode, animation);
            }

            // The GL viewport is set to the crop rectangle, which can start at negative
            // coordinates or extend past the output when the crop is larger.
            GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
            if (section.isVideo()) { // render video
                renderer.drawSurfaceTexture(tex, texId, viewport.corners, fbo, alpha,
                        section.getRenderMode(), slideIndex, section.isFilterEnabled());
            } else if (section.isPhoto()) { // render texture
                TextureRegion textureResult;

                if (primary) {
                    // computeRegion receives the viewport's uv scale, so the photo region matches
                    // the crop size.
                    textureResult = primaryAnimation.computeRegion(
                            pts_section, pts, viewport.uvScaleX, viewport.uvScaleY);
                } else {
                    textureResult = secondaryAnimation.computeRegion(
                            pts_section, pts, viewport.uvScaleX, viewport.uvScaleY);
                }

                // Constrained frames draw the whole animation texture at scale 1 and ignore the
                // computed region.
                if (constrainFrames) {
                    renderer.drawTexture(fullTextureId, viewport.corners, 0, 0,
                            animation.getWidth(), animation.getHeight(),
                            fbo, alpha, section.getRenderMode(),
                            slideIndex,
                            1.0f, 1.0f, section.isFilterEnabled());
                } else {
                    // Free frames draw the animated region, with its scale multiplied by the
                    // viewport's clipping factors.
                    renderer.drawTexture(fullTextureId, viewport.corners,
                            textureResult.x, textureResult.y,
                            textureResult.width, textureResult.height,
                            fbo, alpha, section.getRenderMode(), slideIndex,
                            textureResult.scaleX * viewport.scaleX,
                            textureResult.scaleY * viewport.scaleY,
                            section.isFilterEnabled());
                }
            } else {
                // Sections that are neither video nor photo are rejected.
                throw new RuntimeException("Cannot handle visual section of unknown type");
            }
        } else {
            // A missing section is only logged; any texture update above has already run.
            Logger.info(TAG, "VSFC: Trying to draw unloaded TrackSection. Skipping.");
        }

    }

    /**
     * Helper method to query dimensions of the OpenGL Viewport
     */
    private void queryViewport() {
        // GL_MAX_VIEWPORT_DIMS reports the largest viewport the driver allows, not the current
        // one. The array is pre-filled with -1 so that a failed query can be detected.
        int[] viewportSize = new int[2];
        viewportSize[0] = viewportSize[1] = -1;
        GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, viewportSize, 0);
        viewportWidth = viewportSize[0];
        viewportHeight = viewportSize[1];
        Logger.info(TAG, "VSFC: OpenGL Viewport dimensions: w=" + viewportWidth + " h="
                + viewportHeight);
        if (viewportWidth < 0 || viewportHeight < 0) {
            Logger.warn(TAG, "VSFC: Error determining OpenGL Viewport");
            viewportWidth = viewportHeight = 2048; // make a reasonable guess
        }
    }

    //
    // interface for clients
    //

    public void resetSlideTimer() {
        // The next drawFrame looks the slide up again, because any pts is at least -1.
        this.nextSlideTime = -1;
    }

    public void release() {

        // The watermark is unloaded only if one was set, and the id is reset so a second release
        // skips it.
        if (watermarkTextureId != -1) {
            Logger.info(TAG, "Unloading watermark texture");
            PhotoExtractor.unloadTexture(watermarkTextureId);
            watermarkTextureId = -1;
        }

        // Closes any transition overlay renderer.
        setTransitionOverlay(null);

        // Relies on createTextures having run; both textures are released and then dropped.
        this.primaryTexture.release();
        this.secondaryTexture.release();

        this.primaryTexture = null;
        this.secondaryTexture = null;

        Logger.info(TAG, "EglVisualSurface released");

    }

    public void createTextures() {
        // The texture ids come from setRenderer, which must therefore run first.
        this.primaryTexture = new SurfaceTexture(primaryTextureId);
        this.secondaryTexture = new SurfaceTexture(secondaryTextureId);
    }

    public PhotoExtractor.Scaling toggleScaling() {

        // In portrait with active auto scaling, the first toggle suppresses auto scaling, and the
        // same call then flips the mode because suppression is now set.
        if (autoScaling != AutoScaling.none && !autoScalingSuppressed
                && viewHeight > viewWidth) {
            Logger.debug(TAG, "VSFC: Toggle Scaling Mode - suppresing autoScaling");
            this.autoScalingSuppressed = true;
        }
        // The mode flips between aspectFit and aspectFill only when auto scaling is off or
        // suppressed; in landscape with auto scaling on, the mode stays and only baseScale is
        // recomputed.
        if (this.autoScalingSuppressed || autoScaling == AutoScaling.none) {

            if (scaling == PhotoExtractor.Scaling.aspectFill) {
                Logger.debug(TAG, "VSFC: Toggle Scaling Mode - going to aspectFill");
                this.scaling = PhotoExtractor.Scaling.aspectFit;
            } else if (scaling == PhotoExtractor.Scaling.aspectFit) {
                Logger.debug(TAG, "VSFC: Toggle Scaling Mode - going to aspectFit");
                this.scaling = PhotoExtractor.Scaling.aspectFill;
            } else {
                Logger.warn(TAG, "VSFC: Error toggling scaling mode - not sure what to do");
            }
        }

        // update current viewport
        this.baseScale = PhotoExtractor.computeScale(scaling, primaryAnimation.getWidth(),
                primaryAnimation.getHeight(), viewWidth, viewHeight);
        // Invalidation makes the next drawn frame use the new baseScale.
        primaryViewport.invalidate();
        secondaryViewport.invalidate();

        return this.scaling;
    }

    public PhotoExtractor.Scaling configure(PhotoExtractor.Scaling scaling, int viewWidth,
            int viewHeight, int offsetX, int offsetY, float userZoom) {

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.scaling = scaling;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.userZoom = userZoom;
        // Every configure clears the suppression set by toggleScaling, so auto scaling resumes.
        this.autoScalingSuppressed = false;

        // In portrait with auto scaling on, aspectFill is reduced to aspectFit and the reduction
        // is remembered; a later landscape configure restores aspectFill. A 1080x1920 call
        // followed by 1920x1080 with aspectFill ends in aspectFill.
        if (viewWidth < viewHeight && autoScaling != AutoScaling.none
                && scaling == PhotoExtractor.Scaling.aspectFill) {
            Logger.info(TAG, "VSFC: Reducing scaling to AspectFit since AutoScaling is on and "
                    + "device rotated to portrait");
            scaling = PhotoExtractor.Scaling.aspectFit;
            this.scaling = PhotoExtractor.Scaling.aspectFit;

            aspectFillReduced = true;
        }
        if (viewWidth > viewHeight && autoScaling != AutoScaling.none && aspectFillReduced) {
            Logger.info(TAG, "VSFC: Scaling back to AspectFill since AutoScaling is on and "
                    + "device rotated to landscape");
            scaling = PhotoExtractor.Scaling.aspectFill;
            this.scaling = PhotoExtractor.Scaling.aspectFill;

            aspectFillReduced = false;
        }

        // update current viewport
        baseScale = PhotoExtractor.computeScale(scaling, primaryAnimation.getWidth(),
                primaryAnimation.getHeight(), viewWidth, viewHeight);
        // baseScale and the auto-scale factor follow the new output size; the value returned is
        // the scaling actually applied.
        updateAutoScaleFactor();
        primaryViewport.invalidate();
        secondaryViewport.invalidate();

        return scaling;

    }

    public void onSlideChanged(int slideIndex) {
        // The slide index is not used; the timer reset alone makes the next frame look the slide
        // up again.
        this.nextSlideTime = -1;
    }

    public void setWatermark(int textureId, long duration,
            StoryPlayer.StoryWatermarkPosition position,
            int width,
            int height) {
        this.watermarkTextureId = textureId;
        // The end offset counts back from the end of the timeline; a timeline of 30000 with a
        // duration of 5000 gives 25000.
        this.watermarkEndOffset = timeline.getDuration() - duration;
        this.watermarkPosition = position;
        this.watermarkWidth = width;
        this.watermarkHeight = height;
    }

    public void dropFrames(long pts, boolean left, boolean right, VisualTrackSection main,
            VisualTrackSection aux) {
        Logger.verbose(TAG, "VSFC: Dropping frames for L=" + left + " R=" + right + " at " + pts);
        // In encoder mode the frames are still dropped after the warning.
        if (this.encoderMode) {
            Logger.warn(TAG, "Frame dropping on eglVisualSurface is not intended for encoder output!");
        }
        // Consumes queued frames without drawing them, under the lock and with the surface current
        // as updateTexture needs; null sections count as video.
        synchronized (RealTimesEngine.staticLock) {
            this.surface.makeCurrent(true);
            if (left) {
                updateTexture(true, (main == null ? true : main.isVideo()));
            }
            if (right) {
                updateTexture(false, (aux == null ? true : aux.isVideo()));
            }
        }
    }

    public void setFilter(RealTimesFilter filter) {
        synchronized (RealTimesEngine.staticLock) {
            // The renderer issues GL calls, so the surface is made current under staticLock first.
            this.surface.makeCurrent(false);
            renderer.setFilter(filter);
            return;
        }
    }

    public void setTransition(RealTimesTransition defaultTransition) {
        synchronized (RealTimesEngine.staticLock) {
            // Changing the default transition also rebuilds the overlay track and renderer, so
            // overlays match it at once.
            this.surface.makeCurrent(false);
            renderer.setTransition(defaultTransition);
            this.updateTransitionTrack();
            this.updateTransitionOverlay();
            return;
        }
    }

    public void setFrame(CompositionThread.SectionRequest frame) {
        // Kept for redraw and saveFrame; startsTransition and endsTransition drive the main and
        // aux texture updates, and the frame is drawn unconstrained.
        this.pendingFrame = frame;

        drawFrame(frame.timeUs, frame.startsTransition, frame.endsTransition, frame.firstSection,
                frame.secondSection, false);
    }

    public void setAutoScaling(AutoScaling mode, long inPoint, long outPoint) {
        // The factor is recomputed for the new mode, and each window runs from 500 before to 500
        // after its point; an inPoint of 3000 gives 2500 to 3500.
        this.autoScaling = mode;

        this.updateAutoScaleFactor();
        zoomInStart = (long) (inPoint - 500);
        zoomInEnd = (long) (zoomInStart + 1000);
        zoomOutStart = (long) (outPoint - 500);
        zoomOutEnd = (long) (zoomOutStart + 1000);
    }

    /*
     * called with a modified surface
     */
    public void clearSurface(EglSurface surface) {
        synchronized (RealTimesEngine.staticLock) {
            // Clears the surface passed in rather than the field, so saveFrame's offscreen surface
            // can be cleared; the blend state is set again the same way as in init.
            surface.makeCurrent(false);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glClearColor(0.13333334f, 0.13333334f, 0.13333334f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            surface.swapBuffers();
        }
    }

    /*
     * called from sources
     */
    public void setRenderer(GlRenderer preview) {
        // Both source texture ids are allocated from the renderer here.
        this.renderer = preview;
        primaryTextureId = renderer.createTextureId();
        secondaryTextureId = renderer.createTextureId();
    }

    public void saveFrame(Object path) {

        // Skip on devices where saving frames is known not to work
        if (("6.0".equals(Build.VERSION.RELEASE) & "Nexus 5".equals(Build.MODEL))
                || ("5.1.1".equals(Build.VERSION.RELEASE) & "HWT31".equals(Build.MODEL))) {
            // Saving is skipped on two specific release and model pairs.
            Logger.warn(TAG, "Ignoring saveFrame request as it does not work on Nexus5/6.0");
            return;
        }

        // check if we have a frame already otherwise we cannot save
        if (pendingFrame == null || pendingFrame.timeUs == 0) {
            // Nothing is saved without a stored frame, or when the stored frame is at time 0.
            return;
        }

        EglSurface oldsurface = this.surface;

        // Make sure that we recompute viewports for saved frame
        this.primaryViewport.invalidate();
        this.secondaryViewport.invalidate();
        if (!encoderMode) {
            // In preview mode the frame is redrawn into an offscreen surface at the animation size
            // and read back there. The offscreen surface is released and the preview surface
            // restored afterwards.
            this.surface = new EglSurface(oldsurface.getEglCore());
            this.surface.createOffscreenSurface(primaryAnimation.getWidth(), primaryAnimation.getHeight());
            // redraw clears the offscreen surface and paints the last frame again with dropping
            // set, so sections render constrained at the animation size.
            redraw(true, true);
        }
        // Encoder mode reads back from its own surface without drawing again.
        this.surface.makeCurrent(false);
        try {
            this.surface.saveFrame(path, 0, 0, primaryAnimation.getWidth(), primaryAnimation.getHeight());
        } catch (Throwable t) {
            Logger.warn(TAG,
                    "VSFC: Error saving thumbnail to file: " + (path instanceof String ? path
                            : "bitmap"));
            t.printStackTrace();
        }
        if (!encoderMode) {
            this.surface.release();
            this.surface = oldsurface;
        }
        // Make sure that we recompute viewports for preview update
        this.primaryViewport.invalidate();
        this.secondaryViewport.invalidate();
        return;
    }

    public SurfaceTexture getPrimaryTexture() {
        // Null before createTextures runs and after release.
        return primaryTexture;
    }

    public void setPrimaryFrameTextureId(int textureId) {
        primaryFrameTextureId = textureId;
    }

    public void redraw(boolean clear, boolean dropping) {
        // With clear set, the current surface is cleared first. Nothing is drawn until setFrame
        // has stored a request, and both update flags are false so no new frames are consumed.
        Logger.info(TAG, "VSFC: Redrawing last available frames.");
        if (clear) {
            clearSurface(surface);
        }
        if (pendingFrame != null) {
            drawFrame(pendingFrame.timeUs, false, false, pendingFrame.firstSection,
                    pendingFrame.secondSection, dropping);
        }
    }

    public SurfaceTexture getSecondaryTexture() {
        return secondaryTexture;
    }

    public void setSecondaryFrameTextureId(int textureId) {
        secondaryFrameTextureId = textureId;

    }

    public enum AutoScaling {
        aspectFillScreen,
        aspectFill43Box,
        none;

        /**
         * The trailing return is needed because, to the compiler, the switch does not return on
         * every path.
         */
        public int toCode() {
            switch (this) {
                case none:
                    return kCodeAutoScalingNone;
                case aspectFill43Box:
                    return kCodeAutoScalingAspectFill43Box;
                case aspectFillScreen:
                    return kCodeAutoScalingAspectFillScreen;
            }
            return kCodeAutoScalingNone;
        }

    }

    public interface ViewportListener {
        /**
         * Called from updateViewport each time computeViewport assigns a viewport.
         */
        public void onViewport(Viewport viewport);
    }

    // small helper structure for texture and dimension
    public class Viewport {
        /**
         * x and y can be negative when a crop is larger than the output.
         */
        public int x;
        public int y;
        public int width;
        public int height;
        public float scaleX;
        public float scaleY;
        public float uvScaleX;
        public float uvScaleY;
        public VisualTrackSection section;

        // this is the same array passed to renderer!
        public int[] corners = {
                0, 0, 0, 0
        };
        /**
         * Set only by assign and cleared by invalidate; drawSection recomputes the geometry
         * whenever it is false.
         */
        public boolean valid = false;

        public void invalidate() {
            valid = false;
        }

        public void assign(VisualTrackSection section, int x, int y, int width, int height,
                float scaleX, float scaleY, float uvScaleX, float uvScaleY) {
            this.section = section;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.uvScaleX = uvScaleX;
            this.uvScaleY = uvScaleY;
            // Writes into the existing array rather than replacing it, so the reference the
            // renderer holds stays current.
            int[] corners = this.corners;
            corners[0] = x;
            corners[1] = y;
            corners[2] = width;
            corners[3] = height;
            this.valid = true;
        }

    }
}
