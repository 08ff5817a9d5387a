/*
 * Modal video trimmer that plays a segment's source in a TextureView and lets the user pick start
 * and stop with a TimeRangeSelectorView, writing the choice into its own copy of the segment when
 * dismissed with result 1. setSegment must run first; when the surface becomes available, the
 * MediaPlayer is created, prepared synchronously, given the range bounds and parked near the range
 * start. Selector callbacks seek the player to the moved handle, pause and resume around drags,
 * and fetch thumbnails through ImageManager, tracked by tag so released cells cancel their
 * requests. The selector works in microseconds and the player in milliseconds, hence the factors
 * of 1000 throughout.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import background.BackgroundMonitor;
import common.EventBus;
import logging.Logger;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;
import app.res.StyleIds;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.imagemanager.ImageResult;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.IMP.ui.view.MediaTimeView;
import com.altarel.IMP.ui.view.TimeRangeSelectorView;
import com.altarel.util.URL;

import java.util.HashMap;

public final class VideoTrimController extends ViewController implements
        View.OnClickListener,
        TextureView.SurfaceTextureListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        TimeRangeSelectorView.RangeDelegate {
    private TextureView videoView;
    private ImageView posterView;
    private ImageView overlayImage;
    private MediaTimeView timeView;
    private TimeRangeSelectorView rangeSelector;
    private FixedAspectRatioLayout aspectLayout;

    private Handler progressHandler;
    private MediaPlayer player;
    /**
     * Set only after prepare succeeds; playback toggles and handle seeks are ignored until then.
     */
    private boolean prepared;
    private boolean wasPlaying;
    private String sourcePath;
    private VideoSegment segment;

    /**
     * Handle positions before the latest change, in microseconds; onRangeChanged compares against
     * them to tell which handle moved.
     */
    private long previousStart;
    private long previousStop;

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Player milliseconds times 1000 gives the selector's microseconds. Reaching the range
            // stop pauses and shows the handles; otherwise the mark advances and the ticker
            // reposts itself every 60 ms.
            long pos = player.getCurrentPosition() * 1000L;
            if (pos >= rangeSelector.getTimeRangeStop()) {
                pausePlayback(true);
            }
            else {
                rangeSelector.setCurrentTimeMark(pos);
                progressHandler.postDelayed(progressTicker, 60);
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes every event so the detector sees whole gestures; only a confirmed single
            // tap acts.
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    private GestureDetector gestureDetector;

    private GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            togglePlayback();
            return true;
        }
    };

    private void startPlayback(boolean reprepareRangeChangeListener) {
        // The range start is converted from microseconds to milliseconds, and the seek target is
        // at least 60 ms, so a range starting at 0 seeks to 60.
        long rangeStart = rangeSelector.getTimeRangeStart() / 1000;
        int position = (int) rangeStart;

        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                // Cleared on the first callback so later seeks from onRangeChanged do not
                // restart playback.
                player.setOnSeekCompleteListener(null);
                // View changes and the playback start are posted to the UI thread through
                // posterView.
                posterView.post(new Runnable() {
                    @Override
                    public void run() {
                        posterView.setVisibility(View.INVISIBLE);
                        videoView.setVisibility(View.VISIBLE);
                        player.setVolume(1, 1);
                        player.start();
                        overlayImage.setVisibility(View.GONE);
                        timeView.setVisibility(View.GONE);
                        startProgressUpdates();
                    }
                });
            }
        });
        player.seekTo(Math.max(position, 60));

        if (reprepareRangeChangeListener) {
            rangeSelector.hideHandles();
        }
    }

    private void pausePlayback(boolean playbackHasEnded) {
        // An IllegalStateException from pause is ignored so the overlay, time view and ticker are
        // still reset.
        try {
            player.pause();
        }
        catch (IllegalStateException e) {}

        overlayImage.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.VISIBLE);
        stopProgressUpdates();

        if (playbackHasEnded) {
            rangeSelector.showHandles();
        }
    }

    private void stopProgressUpdates() {
        if (progressHandler != null) {
            // Removes the pending ticker before dropping the handler, and leaves the handler alone
            // when none exists.
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }

        rangeSelector.setCurrentTimeMark(-1);
    }

    private boolean isPlayerPlaying() {
        if (player == null)
            return false;

        return player.isPlaying();
    }

    private void previewFirstFrame() {
        long rangeStart = rangeSelector.getTimeRangeStart() / 1000;
        int position = (int) rangeStart;

        // A muted start followed by a seek with the same 60 ms floor; the seek callback pauses,
        // clears itself and restores volume, leaving the player paused near the range start.
        player.setVolume(0, 0);
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                player.pause();
                player.setOnSeekCompleteListener(null);
                player.setVolume(1, 1);
            }
        });

        player.start();

        player.seekTo(Math.max(position, 60));
    }

    private void startProgressUpdates() {
        // Handler() binds to the calling thread's looper; this runs from the runnable posted to
        // posterView, so the ticker runs on the UI thread.
        progressHandler = new Handler();
        rangeSelector.setCurrentTimeMark(player.getCurrentPosition() * 1000L);
        progressHandler.postDelayed(progressTicker, 60);
    }

    private void togglePlayback() {
        if (!prepared)
            return;

        if (isPlayerPlaying())
            pausePlayback(true);
        else
            startPlayback(true);
    }

    private void saveTrimmedRange() {
        if (segment != null) {
            long startUs = rangeSelector.getTimeRangeStart();
            long stopUs = rangeSelector.getTimeRangeStop();

            // Converts microseconds to milliseconds. Example: a range from 2,500,000 to 7,000,000
            // µs stores start 2500 ms and both durations as 4500 ms.
            segment.setStartTime(startUs / 1000);

            long durationMs = (stopUs - startUs) / 1000;
            segment.setDuration(durationMs);
            segment.setTrimmedDuration(durationMs);
        }
    }

    private void updateRangeBounds() {
        long maxDuration = 0;
        long initialStart = 0;
        long initialStop = 0;

        if (segment != null) {
            maxDuration = player.getDuration() * 1000L;
            // Segment times are in milliseconds; multiplying gives selector microseconds.
            initialStart = segment.getStartTime() * 1000L;
            initialStop = initialStart + segment.getDuration() * 1000L;
            // Orders the ends, so a negative duration collapses to an empty range. Example: start
            // 5000 ms with duration -2000 ms gives start and stop both 3,000,000 µs.
            initialStart = Math.min(initialStart, initialStop);
            initialStop = Math.max(initialStop, initialStart);

            // Snap range ends that lie close to the video's bounds onto them.
            if (initialStart < 100000L || initialStart < 0)
                initialStart = 0;

            // The threshold is 100,000 µs (0.1 s): for a 10 s video, a start of 50,000 µs becomes
            // 0 and a stop of 9,970,000 µs becomes 10,000,000.
            if (Math.abs(maxDuration - initialStop) < 100000L || initialStop > maxDuration)
                initialStop = maxDuration;
        }

        // With no segment, all three values stay 0.
        rangeSelector.setMaximumDuration(maxDuration);
        rangeSelector.setTimeRangeStart(initialStart);
        rangeSelector.setTimeRangeStop(initialStop);

        timeView.setVisibility(View.VISIBLE);
        timeView.setMaxTime(maxDuration);
        // The time view shows the range length, not a playback position.
        timeView.setCurrentTime(Math.max(initialStop - initialStart, 0));
    }

    private long roundToStep(long valueUs) {
        // The long division truncates before Math.round, so values snap down to a multiple of
        // 100,000 µs: 1,299,999 becomes 1,200,000.
        return (Math.round(valueUs / 100000L) * 100000L);
    }

    private void updateAspectRatio(int width, int height) {
        // The ratio is height over width, or 1.0 when width is 0. Cells get at least 0.75, so
        // 1920×1080 (0.5625) uses 0.75 while 1080×1920 uses about 1.78.
        float aspectRatio = width > 0 ? ((float) height / width) : 1.0f;
        aspectLayout.setAspectRatioWidth(width);
        aspectLayout.setAspectRatioHeight(height);
        rangeSelector.setCellAspectRatio(Math.max(aspectRatio, 0.75f));
    }

    private HashMap<Object, ImageRequest> pendingRequests;

    public VideoTrimController() {
        // thumbnailOptions is declared further down, but field initializers run before the
        // constructor body, so it already exists here.
        thumbnailOptions.setPriority(2);
        thumbnailOptions.setCachePolicy(0);
        thumbnailOptions.setUpscalingEnabled(false);
        pendingRequests = new HashMap<Object, ImageRequest>();
    }

    public VideoSegment getSegment() {
        return segment;
    }

    @Override
    public void onRangeChanged(TimeRangeSelectorView view, long startUs, long stopUs) {
        boolean movedStart = previousStart != startUs;
        boolean movedStop = previousStop != stopUs;
        long lastMarkChanged = stopUs;

        // The condition reduces to movedStart: the seek follows the start handle whenever it
        // moved, otherwise the stop handle. Example: (1 s, 5 s) changing to (1 s, 6 s) seeks to
        // 6000 ms.
        if (movedStart && !movedStop || movedStart && movedStop)
            lastMarkChanged = startUs;

        previousStart = startUs;
        previousStop = stopUs;

        // Runs even before the player is prepared, so the length readout tracks drags at any time.
        timeView.setCurrentTime(Math.max(stopUs - startUs, 0));

        long preferredTime = roundToStep(lastMarkChanged);
        int position = (int) (preferredTime / 1000);
        if (!prepared)
            return;

        player.seekTo(position);
    }

    @Override
    public void onThumbnailReleased(TimeRangeSelectorView view, Object tag) {
        // Only requests still pending are cancelled; finished ones were already removed in the
        // completion callback.
        ImageRequest request = pendingRequests.remove(tag);
        if (request != null) {
            ImageManager.getInstance().cancelRequest(request);
        }
    }

    @Override
    public void onRangeBegin(TimeRangeSelectorView view) {
        // Pauses without ending tracking. onRangeEnd resumes playback if it was running.
        wasPlaying = isPlayerPlaying();
        if (wasPlaying)
            pausePlayback(false);

        // Baseline for onRangeChanged's moved-handle test during this drag.
        previousStart = view.getTimeRangeStart();
        previousStop = view.getTimeRangeStop();
        overlayImage.setVisibility(View.GONE);
    }

    @Override
    public void onRangeTapped(TimeRangeSelectorView view) {
        togglePlayback();
    }

    @Override
    public int getModalTheme() {
        // Tablet and TV share one theme; every other device gets the phone theme.
        if (isTablet() || isTv())
            return StyleIds.tabletModalTheme;

        return StyleIds.phoneModalTheme;
    }

    @Override
    public void onRangeEnd(TimeRangeSelectorView view) {
        overlayImage.setVisibility(View.VISIBLE);
        if (wasPlaying) {
            wasPlaying = false;
            // Passes false because tracking was never stopped in onRangeBegin.
            startPlayback(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Matched by id because the done button is not kept in a field.
        int id = v.getId();
        if (id == ResourceIds.closeButton) {
            dismiss(0);
        }
        else if (id == ResourceIds.doneButton) {
            dismiss(1);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The natural end of the file behaves like reaching the range stop: playback pauses and
        // the handles are shown.
        pausePlayback(true);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.videoTrimmer, container, false);

        view.findViewById(ResourceIds.closeButton).setOnClickListener(this);

        TextView titleText = (TextView) view.findViewById(ResourceIds.title);
        titleText.setText(StringResIds.trimTitle);

        Button doneButton = (Button) view.findViewById(ResourceIds.doneButton);
        doneButton.setText(StringResIds.trimDone);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);

        aspectLayout = (FixedAspectRatioLayout) view.findViewById(ResourceIds.aspectLayout);

        posterView = (ImageView) view.findViewById(ResourceIds.posterImage);
        // Poster and video share the touch listener, so a tap toggles playback whichever view is
        // showing.
        posterView.setOnTouchListener(touchListener);

        videoView = (TextureView) view.findViewById(ResourceIds.videoView);
        videoView.setSurfaceTextureListener(this);
        videoView.setOnTouchListener(touchListener);

        overlayImage = (ImageView) view.findViewById(ResourceIds.overlayImage);
        timeView = (MediaTimeView) view.findViewById(ResourceIds.timeView);

        gestureDetector = new GestureDetector(getActivity(), tapListener);

        rangeSelector = (TimeRangeSelectorView) view.findViewById(ResourceIds.rangeSelector);
        rangeSelector.setDelegate(this);

        return view;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error("RP-Application", "trimmer.onError(" + what + ", " + extra + ")");
        // Returning false makes the player go on to call onCompletion, which pauses and shows the
        // handles.
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        videoSurface = new Surface(surface);

        // Needs setSegment to have run. The item's stored size sets the first aspect ratio, and
        // onVideoSizeChanged corrects it once the player reports the real size.
        updateAspectRatio(segment.getMediaItem().getVideoWidth(), segment.getMediaItem().getVideoHeight());

        try {
            player = new MediaPlayer();
            player.setOnVideoSizeChangedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setDataSource(sourcePath);
            player.setSurface(videoSurface);
            // Prepare is synchronous on the calling thread; the range bounds and preview seek need
            // the duration, so they follow it.
            player.prepare();
            prepared = true;
            updateRangeBounds();
            previewFirstFrame();
        }
        catch (Exception e) {
            // On any failure the player is released and prepared stays false, so playback toggles
            // and handle seeks are then ignored.
            e.printStackTrace();
            prepared = false;
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself; videoSurface is
        // released separately in willDismiss.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        updateAspectRatio(width, height);
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // Background work is suspended while the trimmer is visible, and willDismiss resumes both
        // in the same pairing.
        BackgroundMonitor.getInstance().suspend();
        EventBus.getInstance().postNotification("app.suspend.background.activity", null, this);
    }

    @Override
    public void onThumbnailRequested(TimeRangeSelectorView view, final Object tag, long timeUs, int width,
            int height) {
        long preferredTime = roundToStep(timeUs);

        // Quality 2 is requested only when the view is not zoomed in and the video is at least 10
        // s (10,000,000 µs) long; otherwise 3 is requested.
        boolean zoomedIn = view.getZoomFactor() > 1;
        boolean longVideo = view.getMaximumDuration() >= 10000000L;
        int quality = !zoomedIn && longVideo ? 2 : 3;

        ImageManager imageManager = ImageManager.getInstance();
        URL url = imageManager.getVideoFrameURL(sourcePath, preferredTime, quality);
        final Activity activity = getActivity();
        ImageRequest request = imageManager.requestImage(url, width, height, 2,
                thumbnailOptions, new ImageRequestListener() {
                    @Override
                    public void imageRequestDidComplete(ImageRequest request,
                            final ImageResult result, Throwable error) {
                        // Completion is moved onto the UI thread through the activity captured at
                        // request time; a failed request passes a null thumbnail.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap thumbnail = result != null ? result.getBitmap() : null;
                                pendingRequests.remove(tag);
                                rangeSelector.onThumbnailLoaded(tag, thumbnail);
                            }
                        });
                    }
                });

        pendingRequests.put(tag, request);
    }

    @Override
    protected void willDismiss(int result) {
        // The ticker reads the player, so it is stopped before the player is released.
        stopProgressUpdates();

        // Only result 1 (Done) writes the range into the segment; Close leaves it untouched.
        if (result == 1)
            saveTrimmedRange();

        EventBus.getInstance().postNotification("app.resume.background.activity", null, this);
        BackgroundMonitor.getInstance().resume();

        if (player != null) {
            if (player.isPlaying())
                player.stop();

            player.release();
        }

        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
    }

    public void setSegment(VideoSegment segment) {
        // Edits go to this new VideoSegment built from the argument, and getSegment returns it
        // rather than the caller's instance.
        this.segment = new VideoSegment(segment);
        sourcePath = this.segment.getMediaItem().getAssetUrl().getPath();

        // If the player is already prepared, the selector is reset to the new segment's times.
        if (prepared) {
            updateRangeBounds();
        }
    }

    private ImageRequestOptions thumbnailOptions = new ImageRequestOptions();

    private Surface videoSurface;
}
