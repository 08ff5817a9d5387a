/*
 * Plugs pictures into the media framework. It maps each view kind (list, grid, mosaic, mosaic2,
 * gallery, full size, collaborative cover) to a thumbnail class, and supplies the fragments and
 * the MediaStore query. To produce a thumbnail bitmap, it first reads the rotation angle from the
 * content provider or, when the provider gives no cursor, from EXIF. It then asks the handler to
 * resize with that angle and falls back to a plain thumbnail if that fails. Each thumbnail factory
 * casts the ScreenView to Activity, so the screen must be one.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.screen.ScreenView;

import com.gallavio.android.activities.FullscreenItemPreviewFragment;
import com.gallavio.android.activities.PictureSourceHolderFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.PlaybackSpeed;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.LogUtils;
import com.gallavio.util.MediaSourceHandler;

import app.media.plugin.ItemPathProvider;
import pictureplugin.MediaTypePluginBase;

import java.io.File;

/**
 * Class handling operations on picture items in the list and grid views.
 */
public class PictureMediaType extends MediaTypePluginBase {

    @Override
    public ThumbnailView createGallery2Thumbnail(ScreenView screen) {
        return new PictureGalleryThumbnail((Activity)screen);
    }

    @Override
    public Object createFragment() {
        return new FullscreenItemPreviewFragment();
    }

    @Override
    public ThumbnailView createFullSizeThumbnail(ScreenView screen) {
        return new PictureFullSizeThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createMosaic2Thumbnail(ScreenView screen) {
        return new PictureMosaicThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createCollaborativeCoverThumbnail(ScreenView screen) {
        return new CollaborativeAlbumCoverThumbnail((Activity)screen);
    }

    @Override
    public ItemPathProvider createMediaQuery(Controller controller, Object context) {
        return new PictureMediaQuery(controller, (Context)context);
    }

    @Override
    public Object createSourceFragment(StorageRecord source) {
        return new PictureSourceHolderFragment();
    }

    /**
     * List, grid and default views all share the plain PictureThumbnail.
     */
    @Override
    public ThumbnailView createListThumbnail(ScreenView screen) {
        return new PictureThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createGridThumbnail(ScreenView screen) {
        return new PictureThumbnail((Activity)screen);
    }

    /**
     * The mosaic view gets the thumbnail sized from the utility thumbnail size, while mosaic2 gets
     * the mosaic layout.
     */
    @Override
    public ThumbnailView createMosaicThumbnail(ScreenView screen) {
        return new PictureDimensionThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createDefaultThumbnail(ScreenView screen) {
        return new PictureThumbnail((Activity)screen);
    }

    /**
     * If resizeImage returns false, createImageThumbnail is tried with only the path and size. The
     * angle read here is not passed on in that case.
     */
    @Override
    public boolean loadThumbnailImage(MediaSourceHandler handler, String imagePath, int width, int height, PlaybackSpeed playbackSpeed, Context context) {
        int angle = readRotationAngle(imagePath, context);
        if (handler.resizeImage(imagePath, width, height, angle, playbackSpeed, context)) {
            return true;
        }
        return handler.createImageThumbnail(imagePath, width, height, playbackSpeed);
    }

    @Override
    public Object getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public File getStorageDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Override
    public int getMediaTypeId() {
        // Differs from the 1 returned by VideoMediaType.
        return 4;
    }

    /**
     * Returns the rotation in degrees: the provider's ORIENTATION value, or 0, 90, 180 or 270 from
     * EXIF. imagePath is parsed as a URI for the provider query and read as a file path for EXIF.
     */
    private static int readRotationAngle(String imagePath, Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse(imagePath);
        int angle = 0;
        Cursor cursor = cr.query(uri, new String[]{},
                null, null,null);
        // A null cursor from the resolver sends the path to the EXIF branch instead.
        if(cursor != null) {
            try {
                // Only a single-row result is read. Zero or several rows leave the angle at 0.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    angle = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                }
            } finally {
                cursor.close();
            }
        } else {
            try {
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotations map to an angle. Mirrored or transposed
                // orientations, ORIENTATION_NORMAL and any other value keep 0.
                if (ExifInterface.ORIENTATION_ROTATE_90 == orientation) {
                    angle = 90;
                } else if (ExifInterface.ORIENTATION_ROTATE_180 == orientation) {
                    angle = 180;
                } else if (ExifInterface.ORIENTATION_ROTATE_270 == orientation) {
                    angle = 270;
                }
            } catch(Exception e) {
                // Unreadable EXIF data leaves the angle at 0
            } catch (StackOverflowError soe) {
            }
        }
        // Guarded so the message string is only built when LogUtils allows it.
        if (LogUtils.isLoggable(1)) {
            LogUtils.debug("AndroidPictureMediaTypePlugin", "Rotation angle found is " + angle);
        }

        return angle;
    }
}
