/*
 * Runs the brightness editor: a seek bar sets an intensity, a scaled-down copy of the host's
 * bitmap is filtered in the background as a preview, and apply filters the full-size source on a
 * new thread for the host. The preview is built only after a global layout has given the preview
 * view its size. Renders go through a single-thread executor, each new request cancelling the
 * previous one, and results return to the UI thread through one reusable PreviewTask. onDetach
 * cancels pending work, shuts down the executor and releases that task.
 */
package app.brightness;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.IMP.photoeditor.filters.BrightnessFilter;
import com.altarel.widget.FadingProgressBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;

import app.media4.BitmapResizer;
import app.media4.FeaturedTracksSetup;
import app.media4.PixelBuffer;
import app.media4.SamplerFactory;

import app.util.ValueRange;

import app.editor.BaseEditorFragment;
import app.editor.EditorHost;

/**
 * Edit UI and preview for a filter with a single intensity setting.
 */
public class FilterFragment extends BaseEditorFragment
        implements SeekBar.OnSeekBarChangeListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The intensity passed to BrightnessFilter lies in defaultRange; the seek bar and the label
     * each use 0 to 100 and are converted through ValueRange.mapTo.
     */
    private final ValueRange defaultRange    = new ValueRange(0f, 0.4f);
    private final ValueRange seekRange       = new ValueRange(0f, 100f);
    private final ValueRange labelRange      = new ValueRange(0f, 100f);

    /**
     * Built once in onCreateView and reused for every render; it filters filteredBitmap with
     * whatever intensity holds at the moment it runs.
     */
    private Runnable renderTask;
    /**
     * Future of the last submitted render, kept so that scheduleRender and onDetach can cancel it
     * with interruption.
     */
    private Future<?> pendingTask;
    private ExecutorService executor;

    /**
     * Current filter strength in defaultRange units, read by both the preview render and the apply
     * thread.
     */
    private float intensity;
    private ImageView previewView;
    private View originalOverlay;
    private SeekBar intensitySeekBar;
    private TextView intensityLabel;
    private View progressContainer;
    private FadingProgressBar progressBar;

    /**
     * True between a global layout and the next onPause; applyPreview builds the preview only
     * while it is set.
     */
    private boolean bitmapReady;
    /**
     * sourceBitmap is the host's full-size bitmap used by apply; filteredBitmap is the scaled,
     * still unfiltered copy that each render reads and that a touch shows as the original.
     */
    private Bitmap sourceBitmap, filteredBitmap;
    private int previewWidth;

    /**
     * Task to update our Preview on the UI thread
     */
    private PreviewTask previewCallback;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                LayoutIds.filterEditor, container, false);
        rootView.setClickable(true);  // Make sure the clicks do not make it to the bottom layers.

        progressContainer = rootView.findViewById(ResourceIds.progressContainer);
        progressBar = (FadingProgressBar) rootView.findViewById(ResourceIds.progressBar);

        TextView txv = (TextView) rootView.findViewById(ResourceIds.title);
        txv.setText(StringResIds.filterTitle);

        rootView.findViewById(ResourceIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onEditResultCancel();
            }
        });

        initCommonViews(rootView);

        rootView.findViewById(ResourceIds.applyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button disables itself so repeated taps cannot start several full-size
                // filter threads; nothing here re-enables it.
                setProgressVisible(true);
                v.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap result = null;
                        Exception exc = null;
                        // An exception from filtering is caught and passed to the host with a null
                        // result instead of ending the thread silently.
                        try {
                            result = applyFilter(sourceBitmap);
                        } catch (Exception ex) {
                            exc = ex;
                        }

                        if (host != null) {
                            final Bitmap finalResult = result;
                            final Exception finalExc = exc;
                            host.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    host.onEditResult(finalResult, finalExc);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        previewView = (ImageView) rootView.findViewById(ResourceIds.previewImage);
        originalOverlay = rootView.findViewById(ResourceIds.originalOverlay);

        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Pressing shows the unfiltered scaled copy under the original overlay;
                    // returning true consumes the event so the matching up or cancel arrives here.
                    case MotionEvent.ACTION_DOWN: {
                        previewView.setImageBitmap(filteredBitmap);
                        originalOverlay.setVisibility(View.VISIBLE);
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        /* falls through */
                    case MotionEvent.ACTION_POINTER_UP: {
                        originalOverlay.setVisibility(View.GONE);
                        scheduleRender();
                        return true;
                    }
                }
                return false;
            }
        });

        bindControls(rootView);
        setProgressVisible(true);

        // If the view is created again, any executor left from an earlier onCreateView is shut
        // down before a new one replaces it.
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();

        previewCallback = new PreviewTask(this);

        // for updating the bitmap
        renderTask = new Runnable() {
            @Override
            public void run() {
                // A newer scheduleRender interrupts this thread through cancel(true); checking the
                // flag after filtering drops a result that was superseded while it was being
                // computed.
                Thread current = Thread.currentThread();
                Bitmap result = applyFilter(filteredBitmap);
                if (current.isInterrupted()) {
                    return;
                }

                EditorHost host = FilterFragment.this.host;
                if (host == null) {
                    return;
                }

                // The shared PreviewTask keeps only the latest result, so if two posts are queued,
                // both show the newest bitmap.
                previewCallback.setResult(result);
                host.postOnUI(previewCallback);
            }
        };

        return rootView;
    }
        
    @Override
    public void onResume() {
        super.onResume();
        // The listener is added on each resume and removed in onPause, or as soon as applyPreview
        // has built the preview.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    
    @Override
    public void onGlobalLayout() {
        // Set before posting, so that applyPreview, which runs later on the UI thread, sees the
        // layout as ready.
        bitmapReady = true;

        EditorHost host = this.host;
        if(host != null) {
            host.postOnUI(new Runnable() {
                @Override
                public void run() {
                    // The host is read again inside the runnable because it may be cleared between
                    // posting and running.
                    if (FilterFragment.this.host != null) {
                        applyPreview(FilterFragment.this.host.getBitmap());
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        bitmapReady = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancelling the render first, then shutting the executor, and finally releasing the
        // PreviewTask clears its owner, so a preview task already posted to the UI thread does
        // nothing.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        if (previewCallback != null) {
            previewCallback.release();
            previewCallback = null;
        }

        renderTask = null;

        if (intensitySeekBar != null) {
            intensitySeekBar.setOnSeekBarChangeListener(null);
        }
    }
        
    private void bindControls(View rootView) {
        View customControls = rootView.findViewById(ResourceIds.customControls);
        
        intensitySeekBar = (SeekBar) customControls.findViewById(ResourceIds.seekBar);
        customControls.findViewById(ResourceIds.extraControl).setVisibility(View.GONE);
        
        intensitySeekBar.setOnSeekBarChangeListener(this);

        intensityLabel = (TextView)customControls.findViewById(ResourceIds.valueLabel);

        // Starts at 60 percent of defaultRange: 0 + (0.4 - 0) * 0.6 = 0.24, which then sets both
        // the label and the seek bar position.
        intensity = defaultRange.min
            + (defaultRange.max - defaultRange.min) * 0.6f;
        updateIntensityUi(intensity, true);
    }

    private void setProgressVisible(boolean visible) {
        progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            progressBar.show();
        }
        else {
            progressBar.hide();
        }
    }

    /**
     * Always stores the new source for apply, but builds the preview only once layout is ready; an
     * earlier call is covered by the onGlobalLayout post, which reads the host's bitmap again.
     */
    private void applyPreview(Bitmap srcBitmap) {
        if (srcBitmap == null) {
            return;
        }
        sourceBitmap = srcBitmap;

        // only update/display when layout is ready
        if (!bitmapReady) {
            return;
        }

        // Removing the listener here makes the preview build once per resume rather than on every
        // later layout pass.
        previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The preview target is 70 percent of the view in each dimension, for example 756 by 840
        // for a 1080 by 1200 view; the casts truncate any fraction.
        int width = (int) (previewView.getWidth() * 0.7f);
        int height = (int) (previewView.getHeight() * 0.7f);

        filteredBitmap = BitmapResizer.scaleToCover(sourceBitmap, width, height);

        FeaturedTracksSetup accent = new FeaturedTracksSetup(
                SamplerFactory.newSampler());
        accent.prepare(new PixelBuffer(filteredBitmap));

        previewWidth = filteredBitmap.getWidth();
        int previewHeight = filteredBitmap.getHeight();
        int[] previewPixels = new int[previewWidth * previewHeight];

        previewView.setImageBitmap(filteredBitmap);

        // Progress is hidden just after submitting, before the first render finishes, so the
        // unfiltered copy shows until that render's result arrives.
        scheduleRender();
        setProgressVisible(false);
    }

    private void showPreview(Bitmap bitmap) {
        // Drops results that arrive after detach, before the view exists, or from a render that
        // produced no bitmap.
        if (isDetached() || previewView == null || bitmap == null) {
            return;
        }

        previewView.setImageBitmap(bitmap);
    }
    
    @Override
    public void onBitmapUpdated(Bitmap bmp, boolean obscured) {
        applyPreview(bmp);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the intensity; the programmatic setProgress in updateIntensityUi
        // returns here, so the two do not feed each other.
        if (!fromUser) {
            return;
        }

        if (seekBar == intensitySeekBar) {
            // Progress is mapped from the seek range into defaultRange; the label is updated
            // without moving the seek bar, which the user is already dragging.
            float sliderValue = seekRange.mapTo(progress, defaultRange);
            updateIntensityUi(sliderValue, false);
            setIntensity(seekRange.mapTo(progress, defaultRange));
        }
    }

    private void scheduleRender() {
        // With interruption, an outdated render drops its result, and the single-thread executor
        // runs renders one after another; this relies on the executor created in onCreateView.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }

        pendingTask = executor.submit(renderTask);
    }

    private void updateIntensityUi(float intensity, boolean seek) {
        // The label shows the intensity converted into labelRange and truncated to an int.
        intensityLabel.setText(String.valueOf((int)defaultRange.mapTo(intensity, labelRange)));
        if (seek) {
            intensitySeekBar.setProgress((int)defaultRange.mapTo(intensity, seekRange));
        }
    }
    
    /**
     * A new filter is created on each call with the intensity current at that moment; both the
     * preview executor and the apply thread call this off the UI thread.
     */
    private Bitmap applyFilter(Bitmap input) {
        BrightnessFilter filter = new BrightnessFilter(intensity);
        Bitmap output = filter.apply(input, getActivity());

        return output;
    }
    
    private void setIntensity(float intensity) {
        this.intensity = intensity;
        scheduleRender();
    }

    /**
     * A single instance is reused for every preview post; release clears the fragment reference so
     * posts that run after detach do nothing.
     */
    private static class PreviewTask implements Runnable {
        private FilterFragment owner;
        private Bitmap result;

        public PreviewTask(FilterFragment owner) {
            this.owner = owner;
        }

        public void release() {
            owner = null;
            result = null;
        }

        /**
         * Called on the render thread just before the task is posted to the UI thread.
         */
        public void setResult(Bitmap result) {
            this.result = result;
        }

        @Override
        public void run() {
            if (owner == null || result == null) {
                return;
            }

            owner.showPreview(result);
        }
    }
}
