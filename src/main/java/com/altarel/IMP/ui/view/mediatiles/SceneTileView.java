/*
 * Stacks four children over the tile: the picture, a dimming layer hidden while selected, an
 * analysis caption at the bottom start and an edit mark at the top end, each drawn over the ones
 * before it. setScene starts loading the scene's picture at once unless an update is open; in that
 * case endUpdate loads it when the count falls back to zero. loadImage skips a scene already
 * requested and cancels the previous request. It applies a result on the activity's UI thread only
 * if the tile still shows the scene that was asked for.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.imagemanager.ImageResult;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderFactory;
import com.altarel.util.URL;
import com.gallavio.zefiro.R;

import java.util.Locale;

/**
 * A story scene's tile: the scene's picture (a video's frame at the scene's start), dimmed while
 * the scene is not selected, and an edit mark. A tap on the tile is action 0 of the click
 * handler, a tap on the edit mark action 1. Changes between beginUpdate and endUpdate load the
 * picture once, at endUpdate.
 */
public class SceneTileView extends FrameLayout {

    public interface OnClickHandler {
        void onClick(View view, int action);
    }

    private final ImageView imageView;
    private final View dimView;
    private final TextView editMark;
    private final TextView analysisText;
    private OnClickHandler onClickHandler;
    private Segment scene;
    /**
     * The scene whose picture was last requested, compared by identity; cancelImageLoading clears
     * it so the next load requests again.
     */
    private Segment loadedScene;
    private ImageRequest imageRequest;
    private boolean duplicate;
    /**
     * Nesting depth of beginUpdate calls; loading waits while it is above 0.
     */
    private int updates;

    public SceneTileView(Context context) {
        super(context);
        imageView = new ImageView(context, null);
        imageView.setContentMode(2);
        imageView.setPlaceholderImage(PlaceholderFactory.getPlaceholderImage());
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dimView = new View(context);
        dimView.setBackgroundColor(context.getColor(R.color.rtcf6_tile_deselected));
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        analysisText = new TextView(context);
        analysisText.setTextColor(0xFFFFFFFF);
        analysisText.setVisibility(GONE);
        addView(analysisText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        editMark = new TextView(context);
        editMark.setText(R.string.rtcf6_edit);
        editMark.setTextColor(0xFFFFFFFF);
        editMark.setTextSize(20);
        editMark.setPadding(16, 8, 16, 8);
        addView(editMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                click(0);
            }
        });
        // The edit mark has its own listener, so a tap on it is action 1 and does not also reach
        // the tile's action 0.
        editMark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                click(1);
            }
        });
    }

    private void click(int action) {
        if (onClickHandler != null) {
            onClickHandler.onClick(this, action);
        }
    }

    public void setOnClickHandler(OnClickHandler onClickHandler) {
        this.onClickHandler = onClickHandler;
    }

    public Segment getScene() {
        return scene;
    }

    public void setScene(Segment scene) {
        this.scene = scene;
        // A new scene hides the analysis caption; call setShowsAnalysisData again to show it for
        // this scene.
        analysisText.setVisibility(GONE);
        if (updates == 0) {
            loadImage();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        dimView.setVisibility(selected ? GONE : VISIBLE);
    }

    public void setIsDuplicate(boolean duplicate) {
        // Only stored; it appears in the caption at the next setShowsAnalysisData.
        this.duplicate = duplicate;
    }

    /** Shows the photo's analysis values (sharpness, faces) and whether it is a duplicate. */
    public void setShowsAnalysisData(boolean shows) {
        MediaItem item = scene != null ? scene.getMediaItem() : null;
        if (shows && item != null) {
            // Two decimals each, in US format whatever the device locale: sharpness 0.5, faces 1
            // and a duplicate give "S 0.50 F 1.00 DUP".
            analysisText.setText(String.format(Locale.US, "S %.2f F %.2f%s", item.getSharpness(), item.getFaces(),
                    duplicate ? " DUP" : ""));
        }
        analysisText.setVisibility(shows && item != null ? VISIBLE : GONE);
    }

    public void beginUpdate() {
        updates++;
    }

    public void endUpdate() {
        // An endUpdate with no open update does nothing, so the count never goes below 0; only the
        // last of nested calls loads.
        if (updates > 0 && --updates == 0) {
            loadImage();
        }
    }

    /** Where a context menu for the tile lines up: the edit mark's centre, in the tile. */
    public int getContextMenuAlignOffsetX() {
        // Zero until the tile is laid out, since the mark's position and size come from layout.
        return editMark.getLeft() + editMark.getWidth() / 2;
    }

    public int getContextMenuAlignOffsetY() {
        return editMark.getTop() + editMark.getHeight() / 2;
    }

    public void cancelImageLoading() {
        if (imageRequest != null) {
            ImageManager.getInstance().cancelRequest(imageRequest);
            imageRequest = null;
        }
        // Forgetting the loaded scene makes the next loadImage request the picture again, even for
        // the same scene.
        loadedScene = null;
    }

    private void loadImage() {
        // The same scene object as last requested means no new request, and the picture shown
        // stays.
        if (scene == loadedScene) {
            return;
        }
        cancelImageLoading();
        // Clears the old picture first, so a scene with no media item or asset URL ends with an
        // empty image view.
        imageView.clear();
        MediaItem item = scene != null ? scene.getMediaItem() : null;
        if (item == null || item.getAssetUrl() == null) {
            return;
        }
        ImageManager imageManager = ImageManager.getInstance();
        // A video scene asks for a frame at its start time times 1000; other scenes load the asset
        // itself.
        URL url = scene.isVideo()
                ? imageManager.getVideoFrameURL(item.getAssetUrl().getPath(), scene.getStartTime() * 1000L, 2)
                : item.getAssetUrl();
        final Segment requested = scene;
        // Recorded before the request completes, so loading the same scene again while the request
        // is in flight is skipped.
        loadedScene = scene;
        // The cast needs the tile to be created with an Activity context; any other context throws
        // ClassCastException here.
        final Activity activity = (Activity) getContext();
        // Requests a square as wide as the tile but at least 256 px, so before layout (width 0) it
        // asks for 256.
        int size = Math.max(getWidth(), 256);
        imageRequest = imageManager.requestImage(url, size, size, 2, new ImageRequestOptions(), new ImageRequestListener() {
            @Override
            public void imageRequestDidComplete(ImageRequest request, final ImageResult result, Throwable error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = result != null ? result.getBitmap() : null;
                        // The result may arrive after the tile moved to another scene; comparing
                        // with the scene at request time drops such pictures, and a result with no
                        // bitmap leaves the image cleared.
                        if (requested == scene && bitmap != null) {
                            imageView.setImage(bitmap);
                        }
                    }
                });
            }
        });
    }
}
