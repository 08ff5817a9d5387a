/*
 * Lets the user tune brightness, sharpness, saturation and a color filter on a photo, with an
 * optional auto-enhance pass, while a reduced preview updates live. The flow starts when onResume
 * registers a layout listener. onGlobalLayout then marks the layout ready and posts
 * setSourceBitmap, which builds the scaled preview and starts the first render. After that, each
 * slider or filter change updates a field and calls refreshPreview, which cancels the previous job
 * and submits the shared updateTask to a single-thread executor. That task's result reaches the UI
 * through PreviewUpdater. The Done button repeats the edits on the full-size original in its own
 * thread and hands the result to the host, and onDetach cancels and disconnects everything.
 */
package app.brightness;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.eventtracker.EditorEvents.EditEventTracker;
import com.altarel.IMP.photoeditor.filters.BlurFilter;
import com.altarel.IMP.photoeditor.filters.ColorFilterListener;
import com.altarel.IMP.photoeditor.filters.ColorFilterUtils.ColorFilterOption;
import com.altarel.IMP.photoeditor.filters.FilterAdapter;
import com.altarel.IMP.photoeditor.filters.SharpenFilter;
import com.altarel.realtimes.photoutils.PhotoUtils;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.editor.BaseEditorFragment;
import app.editor.EditorHost;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;

import app.media4.ToneCurveBuilder;
import app.media4.BitmapResizer;
import app.media4.FeaturedTracksSetup;
import app.media4.ItemListener;
import app.media4.PixelBuffer;
import app.media4.SamplerFactory;
import app.media4.SnappingSeekBarController;

import app.util.ValueRange;

