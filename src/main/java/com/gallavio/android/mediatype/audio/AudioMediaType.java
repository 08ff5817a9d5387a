/*
 * Plugs audio into the media framework by choosing the views, the path resolver and the storage
 * settings for audio items. Each view factory casts the given ScreenView to Activity, so it must
 * be one, and returns a new instance. Detail, full and big views are MusicThumbnailView (detail
 * with marks off), thumbnails are TrackRowThumbnailView, small views are AlbumRowThumbnailView,
 * and placeholders are OperationMusicThumbnailView. Path lookups go to AudioDuplicateQuery, which
 * needs context to be a Context.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import app.audio.source.AudioMediaTypePluginBase;
import app.media.plugin.ItemPathProvider;
import app.screen.ScreenView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailView;

import java.io.File;

public class AudioMediaType extends AudioMediaTypePluginBase {
    @Override
    public int getMetadataType() {
        return 3;
    }

    @Override
    public Object createMetadata() {
        return new com.gallavio.android.activities.CollectionItemPreviewFragment();
    }

    @Override
    public ThumbnailView createDetailView(ScreenView view) {
        return new MusicThumbnailView((Activity) view).disableMarks();
    }

    @Override
    public ThumbnailView createFullView(ScreenView view) {
        return new MusicThumbnailView((Activity) view);
    }

    @Override
    public Object getCacheKey(StorageRecord storageRecord) {
        return new com.gallavio.android.activities.SourceHolderFragment();
    }

    @Override
    public ThumbnailView createThumbnailView(ScreenView view) {
        return new TrackRowThumbnailView((Activity) view);
    }

    @Override
    public ThumbnailView createSmallView(ScreenView view) {
        return new AlbumRowThumbnailView((Activity)view);
    }

    @Override
    public File getStorageDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    /**
     * Extras are the media store's external audio content URI.
     */
    @Override
    public Object createExtras() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * No list view is provided for audio; callers get null.
     */
    @Override
    public ThumbnailView createListView(ScreenView view) {
        return null;
    }

    @Override
    public ItemPathProvider getPathProvider(Controller controller, Object context) {
        return new AudioDuplicateQuery(controller, (Context) context);
    }

    @Override
    public ThumbnailView createBigView(ScreenView view) {
        return new MusicThumbnailView((Activity)view);
    }

    @Override
    public ThumbnailView createPlaceholderView(ScreenView view) {
        return new OperationMusicThumbnailView((Activity)view);
    }

}
