/*
 * Edits an image's brightness with a seek bar, showing a live preview on a reduced copy and
 * producing the full-size result on apply. After a layout pass and a non-null host bitmap,
 * onBitmapReady keeps the source, scales a copy to 70% of the preview view and schedules a render.
 * Each user change or touch release cancels the pending render and submits a new one to a
 * single-thread executor, whose output returns through PreviewTask posted on the UI thread. Apply
 * filters the full source on a new thread and hands the bitmap or exception to the host.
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

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.widget.FadingProgressBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;

import app.media4.BitmapResizer;
import app.media4.SnappingSeekBarController;

import app.util.ValueRange;

import app.editor.BaseEditorFragment;
import app.editor.EditorHost;

public class BrightnessFragment extends BaseEditorFragment
        implements ViewTreeObserver.OnGlobalLayoutListener {

    private View loadingView;
    private FadingProgressBar progressBar;
    private SnappingSeekBarController seekBarController;
    /**
     * Seek bar range from -255 to 255; its default value seeds brightness in setupSeekBar.
     */
    private final ValueRange range = new ValueRange(-255F, 255F);
    /**
     * Current adjustment, read at run time by both the preview render on the executor thread and
     * the apply thread.
     */
    private float brightness;

    /**
     * Full-size bitmap from the host, used only by apply; replaced only by a non-null bitmap in
     * onBitmapReady.
     */
    private Bitmap sourceBitmap;
    /**
     * Reduced copy that the renders filter and that is shown unadjusted while the image is
     * pressed.
     */
    private Bitmap scaledBitmap;

    private ExecutorService executor;
    /**
     * Last submitted render; cancelled before each new submission so a queued render for an older
     * value does not run.
     */
    private Future<?> pendingTask;
    private Runnable renderTask;
    private PreviewTask previewTask;

    private ImageView imageView;
    private View originalView;
    /**
     * True from a global layout after resume until the next pause; onBitmapReady needs it because
     * it reads the preview view's size.
     */
    private boolean layoutReady;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.brightnessFragment, container, false);
        // A clickable root consumes touches so they do not fall through to views beneath the
        // fragment.
        root.setClickable(true);

        loadingView = root.findViewById(ResourceIds.loadingOverlay);
        progressBar = root.findViewById(ResourceIds.progressBar);

        TextView title = root.findViewById(ResourceIds.title);
        title.setText(StringResIds.brightnessTitle);

        root.findViewById(ResourceIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onEditResultCancel();
            }
        });

        initCommonViews(root);

        root.findViewById(ResourceIds.applyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The overlay and the disabled button keep apply from being started twice while
                // the filter runs.
                setLoading(true);
                view.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap resized = null;
                        Exception error = null;

                        try {
                            // If the filter throws, resized stays null and the exception is passed
                            // to the host instead.
                            resized = ColorFilterUtils.applyBrightness(sourceBitmap, brightness);
                        } catch (Exception e) {
                            error = e;
                        }

                        // With no host, nothing is reported and the result is dropped.
                        if (host != null) {
                            if (brightness > 0) {
                                host.getBroadcastEvent().reportBrightness("Black");
                            } else if (brightness < 0) {
                                host.getBroadcastEvent().reportBrightness("White");
                            } else {
                                host.getBroadcastEvent().reportBrightness("N/A");
                            }

                            final Exception finalError = error;
                            final Bitmap finalResized = resized;
                            // onEditResult is delivered on the UI thread through postOnUI.
                            host.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    host.onEditResult(finalResized, finalError);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        imageView = root.findViewById(ResourceIds.previewImage);
        originalView = root.findViewById(ResourceIds.originalLabel);
        // While pressed, the unadjusted preview is shown
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        imageView.setImageBitmap(scaledBitmap);
                        originalView.setVisibility(View.VISIBLE);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        originalView.setVisibility(View.GONE);
                        // Rendering again replaces the unadjusted copy with the adjusted preview.
                        scheduleRender();
                        return true;
                    default:
                        // Other actions, such as ACTION_MOVE, are not consumed.
                        return false;
                }
            }
        });

        setupSeekBar(root);
        // The overlay stays until onBitmapReady hides it.
        setLoading(true);

        // An executor left from an earlier view creation is shut down before being replaced.
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
        previewTask = new PreviewTask(this);
        // The render reads scaledBitmap and brightness when it runs, and reuses the one
        // PreviewTask, so if two results are posted before the UI runs, the later bitmap is the
        // one shown.
        renderTask = new Runnable() {
            @Override
            public void run() {
                Bitmap adjusted = ColorFilterUtils.applyBrightness(scaledBitmap, brightness);
                EditorHost activeHost = host;
                if (activeHost != null) {
                    previewTask.setBitmap(adjusted);
                    activeHost.postOnUI(previewTask);
                }
            }
        };

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling, then shutting down, then clearing the preview task stops new work and makes
        // any already-posted PreviewTask do nothing.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (previewTask != null) {
            previewTask.clear();
            previewTask = null;
        }
        renderTask = null;
        if (seekBarController != null) {
            seekBarController.setListener(null);
        }
    }

    @Override
    public void onGlobalLayout() {
        // The view now has a size; the bitmap is fetched in a posted runnable, and the listener
        // stays attached until onBitmapReady gets a non-null bitmap, so later layouts retry.
        layoutReady = true;
        EditorHost activeHost = host;
        if (activeHost != null) {
            activeHost.postOnUI(new Runnable() {
                @Override
                public void run() {
                    if (host != null) {
                        onBitmapReady(host.getBitmap());
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting layoutReady makes onBitmapReady wait for the next layout after onResume
        // re-adds the listener.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        layoutReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onBitmapUpdated(Bitmap editedBitmap, boolean success) {
        // A new host bitmap replaces the source and rebuilds the preview.
        onBitmapReady(editedBitmap);
    }

    private void setupSeekBar(View root) {
        View row = root.findViewById(ResourceIds.adjustmentRow);
        SeekBar seekBar = row.findViewById(ResourceIds.seekBar);
        seekBarController = new SnappingSeekBarController(seekBar, range);
        seekBarController.setListener(new SnappingSeekBarController.SnapListener() {
            @Override
            public void onTouchReleased() {
                setLoading(false);
            }

            @Override
            public void onTouchStarted() {
                setLoading(true);
            }

            @Override
            public void onSnapValueChanged(float value, boolean fromUser, boolean fromTouch) {
                // Only user changes trigger a render; programmatic changes, such as setValue
                // below, just store the value.
                if (fromUser) {
                    applyBrightness(value);
                } else {
                    brightness = value;
                }
            }
        });

        TextView label = row.findViewById(ResourceIds.seekBarLabel);
        label.setText(StringResIds.brightnessLabel);

        brightness = range.getDefaultValue();
        seekBarController.setValue(brightness);
    }

    private void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            progressBar.show();
        } else {
            progressBar.hide();
        }
    }

    /**
     * Null is ignored; before layout only the source is kept, so apply can use it while the
     * preview waits for onGlobalLayout.
     */
    private void onBitmapReady(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        sourceBitmap = bitmap;
        if (!layoutReady) {
            return;
        }

        ViewTreeObserver observer = imageView.getViewTreeObserver();
        observer.removeOnGlobalLayoutListener(this);

        // The live preview works on a reduced copy of the image
        int targetWidth = (int) (imageView.getWidth() * 0.7F);
        int targetHeight = (int) (imageView.getHeight() * 0.7F);
        scaledBitmap = BitmapResizer.scaleToCover(sourceBitmap, targetWidth, targetHeight);

        imageView.setImageBitmap(scaledBitmap);
        setLoading(false);
        scheduleRender();
    }

    private void scheduleRender() {
        // cancel(true) drops a queued render and interrupts a running one.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        pendingTask = executor.submit(renderTask);
    }

    private void applyBrightness(float value) {
        brightness = value;
        scheduleRender();
    }

    private void showPreview(Bitmap bitmap) {
        // Guards against results arriving after detach or before the view exists.
        if (isDetached() || imageView == null || bitmap == null) {
            return;
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Runnable posted to the UI thread carrying the latest rendered bitmap; clear drops both
     * references so a late run shows nothing.
     */
    private static class PreviewTask implements Runnable {

        private BrightnessFragment fragment;
        private Bitmap bitmap;

        public PreviewTask(BrightnessFragment fragment) {
            this.fragment = fragment;
        }

        public void clear() {
            fragment = null;
            bitmap = null;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            BrightnessFragment f = fragment;
            // The bitmap is read at run time, so whatever setBitmap stored last is shown.
            if (f != null && bitmap != null) {
                f.showPreview(bitmap);
            }
        }
    }
}
