/*
 * Builds a square media thumbnail whose container background switches between normal, highlighted
 * and selected border drawables, with a checkmark and overlay shown only while selected.
 * createImageView inflates the view tree and loads the borders, so those fields stay null until it
 * has run. Subclasses supply the layout and image ids and may replace the default border, the
 * selected overlay layout and the measured size. ThumbnailBorderTask, handed out per view holder,
 * reloads the default border and registers message listeners on the shared EventBus.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.CursorThumbnailAdapter;

import app.thumbnail.state.ThumbnailStateView;

import com.gallavio.android.ViewUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.zefiro.R;

import media.MediaItem;

import eventbus.EventBus;

/**
 * Handle the media item layout and behavior
 */
public abstract class ThumbnailItemView extends MediaBaseThumbnailView {

    /**
     * Inflating with attachToRoot true returns the root passed in, so this holds this view itself
     * cast to FrameLayout, with the layout's content attached beneath it.
     */
    protected FrameLayout thumbnailContainer;

    private ImageView checkmarkView;
    private View selectedOverlayView;

    private Drawable selectedBorder;
    private Drawable normalBorder;
    private Drawable highlightedBorder;

    public ThumbnailItemView(Activity context) {
        super(context);
    }

    private void applyBorder(View view, final GradientDrawable borderDrawable) {
        ViewUtils.setViewBackground(view, borderDrawable);
    }

    private void setSelectedViewVisibility( boolean visible) {
        // GONE rather than INVISIBLE, so the hidden overlay and checkmark take no layout space.
        int desiredVisibility = visible? View.VISIBLE: View.GONE;
        selectedOverlayView.setVisibility(desiredVisibility);
        checkmarkView.setVisibility(desiredVisibility);
    }

    @Override
    public void setThumbnailImage(MediaItem mediaMetadata, ThumbnailView.ThumbnailHandle thumbnailHandle) {
        super.setThumbnailImage(mediaMetadata, thumbnailHandle);
        // updateOverlays runs only after the parent has bound the new image.
        updateOverlays();
    }

    protected void applyEllipsize(TextView label) {
        label.setEllipsize(TextUtils.TruncateAt.END);
    }

    protected Drawable loadDefaultBorder(Context context) {
        return context.getResources().getDrawable(R.drawable.common_thumbborder);
    }

    protected abstract int getLayoutResourceId();
    
    protected abstract int getThumbnailImageResourceId();
    protected abstract int getThumbnailFixedImageResourceId();

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default computeMeasuredSize returns the width spec twice, so a cell offered 300px
        // wide is measured 300x300 whatever height it was offered.
        int[] measuredSize = computeMeasuredSize(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(measuredSize[0], measuredSize[1]);
    }

    // Square by default: the height follows the width
    protected int[] computeMeasuredSize(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[] {widthMeasureSpec, widthMeasureSpec};
    }

    public ThumbnailItemView disableMarks() {
        setMarksEnabled(false);
        // Returning this lets the call be chained.
        return this;
    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUi(new Runnable() {
            @Override
            public void run() {

                Drawable currentBorder;
                // Selection outranks highlight. A selected item keeps the selected border whether
                // highlighted or not. Only an unselected, highlighted item gets the highlighted
                // border, and every other case gets the normal one.
                if( highlighted && !isItemSelected() ) {
                    currentBorder = highlightedBorder;
                    ViewUtils.setViewBackground(thumbnailContainer, currentBorder);
                } else if( isItemSelected() ) {
                    currentBorder = selectedBorder;
                    ViewUtils.setViewBackground(thumbnailContainer, currentBorder);
                } else {
                    currentBorder = normalBorder;
                    ViewUtils.setViewBackground(thumbnailContainer, currentBorder);
                }
                // The cast requires every border drawable to be a GradientDrawable; any other type
                // throws ClassCastException.
                GradientDrawable gradient = (GradientDrawable)thumbnailContainer.getBackground();
                applyBorder(thumbnailContainer, gradient);

            }
        });
    }

