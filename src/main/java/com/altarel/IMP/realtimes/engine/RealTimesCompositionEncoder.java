/*
 * Wraps a RealTimesEncoder for one Composition, creating the EGL context lazily and turning
 * encoder callbacks into EncoderCallback events. start() builds and prepares an encoder;
 * onPrepared starts it, playback callbacks report the start and progress, and onCompletion reports
 * the result and then drops the encoder and EGL context. onError shows one retry/cancel dialog at
 * a time, using errorReported under errorLock to suppress further dialogs until the user answers.
 * Retry sets retrying and builds a fresh encoder; while retrying is set, the next onCompletion
 * only clears it instead of reporting.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.opengl.GLES20;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.CompositionException;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.ui.viewcontroller.ChoiceDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.StoryPlayer;

import audio.playback.CompletionListener;
import audio.playback.ErrorListener;
import audio.playback.PlaybackListener;
import audio.playback.PreparedListener;

import java.io.File;
import java.lang.ref.WeakReference;

import app.res.StringResIds;
import logging.Logger;

/**
 * Initializes the main GL context and drives a RealTimesEncoder for a composition,
 * reporting progress and results to a callback.
 */
public class RealTimesCompositionEncoder implements PreparedListener, PlaybackListener, ErrorListener, CompletionListener {

    private EncoderCallback listener;

    private File outputFile;

    private File tempFile;

    private Composition composition;

    /**
     * The watermark fields are stored by setWatermark and passed to the encoder only when
     * playbackEnabled is true at startEncoder time.
     */
    private StoryPlayer.StoryWatermarkPosition watermarkPosition;
    private String watermarkText;
    private long watermarkOffset;

    // Main GL context
    private EglCore eglCore;
    /**
     * Cleared together with eglCore by stopEncoder(true), so the next startEncoder creates a new
     * context.
     */
    private boolean eglInitialized = false;
    /**
     * True from the first onError until its dialog is answered; later errors in that window are
     * only logged.
     */
    private boolean errorReported;
    private final Object errorLock = new Object();
    /**
     * Set on retry so the next onCompletion is not reported to the listener.
     */
    private boolean retrying;

    // Encoding preferences
    private boolean playbackEnabled = true;

    /**
     * Non-null from startEncoder until stopEncoder; startEncoder refuses to build a second one
     * while it is set.
     */
    private RealTimesEncoder encoder;

    // Weak ref to main activity
    private final WeakReference<Activity> activityRef;

    /**
     * The activity is held weakly, so startEncoder passes null to RealTimesEncoder if the activity
     * has already been collected.
     */
    public RealTimesCompositionEncoder(Composition composition, File outputFile, File tempFile, EncoderCallback listener, Activity activity) {
        this.activityRef = new WeakReference<>(activity);

        this.composition = composition;
        this.listener = listener;
        this.outputFile = outputFile;
        this.tempFile = tempFile;
        this.errorReported = false;
        this.retrying = false;
    }

    /**
     * Logs and does nothing when an encoder already exists or there is no composition. All
     * listeners are registered before prepare(), so the prepared callback can reach onPrepared.
     */
    private void startEncoder() {
        if (encoder == null && composition != null) {
            if (!eglInitialized) {
                initEgl();
            }
            Activity activity = activityRef.get();
            encoder = new RealTimesEncoder(outputFile, tempFile, eglCore, composition, activity);
            encoder.setWatermarkEnabled(playbackEnabled);
            if (playbackEnabled) {
                encoder.setWatermark(watermarkText, watermarkOffset, watermarkPosition);
            }
            encoder.setPreparedListener(this);
            encoder.setWatermarkCallback(this);
            encoder.setErrorListener(this);
            encoder.setCompletionListener(this);
            encoder.prepare();
        } else {
            Logger.error("RP-RealTimes", "Cannot start encoder init");
        }
    }

    /**
     * Guarded so repeated calls keep one context. The glDisable calls and the error check run on
     * the calling thread right after the EglCore is built.
     */
    private void initEgl() {
        if (eglInitialized) {
            return;
        }
        // Create the EGL context used for encoding
        eglCore = new EglCore(null, 3);

        // Disable unnecessary features
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        EglCore.checkGlError("Main Activity EGL check");

        eglInitialized = true;
    }

    /**
     * Only stores the values; they reach an encoder at the next startEncoder, not a running one.
     */
    public void setWatermark(String text, long animationDuration, StoryPlayer.StoryWatermarkPosition watermarkPosition) {
        this.watermarkText = text;
        this.watermarkOffset = animationDuration;
        this.watermarkPosition = watermarkPosition;
    }

