/*
 * Plugs videos into the media framework. It maps each view kind to a video thumbnail class,
 * supplies the video fragments and the MediaStore query, and builds thumbnails by extracting a
 * frame through the handler. Several factories turn marks off, either by calling disableMarks on
 * the new instance or inside the thumbnail's constructor. Each thumbnail factory casts the
 * ScreenView to Activity.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import app.screen.ScreenView;

import com.gallavio.android.activities.VideoItemFragment;
import com.gallavio.android.activities.VideoSourceHolderFragment;
import com.gallavio.android.mediatype.picture.PictureVideoMosaicThumbnail;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.PlaybackSpeed;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.MediaSourceHandler;

import app.media.plugin.ItemPathProvider;

import videoplugin.VideoMediaTypePluginBase;

import java.io.File;

/**
 * Class handling operations on video items in the list and grid views.
 */
public class VideoMediaType extends VideoMediaTypePluginBase {

    /**
     * The gallery view uses the variant that hides its play image once its image view is created.
     */
    @Override
    public ThumbnailView createGallery2Thumbnail(ScreenView screen) {
        return new VideoHiddenPlayThumbnail((Activity)screen);
    }

    @Override
    public Object createFragment() {
        return new VideoItemFragment();
    }

    @Override
    public ItemPathProvider createMediaQuery(Controller controller, Object context) {
        return new VideoMediaQuery(controller, (Context)context);
    }

    @Override
    public Object createSourceFragment(StorageRecord source) {
        return new VideoSourceHolderFragment();
    }

    @Override
    public ThumbnailView createFullSizeThumbnail(ScreenView screen) {
        // VideoGalleryThumbnail already disables marks in its constructor. disableMarks hands back
        // the thumbnail, so the call can be chained into the return.
        return new VideoGalleryThumbnail((Activity) screen).disableMarks();
    }

    @Override
    public ThumbnailView createGridThumbnail(ScreenView screen) {
        return new VideoThumbnail((Activity)screen);
    }

    /**
     * The mosaic view uses the standard video thumbnail, with marks turned off after construction.
     */
    @Override
    public ThumbnailView createMosaicThumbnail(ScreenView screen) {
        return new VideoThumbnail((Activity)screen).disableMarks();
    }

    @Override
    public ThumbnailView createDefaultThumbnail(ScreenView screen) {
        return new VideoThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createMosaic2Thumbnail(ScreenView screen) {
        return new PictureVideoMosaicThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createListThumbnail(ScreenView screen) {
        return new VideoThumbnail((Activity)screen);
    }

    /**
     * No rotation is read for videos, and no fallback is tried. The result is whatever
     * createVideoFrame reports.
     */
    @Override
    public boolean loadThumbnailImage(MediaSourceHandler handler, String imagePath, int width, int height, PlaybackSpeed playbackSpeed, Context context) {
        return handler.createVideoFrame(imagePath, width, height, playbackSpeed);
    }

    @Override
    public Object getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public int getMediaTypeId() {
        return 1;
    }

    @Override
    public File getStorageDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }
}
