/*
 * Binds the file media type to its views: each factory method builds the matching file thumbnail,
 * preview fragment or path resolver, and the thumbnail factories cast the given ScreenView to an
 * Activity. Compact and grid layouts share FileGridThumbnailView, the two row layouts use the row
 * views, and the plain thumbnail view is null. The stored application context is used only to
 * inflate the placeholder for items that have no local path.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;

import com.gallavio.android.activities.FilePreviewFragment;
import com.gallavio.android.activities.FileSourceHolderFragment;
import com.gallavio.android.activities.SingleItemFilePreviewFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.zefiro.R;

import mediatype.MediaType;
import app.mediametadata.MediaMetadataUtils;
import app.media.plugin.ItemPathProvider;
import app.screen.ScreenKey;
import app.screen.ScreenView;
import app.screen.VersionInfo;

import java.io.File;

public class FileMediaType extends MediaType {
    private final Context context;

    public FileMediaType(Context applicationContext) { context = applicationContext; }

    @Override
    public ItemPathProvider createMediaQuery(Controller controller, Object mediaQueryConfig) {
        // The query config must be a Context; it is passed on as the resolver's context.
        return new FileMediaQuery(controller, (Context) mediaQueryConfig);
    }

    @Override
    public Object createPreviewFragment() { return new FilePreviewFragment(); }

    @Override
    public ThumbnailView createCoverThumbnailView(ScreenView screenView) {
        return new FileCoverThumbnailView((Activity) screenView);
    }

    @Override
    public ThumbnailView createOperationThumbnailView(ScreenView screenView) {
        return new FileOperationThumbnailView((Activity) screenView);
    }

    @Override
    public ThumbnailView createCompactThumbnailView(ScreenView screenView) {
        return new FileGridThumbnailView((Activity) screenView);
    }

    @Override
    public ThumbnailView createRowThumbnailView(ScreenView screenView) {
        return new FileRowThumbnailView((Activity) screenView);
    }

    @Override
    public ThumbnailView createRowAltThumbnailView(ScreenView screenView) {
        return new FileRowAltThumbnailView((Activity) screenView);
    }

    @Override
    public ThumbnailView createGridThumbnailView(ScreenView screenView) {
        return new FileGridThumbnailView((Activity) screenView);
    }

    @Override
    public Object createFragment(StorageRecord currentItem) {
        Object fragment;
        // Items available locally open directly, others get a placeholder view
        if (MediaMetadataUtils.hasAnyLocalPath(currentItem)) {
            fragment = new SingleItemFilePreviewFragment();
        } else {
            fragment = new FileSourceHolderFragment();
            // Inflates the file thumbnail layout with no parent and wraps it for the holder
            // fragment to show.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ScreenKey image = new ScreenKey(inflater.inflate(R.layout.file_thumbnail_view, null));
            ((FileSourceHolderFragment) fragment).setItemView(new VersionInfo(image));
        }
        return fragment;
    }

    @Override
    public ThumbnailView createThumbnailView(ScreenView screenView) { return null; }

    @Override
    public File getDownloadDirectory() {
        // Downloaded files go to the shared public Downloads directory.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