    /**
     * Does nothing when no encoder exists. disposeEgl is also passed to setResumeAudio; with true,
     * the EglCore reference and eglInitialized are cleared so the next startEncoder calls initEgl
     * again.
     */
    public void stopEncoder(boolean disposeEgl) {
        if (encoder != null) {
            encoder.setResumeAudio(disposeEgl);
            encoder.release();

            if (disposeEgl) {
                eglInitialized = false;
                eglCore = null;
            }

            encoder = null;
        }
    }

    /**
     * Acts only on a real change and pushes the flag to a live encoder. Watermark text is still
     * applied only at startEncoder.
     */
    public void setPlaybackEnabled(boolean playbackEnabled) {
        if (this.playbackEnabled != playbackEnabled) {
            this.playbackEnabled = playbackEnabled;
            if (encoder != null) {
                encoder.setWatermarkEnabled(playbackEnabled);
            }
        }
    }

    public void start()
    {
        if (composition == null) {
            return;
        }
        startEncoder();
    }

    /**
     * Ignored when the encoder has been stopped before the prepared callback arrives.
     */
    @Override
    public void onPrepared(final MediaProducerWrapper mpw, boolean disabled) {
        if (encoder != null) {
            encoder.start();
        }
    }

    @Override
    public void onPlaybackStarted(boolean disabled) {
        if (listener != null) {
            listener.onStarted(encoder.getPlaybackDuration());
        }
    }

    @Override
    public void onPlaybackProgressUpdate(final long progress, final long totalDuration) {
        if (listener != null) {
            listener.onProgress(progress, totalDuration);
        }
    }

    @Override
    public void onPlaybackStopped(boolean disabled) {

    }

    @Override
    public void onPlaybackPaused() {
    }

    @Override
    public void onPlaybackSizeUpdate(int x, int y) {
    }

    @Override
    public void onRecordingProgressUpdate(int progress) {
    }

    /**
     * The duration is read from the wrapper's producer, the encoder that actually finished; the
     * cast expects that producer to be a RealTimesEncoder. The EGL context is dropped after the
     * listener has been told.
     */
    @Override
    public void onCompletion(final MediaProducerWrapper composition) {
        if (!retrying) {
            if (listener != null) {
                final RealTimesEncoder encoder = (RealTimesEncoder) composition.getProducer();
                final EncodeResult result = new EncodeResult(outputFile, encoder.getPlaybackDuration());
                listener.onFinished(result, null);
            }
            stopEncoder(true);
        } else {
            // After a retry, this completion is swallowed and the flag cleared, so the following
            // completion is reported normally.
            retrying = false;
        }
    }

    /**
     * Always returns true. The check-and-set under errorLock means concurrent errors produce a
     * single dialog.
     */
    @Override
    public boolean onError(MediaProducerWrapper mpw, final int what, final long extra) {

        Logger.error("RP-RealTimes", "Error has occured in composition encoder MPW=" + mpw.getName() + " What=" + what + " Extra=" + extra);

        synchronized (errorLock) {
            if (errorReported) {
                return true;
            } else {
                errorReported = true;
            }
        }
        ChoiceDialogController.showItemsDialogWithTitleRes(
                StringResIds.ENCODING_ERROR_TITLE,
                StringResIds.ENCODING_ERROR_MESSAGE,
                StringResIds.RETRY,
                StringResIds.CANCEL,
                null,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int i) {
                        // Index 1 takes the retry path; any other index reports failure. retrying
                        // is set before the old encoder is stopped and the new one started.
                        if (i == 1) {
                            Logger.warn("RP-RealTimes", "Retrying encoding...");
                            // Do Retry
                            retrying = true;
                            stopEncoder(true);
                            startEncoder();
                        } else {
                            Logger.warn("RP-RealTimes", "Encoding failed because of encoder internal error!");
                            {
                                if (listener != null) {
                                    CompositionException exception = new CompositionException("RealTimesCompositionEncoder", what, extra);
                                    listener.onFinished(null, exception);
                                }
                            }
                            stopEncoder(true);
                        }

                        // Cleared after either choice, so a later error can show a new dialog.
                        synchronized (errorLock) {
                            errorReported = false;
                        }
                    }
                });
        return true;
    }

    /**
     * onFinished receives either a result with a null error, or a null result with a
     * CompositionException.
     */
    public interface EncoderCallback {
        void onStarted(long duration);

        void onProgress(long timeUs, long duration);

        void onFinished(final EncodeResult result, final Throwable error);
    }

    /**
     * Carries the finished encoder's playback duration to onFinished.
     */
    public static final class EncodeResult {
        private final long durationUs;
        public EncodeResult(File file, long durationUs) {
            this.durationUs = durationUs;
        }

        public long getDurationUs() {
            return durationUs;
        }
    }

}
