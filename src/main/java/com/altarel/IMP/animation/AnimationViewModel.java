package com.altarel.IMP.animation;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.stickeredphotoeditor.StickerSet;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.media4.AnimationExporter;
import app.media4.FileErrorListener;
import app.media4.FrameExporter;
import app.media4.GifExporter;

/**
 * The animation editor's state, shared by its activity and its tabs: the animation being made,
 * its decoded frames, the filter and stickers put on it, and the loading, busy and error states
 * the screens show. Frames load and exports run on a background thread.
 */
public class AnimationViewModel extends AndroidViewModel implements AnimationHost {

    private final MutableLiveData<Boolean> loadingState = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> errorState = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> busy = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> framesReady = new MutableLiveData<>();
    private final MutableLiveData<Bitmap> previewBitmap = new MutableLiveData<>();
    private final MutableLiveData<RealTimesFilter> selectedFilter = new MutableLiveData<>();
    private final MutableLiveData<RealTimesFilter> appliedFilter = new MutableLiveData<>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final BitmapLoader bitmapLoader;
    private final FrameCache frameCache;
    private final StickerSet overlayLayout = new StickerSet();

    private AnimationBuilder builder;
    private AnimationEditorOptions options;
    private boolean framesRequested;

    public AnimationViewModel(@NonNull Application application) {
        super(application);
        bitmapLoader = new BitmapLoader(application.getContentResolver());
        frameCache = new FrameCache(bitmapLoader);
    }

    public void setBuilder(AnimationBuilder builder) {
        this.builder = builder;
    }

    public void setOptions(AnimationEditorOptions options) {
        this.options = options;
    }

    /**
     * Decodes every frame once (each tab asks when it starts); the first frame becomes the preview.
     * A frame that can't be decoded raises the error state instead of framesReady.
     */
    public void loadFrames() {
        if (framesRequested) {
            return;
        }
        framesRequested = true;
        loadingState.setValue(true);
        final List<Uri> uris = builder.getFrames();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean failed = false;
                Bitmap preview = null;
                for (Uri uri : uris) {
                    Bitmap bitmap = frameCache.load(uri);
                    if (bitmap == null) {
                        failed = true;
                    } else if (preview == null) {
                        preview = bitmap;
                    }
                }
                if (failed) {
                    errorState.postValue(true);
                } else {
                    previewBitmap.postValue(preview);
                    framesReady.postValue(true);
                }
                loadingState.postValue(false);
            }
        });
    }

    /**
     * The filter's look is drawn by the story renderer (a plain stand-in here), so the frames stay
     * as they are; the filter becomes the selected and applied one.
     */
    public void applyFilter(RealTimesFilter filter) {
        selectedFilter.setValue(filter);
        appliedFilter.setValue(filter);
    }

    public void setExporting(boolean exporting) {
        loadingState.setValue(exporting);
    }

    /**
     * Writes the animation as the options ask (a GIF or a video) into a new file of the save
     * folder; the listener gets the file and null, or the error that stopped the export.
     */
    public void exportAnimation(FileErrorListener listener) {
        boolean gif = options.getExportType() == AnimationExportType.GIF;
        String name = "Animation_" + System.currentTimeMillis();
        File file = new File(options.getSaveDir(), name + (gif ? ".gif" : ".mp4"));
        FrameExporter exporter = gif
                ? new GifExporter(bitmapLoader, executor)
                : new AnimationExporter(this, getApplication().getContentResolver(), executor);
        exporter.export(builder.build(name), file, listener);
    }

    public LiveData<Boolean> getLoadingState() {
        return loadingState;
    }

    public LiveData<Boolean> getErrorState() {
        return errorState;
    }

    public LiveData<Boolean> getBusy() {
        return busy;
    }

    public void setBusy(boolean isBusy) {
        busy.setValue(isBusy);
    }

    public LiveData<Boolean> getFramesReady() {
        return framesReady;
    }

    public LiveData<Bitmap> getPreviewBitmap() {
        return previewBitmap;
    }

    public LiveData<RealTimesFilter> getSelectedFilter() {
        return selectedFilter;
    }

    public LiveData<RealTimesFilter> getAppliedFilter() {
        return appliedFilter;
    }

    public List<Uri> getFrameUris() {
        return builder.getFrames();
    }

    public int getFrameRate() {
        return builder.getFrameRate();
    }

    public Size getImageSize() {
        return builder.getAnimationSize();
    }

    public FrameCache getFrameCache() {
        return frameCache;
    }

    public StickerSet getOverlayLayout() {
        return overlayLayout;
    }

    @Override
    protected void onCleared() {
        executor.shutdownNow();
    }
}