public class ColorAdjustFragment extends BaseEditorFragment
    implements ViewTreeObserver.OnGlobalLayoutListener, SeekBar.OnSeekBarChangeListener, ColorFilterListener
{

    /**
     * A single reused runnable that carries the latest rendered bitmap to the UI thread. Because
     * the same instance is posted each time, a setBitmap that happens before an earlier post runs
     * means that post shows the newer bitmap.
     */
    private static class PreviewUpdater implements Runnable
    {
        private ColorAdjustFragment owner;
        private Bitmap bitmap;

        public PreviewUpdater(ColorAdjustFragment fragment)
        {
            owner = fragment;
        }

        public void clear()
        {
            owner = null;
            bitmap = null;
        }

        public void setBitmap(Bitmap bitmap)
        {
            this.bitmap = bitmap;
        }

        @Override
        public void run()
        {
            // owner is null once clear() has run from onDetach, so posts that land after detach do
            // nothing. bitmap is null until the first render finishes.
            if (owner != null && bitmap != null)
            {
                owner.showPreview(bitmap);
            }
        }

    }

    /**
     * Brightness and saturation reset to their range's default value and sharpness to its range's
     * min. progressRange is the integer scale of the plain sharpness SeekBar, and mapTo converts
     * between it and sharpnessRange in both directions.
     */
    private final ValueRange brightnessRange = new ValueRange(0.6f, 1.5f, 1);
    private final ValueRange sharpnessRange = new ValueRange(0, 1);
    private final ValueRange saturationRange = new ValueRange(0.5f, 2, 1);
    private final ValueRange progressRange = new ValueRange(0, 100);

    private View loadingView;
    private FadingProgressBar progressBar;
    private ImageView imageView;
    private View compareView;
    private SnappingSeekBarController brightnessSlider;
    private SeekBar sharpnessSeekBar;
    private SnappingSeekBarController saturationSlider;
    private RecyclerView filterLis;
    private Button autoButton;
    private FilterAdapter filterAdapter;

    /**
     * The full-size source. The Done flow recycles it and sets it to null, so a new
     * setSourceBitmap is needed before another full-size render.
     */
    private Bitmap originalBitmap;
    private ExecutorService executor;
    /**
     * The input image for updateTask: either previewBitmap itself or an auto-enhanced copy of it
     * made by toggleAutoEnhance.
     */
    private Bitmap displayBitmap;

    /**
     * Holds the last submitted preview job so the next refreshPreview can cancel it before
     * submitting another.
     */
    private Future<?> pendingTask;
    private Runnable updateTask;
    private PreviewUpdater resultUpdater;

    /**
     * Non-null means auto-enhance is on. Index 0 holds the tone curve builder that applyEdits
     * reads.
     */
    private List<Object> filterLayers;
    /**
     * The unedited, scaled-down image. It is shown while the preview is pressed and restored when
     * auto-enhance is switched off.
     */
    private Bitmap previewBitmap;

    /**
     * Set on the UI thread and read by worker threads only when a job runs, so each render uses
     * whatever values are current at that moment.
     */
    private float brightness;
    private float sharpness;
    private float saturation;
    private ColorFilterOption colorFilterOption = ColorFilterOption.NONE;
    /**
     * Gates setSourceBitmap until the image view has been laid out, because the preview size is
     * derived from the view's width and height.
     */
    private boolean layoutReady;

    public EditEventTracker editTracker = new EditEventTracker();

    public ColorAdjustFragment()
    {
        new ValueRange(-100, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(LayoutIds.colorAdjustFragment, container, false);

        // disable touch pass through
        rootView.setClickable(true);

        loadingView = rootView.findViewById(ResourceIds.loadingOverlay);
        progressBar = (FadingProgressBar) rootView.findViewById(ResourceIds.progressBar);

        TextView header = (TextView) rootView.findViewById(ResourceIds.headerTitle);
        header.setText(StringResIds.colorAdjustTitle);

        View cancelButton = rootView.findViewById(ResourceIds.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                host.onEditResultCancel();
            }
        });

        initCommonViews(rootView);
        View doneButton = rootView.findViewById(ResourceIds.doneButton);
        autoButton = (Button) rootView.findViewById(ResourceIds.autoButton);
        autoButton.setVisibility(View.VISIBLE);
        autoButton.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.autoEnhanceOff, 0, 0,
                0);

        autoButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                toggleAutoEnhance();
            }

        });

        // Shows the loading overlay and disables the button so a second tap cannot start another
        // full-size render while one is running.
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                setLoading(true);
                v.setEnabled(false);
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Bitmap result = null;
                        Bitmap colorAdjusted = null;
                        Exception e = null;
                        try
                        {
                            // Same steps as updateTask but on the full-size original and through
                            // applyEdits, so auto-enhance is included. The blur radius comes from
                            // the full-size bitmap, so it is usually larger than the one used for
                            // the preview.
                            PixelBuffer pix = new PixelBuffer(originalBitmap);
                            applyEdits(pix);
                            colorAdjusted = pix.toBitmap();

                            BlurFilter blurFilter = new BlurFilter(
                                    computeBlurRadius(colorAdjusted));
                            Bitmap blurred = blurFilter.apply(colorAdjusted,
                                    getContext());
                            // Recycled only after its pixels are in colorAdjusted. The fragment
                            // then holds no full-size source.
                            originalBitmap.recycle();
                            originalBitmap = null;
                            // The sharpen filter is built from the blurred copy and applied to the
                            // unblurred colorAdjusted image, using the current sharpness value.
                            SharpenFilter sharpenFilter = new SharpenFilter(
                                    blurred, sharpness);
                            result = sharpenFilter.apply(colorAdjusted,
                                    getContext());
                            colorAdjusted.recycle();
                            blurred.recycle();
                        }
                        catch (Exception ex)
                        {
                            // If the failure happened before pix.toBitmap() returned,
                            // colorAdjusted is still null, so the host receives a null bitmap
                            // together with the exception.
                            e = ex;
                            // fall back to the color-adjusted image, if any
                            result = colorAdjusted;
                        }
                        // The edit event is dispatched from this background thread, while the
                        // result is handed over on the UI thread. With no host attached, the
                        // result is simply dropped.
                        if (host != null)
                        {
                            editTracker.setColorFilter(colorFilterOption);
                            host.getBroadcastEvent().dispatch(editTracker);

                            final Bitmap resultBitmap = result;
                            final Exception resultEx = e;
                            host.postOnUI(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    host.onEditResult(resultBitmap, resultEx);
                                }
                            });
                        }
                    }
                }).start();

            }
        });

        imageView = (ImageView) rootView.findViewById(ResourceIds.previewImage);
        compareView = rootView.findViewById(ResourceIds.compareIndicator);
        // show the unedited image while the preview is pressed
        imageView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();

                switch (action)
                {
                case MotionEvent.ACTION_DOWN:
                {
                    // previewBitmap is the unedited scaled image, so pressing shows the before
                    // state.
                    imageView.setImageBitmap(previewBitmap);
                    compareView.setVisibility(View.VISIBLE);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                {
                    compareView.setVisibility(View.GONE);
                    // The last rendered preview is not kept in a field, so releasing the press
                    // renders it again from displayBitmap and the current settings.
                    refreshPreview();
                    return true;
                }
                default:
                    return false;
                }
            }
        });

        setupSliders(rootView);
        setupFilterList(rootView);
        setLoading(true);

        // A previous executor, left from an earlier view creation, is shut down so its thread ends
        // after its queued work instead of lingering.
        if (executor != null)
        {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
        resultUpdater = new PreviewUpdater(this);
        // One shared job for every preview refresh. It reads displayBitmap and the settings at run
        // time rather than capturing them, so a queued job always renders the newest values.
        updateTask = new Runnable()
        {
            @Override
            public void run()
            {
                Thread thread = Thread.currentThread();
                PixelBuffer output = new PixelBuffer(displayBitmap);
                PhotoUtils util = new PhotoUtils(displayBitmap);
                util.adjustColors(output.getPixels(), brightness, 0, saturation, colorFilterOption);
                // The only cancellation checkpoint. A job interrupted by refreshPreview's
                // cancel(true) during adjustColors skips the costly blur and sharpen passes and
                // posts nothing.
                if (thread.isInterrupted())
                {
                    return;
                }
                Bitmap workBitmap = output.toBitmap();
                BlurFilter blurPass = new BlurFilter(
                        computeBlurRadius(workBitmap));
                Bitmap blurred = blurPass.apply(workBitmap, getContext());

                SharpenFilter sharpenPass = new SharpenFilter(blurred,
                        sharpness);
                Bitmap sharpened = sharpenPass.apply(workBitmap, getContext());
                workBitmap.recycle();
                blurred.recycle();
                // Copies the host into a local so the null check and the post use the same
                // reference even if host changes meanwhile.
                EditorHost handler = host;
                if (handler != null)
                {
                    resultUpdater.setBitmap(sharpened);
                    handler.postOnUI(resultUpdater);
                }
            }
        };

        return rootView;
    }

    /**
     * Scales the blur radius with image size: the larger side divided by 500, times 3, rounded and
     * clamped to 3..25. For example, 2000 px gives 12, 300 px gives 2 which is raised to 3, and
     * 5000 px gives 30 which is capped at 25. A null bitmap yields 10.
     */
    private int computeBlurRadius(Bitmap b)
    {
        if (b == null)
        {
            return 10;
        }

        int maxDimension = Math.max(b.getWidth(), b.getHeight());
        float imageBlurRadius = 3.0f;
        float referenceDimension = 500.0f;
        int minRadius = 3;
        int maxRadius = 25;
        int dynamicRadius = Math.round(maxDimension / referenceDimension
                * imageBlurRadius);
        return Math.max(minRadius, Math.min(dynamicRadius, maxRadius));
    }

    @Override
    public void onGlobalLayout()
    {
        // Layout callbacks can fire repeatedly. setSourceBitmap removes this listener on its first
        // run after the flag is set, which stops further reloads.
        layoutReady = true;

        if (host != null)
        {
            // Posting defers loading until after the current layout pass, when the view's width
            // and height are settled.
            host.postOnUI(new Runnable()
            {
                @Override
                public void run()
                {
                    if (host != null)
                    {
                        setSourceBitmap(host.getBitmap());
                    }
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pairs with the registration in onResume. Clearing the flag makes the next resume wait
        // for a fresh layout before rescaling.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        layoutReady = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser)
    {
        // Only user drags record an edit and start a render. Programmatic changes, such as those
        // from updateSharpnessBar during a reset, just keep the field in sync without submitting a
        // job.
        if (fromUser)
        {
            if (seekBar == sharpnessSeekBar)
            {
                editTracker.onSharpnessChanged();
                setSharpness(progressRange.mapTo(progress, sharpnessRange));
            }
        }
        else if (seekBar == sharpnessSeekBar)
        {
            sharpness = progressRange.mapTo(progress, sharpnessRange);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        ViewTreeObserver treeObserver = imageView.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(this);

    }

    /**
     * This fragment is registered as the SeekBar listener only on the sharpness bar. The
     * brightness and saturation bars toggle loading through their SnapListener callbacks instead.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        setLoading(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        setLoading(false);
    }

    /**
     * Selecting a filter re-renders but records nothing here. The chosen filter goes to the
     * tracker only when Done is pressed.
     */
    @Override
    public void onColorFilterSelected(ColorFilterOption option)
    {
        colorFilterOption = option;
        refreshPreview();
    }

    @Override
    public void onBitmapUpdated(Bitmap bitmap, boolean cacheUsed)
    {
        setSourceBitmap(bitmap);
    }

    /**
     * Cancels any running render, stops the executor and clears the updater so already-posted
     * results are ignored. It also drops this fragment from every control listener. refreshPreview
     * must not run after this because the executor is null.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        if (executor != null)
        {
            executor.shutdown();
            executor = null;
        }

        if (resultUpdater != null)
        {
            resultUpdater.clear();
            resultUpdater = null;
        }

        updateTask = null;

        if (brightnessSlider != null)
        {
            brightnessSlider.setListener(null);
        }
        if (sharpnessSeekBar != null)
        {
            sharpnessSeekBar.setOnSeekBarChangeListener(null);
        }
        if (saturationSlider != null)
        {
            saturationSlider.setListener(null);
        }
        if (filterAdapter != null)
        {
            filterAdapter.setListener(null);
        }
    }

    private void setupFilterList(View root)
    {
        // A horizontal strip of filter options whose selection comes back through
        // onColorFilterSelected.
        filterLis = (RecyclerView) root.findViewById(ResourceIds.filterList);
        LinearLayoutManager llm = new LinearLayoutManager(root.getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        filterLis.setLayoutManager(llm);
        filterAdapter = new FilterAdapter();
        filterAdapter.setListener(this);
        filterLis.setAdapter(filterAdapter);
    }

    private void setupSliders(View root)
    {

        View brightnessLayout = root.findViewById(ResourceIds.brightnessControl);
        View sharpenLayout = root.findViewById(ResourceIds.sharpnessControl);
        View saturationLayout = root.findViewById(ResourceIds.saturationControl);

        SeekBar brightnessSeekBar = (SeekBar) brightnessLayout
                .findViewById(ResourceIds.seekBar);
        brightnessSlider = new SnappingSeekBarController(brightnessSeekBar,
                brightnessRange);
        brightnessSlider
                .setListener(new SnappingSeekBarController.SnapListener()
                {

                    @Override
                    public void onTouchReleased()
                    {
                        setLoading(false);
                    }

                    @Override
                    public void onTouchStarted()
                    {
                        setLoading(true);
                    }

                    @Override
                    public void onSnapValueChanged(float value,
                            boolean fromUser, boolean suppressSound)
                    {
                        // User changes record the edit, write the snapped value back to the
                        // controller and re-render. Programmatic changes only store the value, so
                        // resets do not start a job.
                        if (fromUser)
                        {
                            editTracker.onBrightnessChanged();
                            brightnessSlider.setValue(value);
                            setBrightness(value);
                        }
                        else
                        {
                            brightness = value;
                            brightnessSlider.setValue(value);
                        }
                    }
                });

        sharpnessSeekBar = (SeekBar) sharpenLayout
                .findViewById(ResourceIds.seekBar);
        sharpnessSeekBar.setOnSeekBarChangeListener(this);

        SeekBar saturationSeekBar = (SeekBar) saturationLayout
                .findViewById(ResourceIds.seekBar);

        saturationSlider = new SnappingSeekBarController(saturationSeekBar,
                saturationRange);
        saturationSlider
                .setListener(new SnappingSeekBarController.SnapListener()
                {

                    @Override
                    public void onTouchReleased()
                    {
                        setLoading(false);
                    }

                    @Override
                    public void onTouchStarted()
                    {
                        setLoading(true);
                    }

                    @Override
                    public void onSnapValueChanged(float value,
                            boolean fromUser, boolean suppressSound)
                    {
                        // Same split as brightness: only user-driven snaps are tracked and
                        // re-rendered.
                        if (fromUser)
                        {
                            editTracker.onSaturationChanged();
                            saturationSlider.setValue(value);
                            setSaturation(value);
                        }
                        else
                        {
                            saturation = value;
                            saturationSlider.setValue(value);
                        }
                    }
                });

        ((TextView) brightnessLayout.findViewById(ResourceIds.controlLabel))
                .setText(StringResIds.brightnessLabel);
        ((TextView) sharpenLayout.findViewById(ResourceIds.controlLabel))
                .setText(StringResIds.sharpnessLabel);
        ((TextView) saturationLayout.findViewById(ResourceIds.controlLabel))
                .setText(StringResIds.saturationLabel);

        // Initial values. Any non-user callback these setValue calls trigger only stores the
        // value, so no render starts before a bitmap exists.
        brightness = brightnessRange.getDefaultValue();
        brightnessSlider.setValue(brightness);

        sharpness = sharpnessRange.min;
        updateSharpnessBar(sharpness);

        saturation = saturationRange.getDefaultValue();
        saturationSlider.setValue(saturationRange.getDefaultValue());
    }

    private void updateSharpnessBar(float value)
    {
        // Converts sharpness into the 0..100 progress scale and truncates it to an int.
        sharpnessSeekBar.setProgress((int) sharpnessRange.mapTo(value,
                progressRange));
    }

    private void showPreview(Bitmap bitmap)
    {
        // Guards against results posted after detach or before the view exists.
        if (!isDetached() && imageView != null && bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void setSaturation(float f)
    {
        this.saturation = f;
        refreshPreview();
    }

    private void setSharpness(float f)
    {
        sharpness = f;
        refreshPreview();

    }

    private void setBrightness(float f)
    {
        brightness = f;
        refreshPreview();
    }

    /**
     * cancel(true) interrupts a job that is running, or stops a queued one from starting. With a
     * single-thread executor at most one render runs at a time. The executor must already exist,
     * which holds between onCreateView and onDetach.
     */
    private void refreshPreview()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
        }
        pendingTask = executor.submit(updateTask);
    }

    private void setLoading(boolean loading)
    {
        // The overlay and the progress bar are always switched together.
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading)
        {
            progressBar.show();
        }
        else
        {
            progressBar.hide();
        }
    }

    private void toggleAutoEnhance()
    {
        // Switching on builds a tone curve from previewBitmap. Switching off discards it, and
        // either way every control is then reset to its default.
        if (filterLayers == null)
        {
            // Index 0 is the tone curve builder read by applyEdits, and index 1 is the
            // ItemListener. applyEdits reads only index 0.
            filterLayers = new ArrayList<Object>(2);

            PixelBuffer pix = new PixelBuffer(previewBitmap);
            ToneCurveBuilder autoTone = new FeaturedTracksSetup(SamplerFactory.newSampler());
            autoTone.prepare(pix);
            filterLayers.add(autoTone);
            ItemListener actionHandler = new ItemListener();
            actionHandler.onChanged(pix);
            filterLayers.add(actionHandler);

            // Runs before the settings are reset below, so the enhanced base also includes
            // whatever brightness, saturation and filter were set at that moment.
            applyEdits(pix);
            displayBitmap = pix.toBitmap();
            autoButton.setCompoundDrawablesWithIntrinsicBounds(
                    DrawableIds.autoEnhanceOn, 0, 0, 0);
        }
        else
        {
            // Returns the render base to the unedited scaled image.
            filterLayers = null;
            displayBitmap = previewBitmap;
            autoButton.setCompoundDrawablesWithIntrinsicBounds(
                    DrawableIds.autoEnhanceOff, 0, 0, 0);
        }

        // Shown directly without a refreshPreview call. Later slider changes render on top of this
        // new displayBitmap.
        imageView.setImageBitmap(displayBitmap);

        colorFilterOption = ColorFilterOption.NONE;
        filterAdapter.setSelectedOption(ColorFilterOption.NONE);

        brightness = brightnessRange.defaultValue;
        sharpness = sharpnessRange.min;
        saturation = saturationRange.defaultValue;

        brightnessSlider.setValue(brightness);
        updateSharpnessBar(sharpness);
        saturationSlider.setValue(saturationRange.defaultValue);
        editTracker.onAutoEnhanceToggled();
    }

    /**
     * Auto-enhance runs first, so the color adjustment works on the enhanced pixels. Both steps
     * write into pix's pixel array, which the caller then turns into a bitmap.
     */
    private void applyEdits(PixelBuffer pix)
    {
        PhotoUtils util = new PhotoUtils(pix.getBitmap());
        if (filterLayers != null && filterLayers.size() > 0)
        {
            // Assumes index 0 holds a FeaturedTracksSetup, as toggleAutoEnhance stores it. Its
            // curve is applied with a fixed strength of 1.2.
            ToneCurveBuilder command = (FeaturedTracksSetup) filterLayers.get(0);
            float strength = 1.2f;
            util.autoenhance(pix.getPixels(),
                    command.curve, strength);
        }

        util.adjustColors(pix.getPixels(), brightness, 0, saturation, colorFilterOption);
    }

    private void setSourceBitmap(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return;
        }
        // The source is stored even before layout is ready, so a bitmap delivered early through
        // onBitmapUpdated is not lost. Scaling waits for the next call after layout.
        originalBitmap = bitmap;
        if (!layoutReady)
        {
            return;
        }
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The preview targets 70% of the view size. For example, a 1000x800 view gives a 700x560
        // target that the source is scaled to cover.
        int targetWidth = (int) (imageView.getWidth() * 0.7f);
        int targetHeight = (int) (imageView.getHeight() * 0.7f);

        Bitmap coverBitmap = BitmapResizer.scaleToCover(originalBitmap,
                targetWidth, targetHeight);

        previewBitmap = coverBitmap;

        displayBitmap = coverBitmap;

        imageView.setImageBitmap(coverBitmap);

        // Hides the loading overlay shown since onCreateView, then renders the first preview with
        // the current settings.
        setLoading(false);
        refreshPreview();
    }

}
