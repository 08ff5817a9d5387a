/*
 * Shows a file as a list row with an extension-styled icon, the full name as title, a subtitle
 * from getDisplayName, and overlays for selection and highlight. createImageView inflates the row
 * layout, stores its child views in fields, and attaches the layout and a state layer on the UI
 * thread. setThumbnailImage posts the text and icon update, refreshes the overlays and registers
 * message listeners again. reset2 blanks the texts and hides the icon so a reused row shows no
 * earlier content. Subclasses change only the subtitle, by overriding getDisplayName.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.SizeFormatter;
import com.gallavio.zefiro.R;

import app.thumbnail.state.ThumbnailStateView;

import media.MediaItem;

import app.screen.ScreenKey;

import eventbus.EventBus;

public class FileRowThumbnailView extends MediaBaseThumbnailView {
    /**
     * Every view field is filled by createImageView and then used from UI-thread runnables; each
     * stays null until createImageView runs.
     */
    private ImageView iconImage;
    private TextView titleLabel;
    private TextView subtitleLabel;
    private View selectedOverlay;
    private View highlightOverlay;
    private View selectedCheckmark;

    public FileRowThumbnailView(Activity activity) {
        super(activity);
    }

    private static int getStrokeColor(Resources resources) {
        return ResourcesCompat.getColor(resources, R.color.file_thumbnail_stroke, null);
    }

    @Override
    public void loadThumbnail(ThumbnailView.ThumbnailHandle handle) { }

    private void updateRowText(ThumbnailView.ThumbnailHandle handle, String name, String subtitleText) {
        // A given handle that is no longer active causes the whole update to be dropped.
        if (handle != null && !handle.isActive()) return;
        titleLabel.setText(name);
        subtitleLabel.setText(subtitleText);
        iconImage.setVisibility(View.VISIBLE);
        // The full name, extension included, goes to applyFileStyle, which derives the extension
        // itself.
        applyFileStyle(name, iconImage, getResources(), getActivity());
    }

    /**
     * Static so it can style any ImageView whose background is a LayerDrawable with the
     * color-indicator and icon layers. For example, "clip.mp4" tints the indicator with the mp4
     * color and, if an mp4 icon exists, swaps it in tinted with the stroke color.
     */
    public static void applyFileStyle(String fileName, ImageView image, Resources res, Activity activity) {
        String extension = "";
        final int ind = fileName.lastIndexOf('.');
        if (ind >= 0) { extension = fileName.substring(ind + 1); }
        int color = ResourcesCompat.getColor(res,
                AppInitializer.getInstanceCompat(activity).getCustomization().getColorForExtension(extension), null);
        LayerDrawable lr = (LayerDrawable) image.getBackground();
        lr.findDrawableByLayerId(R.id.file_color_indicator).setColorFilter(
                color, PorterDuff.Mode.SRC_IN);
        // With no icon for the extension, the current icon layer is left in place.
        ScreenKey drawable = Controller.getInstance().getCustomization().getIconForExtension(extension);
        if (drawable != null) {
            int value = (Integer)drawable.getValue();
            int strokeColor = FileRowThumbnailView.getStrokeColor(res);
            BitmapDrawable icon = (BitmapDrawable) ResourcesCompat.getDrawable(res,value, null);
            icon.setGravity(Gravity.CENTER);
            icon.setColorFilter(strokeColor, PorterDuff.Mode.SRC_IN);
            // Re-apply the background when the icon layer could not be replaced
            if (!lr.setDrawableByLayerId(R.id.file_thumbnail_icon, icon)) {
                image.setBackground(lr);
            }
        }
    }

    private void scheduleRowText(String name, String subtitleText, ThumbnailView.ThumbnailHandle handle) {
        runOnUi(() -> updateRowText(handle, name, subtitleText));
    }

    @Override
    public void reset2() {
        titleLabel.setText("");
        subtitleLabel.setText("");
        // INVISIBLE keeps the icon's space, so the row does not shift when the icon is shown
        // again.
        iconImage.setVisibility(View.INVISIBLE);
        super.reset2();
    }

    @Override
    public void setThumbnailImage(MediaItem mediaItem, ThumbnailView.ThumbnailHandle handle) {
        super.setThumbnailImage(mediaItem, handle);
        // The subtitle is computed now, on the calling thread; only the view changes are posted.
        scheduleRowText(mediaItem.getName(), getDisplayName(mediaItem), handle);
        updateOverlays();
        // Old listeners are cleared before registering again for the new item.
        clearListeners();
        registerMessageListeners(EventBus.getInstance());
    }

    @Override
    public void setItemSelected(final boolean selected) {
        runOnUi(new Runnable() {
            public void run() {
                // The base selection state is set in the same UI-thread runnable as the overlay
                // and checkmark, so all three change together.
                FileRowThumbnailView.super.setItemSelected(selected);
                // GONE rather than INVISIBLE, so hidden overlays take no layout space.
                selectedOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
                selectedCheckmark.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUi(new Runnable() {
            public void run() {
                highlightOverlay.setVisibility(highlighted ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected int getPlaceHolderResourceId() { return 0; }

    @Override
    protected Bitmap loadProviderBitmap(long mediaItemId) { return null; }

    protected String getDisplayName(MediaItem mediaItem) {
        return SizeFormatter.formatName(mediaItem);
    }

    @Override
    protected ImageView createImageView(Activity thumbnailHandler) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The fields are assigned here, before the layout is attached, so they are set when
        // createImageView returns even though addView is posted.
        View thumbnailView = inflater.inflate(R.layout.vwfilerow, null);
        subtitleLabel = (TextView) thumbnailView.findViewById(R.id.two_lines_row_lbl_subtitle);
        titleLabel = (TextView) thumbnailView.findViewById(R.id.two_lines_row_lbl_title);
        selectedOverlay = thumbnailView.findViewById(R.id.rowlayout_overlay_selected);
        highlightOverlay = thumbnailView.findViewById(R.id.rowlayout_overlay_highlighted);
        selectedCheckmark = thumbnailView.findViewById(R.id.rowlayout_selected_checkmark);
        iconImage = (ImageView) thumbnailView.findViewById(R.id.filethumb_imgcover);
        FrameLayout stateIcon = (FrameLayout) thumbnailView.findViewById(R.id.state_icon);
        // A state layer from the broadcaster shows a centered image inside the state_icon frame.
        ThumbnailStateView thumbnailStateView = stateBroadcaster.createLayer(thumbnailHandler);
        thumbnailStateView.setImageResource(R.drawable.all_layers_centered);
        thumbnailHandler.runOnUiThread(new Runnable() {
            @Override public void run() {
                addView(thumbnailView);
                stateIcon.addView(thumbnailStateView);
            }
        });
        // The touch handler is set on this view itself, not on the inflated row.
        setOnTouchListener(new TouchHandler());
        return iconImage;
    }
}
