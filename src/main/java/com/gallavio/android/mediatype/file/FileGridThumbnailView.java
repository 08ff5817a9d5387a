/*
 * Shows a file as a grid cell with its base name, an upper-case extension label and a background
 * color chosen by extension. setThumbnailImage splits the item name and posts the label and color
 * update to the UI thread. It then registers listeners for upload and download-to-gallery
 * messages. reset2 clears both labels before the base reset runs.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.ThumbnailItemView;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.zefiro.R;

import media.MediaItem;

import eventbus.EventBus;

public class FileGridThumbnailView extends ThumbnailItemView {
    public FileGridThumbnailView(Activity activity) {
        super(activity);
    }

    /**
     * There is no placeholder and no thumbnail image (ids of -1 and a null bitmap), because the
     * cell shows only labels and a colored fixed image.
     */
    @Override
    protected int getPlaceHolderResourceId() { return -1; }

    @Override
    protected Bitmap loadProviderBitmap(long mediaItemId) { return null; }

    @Override
    protected int getLayoutResourceId() { return R.layout.vwfilethumbnail; }

    @Override
    protected int getThumbnailImageResourceId() { return -1; }

    @Override
    protected int getThumbnailFixedImageResourceId() { return R.id.filethumbnail_fixedimgthumb; }

    private void setColor(String extension) {
        // The customization returns a color resource id, which is resolved through the view's
        // resources and set as the fixed image's background.
        int color = AppInitializer.getInstanceCompat(getActivity()).getCustomization().getColorForExtension(extension);
        ImageView v = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        v.setBackgroundColor(getResources().getColor(color));
    }

    private void updateLabels(final String name, final String extension, final ThumbnailView.ThumbnailHandle handle) {
        runOnUi(new Runnable() {
            public void run() {
                // Nothing is updated when a handle is given and is no longer active.
                if (handle != null && !handle.isActive()) return;
                ((TextView)findViewById(R.id.filethumbnail_lblfileextension))
                        .setText(extension.toUpperCase());
                TextView v = (TextView)findViewById(R.id.filethumbnail_lblfilename);
                v.setText(name);
                applyEllipsize(v);
                updateOverlays();
                setColor(extension);
            }
        });
    }

    @Override
    public void reset2() {
        ((TextView)findViewById(R.id.filethumbnail_lblfileextension)).setText("");
        ((TextView)findViewById(R.id.filethumbnail_lblfilename)).setText("");
        super.reset2();
    }

    @Override
    public void setThumbnailImage(MediaItem mediaItem, ThumbnailView.ThumbnailHandle handle) {
        super.setThumbnailImage(mediaItem, handle);
        final String name = mediaItem.getName();
        String extension = "";
        // The name is split at the last dot: "report.final.pdf" gives name "report.final" and
        // extension "pdf" (labelled "PDF"), and ".profile" gives an empty name with extension
        // "profile". Without a dot, the whole name stays and the extension is empty.
        final int ind = name.lastIndexOf('.');
        String fileName = name;
        if (ind >= 0) {
            extension = fileName.substring(ind + 1);
            fileName = fileName.substring(0, ind);
        }
        updateLabels(fileName, extension, handle);
        // Listeners are cleared before the two registrations for the new item.
        clearListeners();
        EventBus.getInstance().register(UploadTaskMessage.class, getUploadMessageListener());
        EventBus.getInstance().register(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
    }
}
