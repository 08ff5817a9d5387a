/*
 * Lets the user turn, flip and straighten an editor bitmap, with a scaled-down live preview and a
 * full-size result on apply. Two RotationTransform values are kept in step: one sized for the
 * preview bitmap and one for the source bitmap, and every option pick or dial change updates both.
 * Preview renders run on a single-thread executor, and each new request cancels the one still
 * pending. The finished preview reaches the image view through a PreviewUpdater posted to the UI
 * thread. Scaling waits until the image view has been laid out, and applying renders the source on
 * a new thread and hands the bitmap or exception to the host.
 */
package app.brightness;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.BaseEditorFragment;
import app.editor.EditorHost;
import app.media4.BitmapResizer;
import app.media4.SnappingSeekBarController;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;
import app.rotation.RotationAdapter;
import app.rotation.RotationListener;
import app.rotation.RotationTransform;
import app.util.ValueRange;

import com.altarel.IMP.eventtracker.EditorEvents;
import com.altarel.IMP.photoeditor.rotation.EditorRotationOption;
import com.altarel.widget.FadingProgressBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RotateFragment extends BaseEditorFragment implements ViewTreeObserver.OnGlobalLayoutListener, RotationListener {
    private FadingProgressBar progressBar;
    private View controlPanel;

    /**
     * Full-size bitmap from the host; stored even before layout so a later layout and the apply
     * button both use the latest one.
     */
    private Bitmap sourceBitmap;

    /**
     * Sized for previewBitmap; every edit reassigns it from the value the transform method
     * returns.
     */
    private RotationTransform previewTransform;
    /**
     * Receives the same edits as previewTransform but is sized for sourceBitmap; only the apply
     * path renders with it.
     */
    private RotationTransform fullTransform;

    private SnappingSeekBarController seekController;
    /**
     * The straighten dial runs from -15 to 15 degrees and starts at 0, well inside the ±90 that
     * rotateBitmap accepts.
     */
    private final ValueRange rotationRange = new ValueRange(-15f, 15f, 0);

    private Bitmap previewBitmap;

    private ImageView imageView;
    /**
     * Set in onGlobalLayout and cleared in onPause; applyBitmap only scales when it is true,
     * because before layout the image view reports a width and height of 0.
     */
    private boolean layoutReady;

    private ExecutorService executor;
    private RotationAdapter optionAdapter;
    /**
     * Most recent preview render, kept so the next request can cancel it with an interrupt.
     */
    private Future<?> pendingTask;
    private Runnable previewTask;
    private PreviewUpdater previewCallback;

    private EditorEvents.RotationTracker eventTracker = new EditorEvents.RotationTracker();

    @Override
    public void onBitmapUpdated(Bitmap bm, boolean unsaved) {
        applyBitmap(bm);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.rotateFragment, container, false);

        // A clickable root consumes touches, so they do not pass to views beneath the fragment.
        view.setClickable(true);

        controlPanel = view.findViewById(ResourceIds.progressContainer);
        progressBar = (FadingProgressBar) view.findViewById(ResourceIds.progressBar);

        TextView title = (TextView) view.findViewById(ResourceIds.title);
        title.setText(StringResIds.editorTitle);

        view.findViewById(ResourceIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onEditResultCancel();
            }
        });

        initCommonViews(view);

        view.findViewById(ResourceIds.applyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for the rest of this view, so a second tap cannot
                // start another full render.
                setProgressVisible(true);
                v.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap outBitmap = null;
                        Exception ex = null;
                        Bitmap image = null;

                        try {
                            // Reading the field once means both steps use the same transform even
                            // if the dial moves during the render.
                            RotationTransform t = fullTransform;
                            image = renderTransformed(sourceBitmap, t);
                            // Quarter turns and flips are drawn first, then the straighten angle;
                            // the intermediate image is recycled in finally whether or not this
                            // throws, and on failure outBitmap stays null and ex carries the
                            // error.
                            outBitmap = rotateBitmap(image, t.getAngle());
                        }
                        catch (Exception x) {
                            ex = x;
                        }
                        finally {
                            if (image != null) {
                                image.recycle();
                            }
                        }

                        // Once detached the host is null, so the event report and result are
                        // dropped.
                        if (host != null) {
                            host.getBroadcastEvent().reportRotation(eventTracker);
                            // Copied to final locals because outBitmap and ex are reassigned above
                            // and an anonymous class can only capture effectively final variables.
                            Bitmap finalBitmap = outBitmap;
                            Exception finalException = ex;
                            host.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    host.onEditResult(finalBitmap, finalException);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        // 1x1 placeholders until applyBitmap resizes them with forSize for the real bitmaps.
        previewTransform = new RotationTransform(1, 1);
        fullTransform = new RotationTransform(1, 1);

        imageView = (ImageView)view.findViewById(ResourceIds.imageView);
        setupSeekBar(view);
        setupOptionList(view);

        // Stays visible until the first applyBitmap with a laid-out view hides it.
        setProgressVisible(true);

        // An executor from an earlier view creation is shut down so its thread does not linger.
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();

        previewCallback = new PreviewUpdater(this);
        previewTask = new Runnable() {
            @Override
            public void run() {
                Thread thread = Thread.currentThread();
                RotationTransform t = previewTransform;
                Bitmap image = renderTransformed(previewBitmap, t);
                // Checking the interrupt after each heavy step lets a render cancelled by
                // applyRotation stop before posting a stale preview.
                if (thread.isInterrupted()) {
                    return;
                }

                Bitmap outBitmap = rotateBitmap(image, t.getAngle());
                image.recycle();
                if (thread.isInterrupted()) {
                    return;
                }

                EditorHost host = RotateFragment.this.host;
                if (host != null) {
                    // One PreviewUpdater is reused; its bitmap is replaced and it is posted again
                    // for each render.
                    previewCallback.setBitmap(outBitmap);
                    host.postOnUI(previewCallback);
                }
            }
        };

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Teardown cancels the running render, stops the executor and clears the callback so
        // anything already posted to the UI thread finds no owner.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        if (previewCallback != null) {
            previewCallback.clear();
            previewCallback = null;
        }

        previewTask = null;

        if (optionAdapter != null) {
            optionAdapter.setRotationListener(null);
        }

        if (seekController != null) {
            seekController.setListener(null);
        }
    }

    @Override
    public void onGlobalLayout() {
        // The flag is set first and applyBitmap is posted, so by the time it runs the image view
        // sizes are final; this fires on each layout until applyBitmap removes the listener.
        layoutReady = true;
        if (host != null) {
            host.postOnUI(new Runnable() {
                @Override
                public void run() {
                    if (host != null) {
                        applyBitmap(host.getBitmap());
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the flag makes a bitmap update while paused only store the source without
        // rescaling.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        layoutReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-adding the listener makes each resume re-scale and re-render after the next layout.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void applyBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        sourceBitmap = bitmap;
        if (!layoutReady) {
            return;
        }
        // Removed so later layouts do not rescale and restart the preview.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(RotateFragment.this);
        // The preview targets 70% of the view; a 1000x800 view gives a 700x560 target.
        int w = (int)(imageView.getWidth() * 0.7f);
        int h = (int)(imageView.getHeight() * 0.7f);

        previewBitmap = BitmapResizer.scaleToCover(sourceBitmap, w, h);
        // Keeps the current quarter turns, flips and straighten angle when the bitmap is replaced.
        previewTransform = previewTransform.forSize(previewBitmap.getWidth(), previewBitmap.getHeight());
        // Both transforms are rebuilt from the new sizes, so the preview and full render follow
        // the same edits on different pixel dimensions.
        fullTransform = fullTransform.forSize(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        imageView.setImageBitmap(previewBitmap);

        setProgressVisible(false);
        // NONE leaves the transforms as they are and only submits a fresh preview render.
        applyRotation(EditorRotationOption.NONE);
    }

    private void setupOptionList(View view) {
        RecyclerView optionList = (RecyclerView)view.findViewById(ResourceIds.optionList);
        optionList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        optionList.setHasFixedSize(true);
        optionAdapter = new RotationAdapter();
        optionList.setAdapter(optionAdapter);

        optionAdapter.setRotationListener(this);
    }

    private void setupSeekBar(View view) {
        View seekView = view.findViewById(ResourceIds.seekPanel);
        TextView label = (TextView)seekView.findViewById(ResourceIds.seekLabel);

        SeekBar seekBar = (SeekBar)seekView.findViewById(ResourceIds.seekBar);
        seekController = new SnappingSeekBarController(seekBar, rotationRange);
        seekController.setListener(new SnappingSeekBarController.SnapListener() {
            @Override
            public void onTouchStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onTouchReleased() {
                setProgressVisible(false);
            }

            @Override
            public void onSnapValueChanged(float value, boolean dialChanged, boolean fromUser) {
                // Only a dial change submits a render; otherwise the angle is just stored and the
                // next render or apply picks it up.
                if (dialChanged) {
                    previewTransform = previewTransform.withAngle(value);
                    fullTransform = fullTransform.withAngle(value);
                    applyRotation(EditorRotationOption.NONE);
                }
                else {
                    previewTransform = previewTransform.withAngle(value);
                    fullTransform = fullTransform.withAngle(value);
                }
            }
        });

        label.setText(StringResIds.seekBarLabel);

        // Puts the dial at the range default of 0.
        seekController.setValue(rotationRange.getDefaultValue());
    }

    private void setProgressVisible(boolean visible) {
        controlPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            progressBar.show();
        }
        else {
            progressBar.hide();
        }
    }

    @Override
    public void onOptionSelected(EditorRotationOption option) {
        applyRotation(option);
    }

    private void applyRotation(EditorRotationOption option) {
        // cancel(true) interrupts a running render, which previewTask notices at its interrupt
        // checks.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }

        switch (option) {
            case ROTATE_LEFT:
                previewTransform = previewTransform.rotateLeft();
                fullTransform = fullTransform.rotateLeft();
                eventTracker.onRotateLeft();
                break;
            case ROTATE_RIGHT:
                previewTransform = previewTransform.rotateRight();
                fullTransform = fullTransform.rotateRight();
                eventTracker.onRotateRight();
                break;
            case FLIP_VERTICAL:
                previewTransform = previewTransform.flipVertical();
                fullTransform = fullTransform.flipVertical();
                eventTracker.onFlipVertical();
                break;
            case FLIP_HORIZONTAL:
                previewTransform = previewTransform.flipHorizontal();
                fullTransform = fullTransform.flipHorizontal();
                eventTracker.onFlipHorizontal();
                break;
        }

        // The single-thread executor runs renders one at a time in submit order.
        pendingTask = executor.submit(previewTask);
    }

    private void showPreview(Bitmap bitmap) {
        // After detach the view is no longer updated even if a posted callback still runs.
        if (isDetached()) {
            return;
        }
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private Bitmap renderTransformed(Bitmap sourceImage, RotationTransform t) {
        // The output takes its size from the transform, so a quarter turn swaps width and height,
        // and keeps the source pixel config.
        Bitmap bm = Bitmap.createBitmap(t.getWidth(), t.getHeight(), sourceImage.getConfig());
        Canvas canvas = new Canvas(bm);
        canvas.drawBitmap(sourceImage, t.getMatrix(), new Paint());
        return bm;
    }

    private static Bitmap rotateBitmap(Bitmap src, float degrees) {
        // Angles beyond ±90 degrees are rejected with IllegalArgumentException, which the apply
        // path passes to the host as the error.
        if(StrictMath.abs(degrees) > 90) {
            throw new IllegalArgumentException("Rotate angle must be between -90\u00b0 and 90\u00b0");
        }

        double radians = degrees / 180.0 * Math.PI;
        double w2 = Math.abs(src.getWidth() * Math.sin(radians));
        double h2 = Math.abs(src.getHeight() * Math.cos(radians));
        double w3 = Math.abs(src.getWidth() * Math.cos(radians));
        double h3 = Math.abs(src.getHeight() * Math.sin(radians));

        // Scale so the rotated image covers the whole output without empty corners
        double k;
        // The shrink factor k makes the rotated image cover the whole output with no empty
        // corners; the longer-to-shorter ratio is used whichever side is longer. For 400x200 at 10
        // degrees, cos is 0.985, sin is 0.174 and the ratio is 2, so k = 1 / (0.985 + 0.347) ≈
        // 0.751 and the output is 300x150.
        if(src.getWidth() / (double)src.getHeight() > 1.0) {
            k = 1.0 / (Math.abs(Math.cos(radians)) + Math.abs(Math.sin(radians)) * (src.getWidth() / (double)src.getHeight()));
        }
        else {
            k = 1.0 / (Math.abs(Math.cos(radians)) + Math.abs(Math.sin(radians)) * (1.0 / (src.getWidth() / (double)src.getHeight())));
        }

        // Clamping to 1 keeps Bitmap.createBitmap from receiving a zero size for tiny sources.
        double W2 = Math.max(src.getWidth() * k, 1.0);
        double H2 = Math.max(src.getHeight() * k, 1.0);
        Bitmap res = Bitmap.createBitmap((int)W2, (int)H2, src.getConfig());
        Canvas canvas = new Canvas(res);
        Matrix matrix = new Matrix();
        // Translation centres the source in the smaller output, then the rotation pivots on the
        // output centre, so the crop is taken from the middle.
        matrix.setTranslate((float)(W2 - src.getWidth()) / 2, (float)(H2 - src.getHeight()) / 2);
        matrix.postRotate(degrees, (int)(W2 / 2), (int)(H2 / 2));
        canvas.drawBitmap(src, matrix, new Paint());
        return res;
    }

    /**
     * Static so it holds the fragment only through a field that clear can null out.
     */
    private static class PreviewUpdater implements Runnable {
        private RotateFragment owner;
        private Bitmap bitmap;

        public PreviewUpdater(RotateFragment owner) {
            this.owner = owner;
        }

        public void clear() {
            owner = null;
            bitmap = null;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            // Fields are read into locals once; the run does nothing after clear or before any
            // bitmap is set.
            RotateFragment owner = this.owner;
            if (owner != null) {
                Bitmap bitmap = this.bitmap;
                if (bitmap != null) {
                    owner.showPreview(bitmap);
                }
            }
        }
    }
}