    @Override
    public void setItemSelected(final boolean selected) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The parent's selection state is updated first, so isItemSelected agrees with the
                // border chosen next.
                ThumbnailItemView.super.setItemSelected(selected);
                Drawable currentBorder = selected ? selectedBorder : normalBorder;
                ViewUtils.setViewBackground(thumbnailContainer, currentBorder);
                setSelectedViewVisibility(selected);
                GradientDrawable border = (GradientDrawable)thumbnailContainer.getBackground();
                applyBorder(thumbnailContainer, border);
            }
        });
    }

    @Override
    public ThumbnailBorderTask createOverlayOptions(CursorThumbnailAdapter.ThumbnailViewHolder holder) {

        // A recyclable holder that already has a task keeps it. A non-recyclable holder, or one
        // without a task, gets a new task bound to this view's current thumbnail view.
        ThumbnailBorderTask thumbnailCoverTask = holder.getCoverTask();
        if( !holder.isRecyclable() || thumbnailCoverTask == null ) {
            thumbnailCoverTask = new ThumbnailBorderTask(getContext());
        }
        return thumbnailCoverTask;
    }

    public class ThumbnailBorderTask implements Runnable {

        private Context context;

        /**
         * Holds EventBus.getInstance(), captured at construction and passed to
         * registerMessageListeners in run.
         */
        private EventBus scheduledExecutor;

        private ThumbnailView thumbnailView;
        private GradientDrawable borderDrawable;

        public ThumbnailBorderTask(Context context) {
            this.context = context;
            this.scheduledExecutor = EventBus.getInstance();
            // Captured once, so a task remembers the thumbnail view present when it was made.
            this.thumbnailView = (ThumbnailView) getThumbnailView();
        }

        private void refreshBorder() {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    applyBorder(thumbnailContainer, borderDrawable);
                }
            });
        }

        @Override
        public boolean equals(Object o) {
            // Another task counts as equal when its captured thumbnail view is the very same
            // object as this outer view's current one.
            return o instanceof ThumbnailBorderTask && 
                ((ThumbnailBorderTask)o).thumbnailView == getThumbnailView();
        }

        @Override
        public void run() {
            // A fresh default border is loaded on every run and applied through runOnUi before the
            // listeners are registered.
            borderDrawable = (GradientDrawable)
                context.getResources().getDrawable(R.drawable.common_thumbborder);
            refreshBorder();
            registerMessageListeners(scheduledExecutor);
        }
    }

    @Override
    protected ImageView createImageView(Activity context) {
        // All three border drawables are loaded before any view is inflated. The normal one comes
        // from loadDefaultBorder so subclasses can replace it.
        highlightedBorder = context.getResources().getDrawable(
                R.drawable.common_thumbborder_highlighted);

        selectedBorder = context.getResources().getDrawable(
                R.drawable.common_thumbborder_selected);

        normalBorder = loadDefaultBorder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        thumbnailContainer = (FrameLayout) inflater.inflate(
                getLayoutResourceId(), this, true);

        checkmarkView = (ImageView) inflater.inflate(
                R.layout.vwthumbnailselectedcheckmark, thumbnailContainer, false);

        selectedOverlayView = inflater.inflate(
                getSelectedOverlayLayout(), thumbnailContainer, false);

        // Children are added as state layer, overlay, then checkmark. A FrameLayout draws later
        // children on top, so the checkmark sits above the overlay, which sits above the image
        // layer.
        ThumbnailStateView thumbnailView = stateBroadcaster.createLayer(context);
        thumbnailView.resetImageMatrix();
        
        thumbnailContainer.addView(thumbnailView);
        thumbnailContainer.addView(selectedOverlayView);
        thumbnailContainer.addView(checkmarkView);


        // findViewById returns null if the subclass's image id is missing from the layout, and the
        // cast passes that null through.
        return (ImageView) findViewById(getThumbnailImageResourceId());
    }

    protected int getSelectedOverlayLayout() {
        // Inflated once in createImageView, so an override takes effect only for views created
        // afterwards.
        return R.layout.vwthumbnailselectedoverlay;
    }
}
