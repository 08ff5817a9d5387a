/*
 * Starts the animation editor screen for a set of photos and computes output dimensions for an
 * animation from its first image. startAnimationEditor checks the photo count and types, fills in
 * default options, wraps the photos in an ad hoc Story and launches AnimationEditorActivity for a
 * result on the held Activity. getAnimationSizeFromFirstImage takes the image size from the
 * MediaItem. For a photo without one, it uses the file's decoded bounds and EXIF orientation
 * instead, then fits the size to a given longer side.
 */
package com.altarel.realtimes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.ui.application.AnimationEditorActivity;

import java.io.IOException;
import java.util.List;

public class AnimationEditor {

    private Activity activity;

    public AnimationEditor(Activity activity) {
        this.activity = activity;
    }

    /**
     * A stored orientation of 0 is treated as normal, like the default used when the tag is
     * absent; opening the file can throw IOException.
     */
    private static int readOrientation(String path) throws IOException {
        ExifInterface exifInterface = new ExifInterface(path);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        if (orientation == 0) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        return orientation;
    }

    /**
     * Only file: URIs are handled; content URIs and null give null.
     */
    private static Size getImageSizeFromUri(Uri uri) {
        if (!isFileUri(uri)) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so outWidth and outHeight are filled without allocating
        // pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(uri.getPath(), options);

        Size size = null;
        // A failure reading EXIF returns null even though the bounds were decoded, which the
        // caller treats as an unknown size.
        try {
            int orientation = readOrientation(uri.getPath());
            // EXIF orientations 5 to 8 swap width and height
            size = orientation >= 5 && orientation <= 8 ? new Size(options.outHeight, options.outWidth) : new Size(options.outWidth, options.outHeight);
        } catch(IOException ioe) {
        }

        return size;
    }

    private static boolean isFileUri(Uri uri) {

        return uri != null && "file".equals(uri.getScheme());
    }


    /**
     * Returns dimensions with the first image's aspect ratio, fitted so that the longer side equals maxSideSize,
     * or dimensions of the specified aspect ratio if the first image has no usable dimensions.
     *
     * @param mediaItem for first image in series
     * @param maxSideSize size of the longer side of the returned dimensions
     * @param aspectRatio width to height ratio used when the image dimensions are unknown
     * @return Dimensions fitted to the first image or dimensions of the specified aspectRatio
     */
    public static Size getAnimationSizeFromFirstImage(final MediaItem mediaItem, int maxSideSize, float aspectRatio) {
        // Fallback when no image size is known: maxSideSize 1080 with aspectRatio 16/9 gives
        // 1080x607 after truncation.
        Size size = new Size(maxSideSize,(int)(maxSideSize / aspectRatio));
        Size imageSize = new Size(mediaItem.getWidth(), mediaItem.getHeight());

        Uri uri = mediaItem.getAssetUri();

        // A zero width or height triggers reading the file, but only for photos; a video with an
        // unknown size keeps it and ends with the fallback.
        if (imageSize.getWidth() == 0 || imageSize.getHeight() == 0) {
            if (mediaItem.getMediaType() == MediaType.PHOTO) {
                imageSize = getImageSizeFromUri(uri);
            }
        }

        if (imageSize != null && imageSize.getWidth() != 0 && imageSize.getHeight() != 0) {
            float imageRatio = (float)imageSize.getWidth() / imageSize.getHeight();

            // A landscape ratio fixes the width: 4000x3000 gives 1.333 and 1080x810. A square or
            // portrait image fixes the height, so 3000x4000 gives 810x1080.
            if (imageRatio > 1.0f) {
                size = new Size(maxSideSize,(int)(maxSideSize / imageRatio));
            } else {
                size = new Size((int)(maxSideSize * imageRatio), maxSideSize);
            }

        }
        return size;
    }

    public void startAnimationEditor(List<MediaItem> images, AnimationEditorOptions options, int requestCode) throws RealTimesException {

        // Between 2 and 30 items are accepted, and every one must be a photo; all of this is
        // checked before the key is validated.
        if(images.size() < 2) {
            throw new RealTimesException("Error starting animationeditor: Minimal number of photos to create animatin is 2");
        }
        if(images.size() > 30) {
            throw new RealTimesException("Error starting animationeditor: Max number of photos in animation is 30");
        }

        for(MediaItem mi: images) {
            if(mi.getMediaType() != MediaType.PHOTO) {
                throw new RealTimesException("Error starting animationeditor: only photos can be used for creating animation");
            }
        }
        RealTimesSDK.validateKey();

        // A caller's options object is changed in place when its save directory is missing, with
        // the cache directory as the default.
        if(options == null) options = new AnimationEditorOptions();

        if(options.getSaveDir() == null) {
            options.setSaveDir(activity.getCacheDir().getAbsolutePath());
        }

        Story story = new Story(StoryType.AD_HOC, images, "Animation");

        Intent intent = new Intent(activity, AnimationEditorActivity.class);
        // Options travel in a nested Bundle under "AnimationEditorBundle", and the Story travels
        // in its proxy form.
        Bundle bundle = new Bundle();
        bundle.putParcelable("AnimationEditorOptions", options);
        intent.putExtra("AnimationEditorBundle", bundle);
        intent.putExtra("Story", story.toStoryProxy());
        intent.putExtra("SDK_VERSION", "4.3.3");
        intent.putExtra("SDK_STANDALONE", true);

        // The result comes back to the held Activity's onActivityResult with this requestCode.
        activity.startActivityForResult(intent, requestCode);

    }

}
