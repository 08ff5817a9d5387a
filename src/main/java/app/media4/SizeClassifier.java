/*
 * Marks a media item for rejection when its shorter side is below minSize or its long-to-short
 * side ratio exceeds maxAspectRatio. Matched items are moved from the list being walked into the
 * rejects list. Side lengths come from the item's stored width and height, or, when both are zero,
 * from decoding only the bounds of a local file.
 */
package app.media4;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

import java.util.Iterator;
import java.util.List;

import logging.Logger;

public class SizeClassifier extends AbstractMediaFilter {
    private int minSize;
    private float maxAspectRatio;

    public SizeClassifier(int minSize, float maxAspectRatio) {
        this.minSize = minSize;
        this.maxAspectRatio = maxAspectRatio;
    }

    /**
     * Read the image size of a file in the device
     *
     * Only "file" URIs are read, others give (0, 0).
     *
     * @param item the media entity to be measured
     * @return Tuple(X: width, Y: height)
     */
    private Point readImageSize(MediaItem item) {
        String path = item.getAssetUri().getPath();
        String scheme = item.getAssetUri().getScheme();
        // Only file URIs are read. With inJustDecodeBounds set, only outWidth and outHeight are
        // filled; no pixels are decoded.
        if ("file".equals(scheme)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            return new Point(options.outWidth, options.outHeight);
        }
        else
            return new Point(0, 0);
    }

    @Override
    protected void removeIfMatched(List<MediaItem> rejects, Iterator<MediaItem> tailIt, MediaItem item, CurationInfo curationInfo) {
        if(matches(item, curationInfo)){
            Logger.debug("RT-PhotoBook", "Removed item " + item.getAssetUri() + " - width=" + item.getWidth() + ", height : " + item.getHeight());
            rejects.add(item);
            // Removal goes through the caller's iterator, so the list can be changed while it is
            // being walked.
            tailIt.remove();
        }
    }

    @Override
    public boolean matches(MediaItem item, CurationInfo curationInfo) {
        boolean matchesCriteria = false;
        try {
            int imageWidth = 0, imageHeight = 0;
            if (item.getWidth() == 0 && item.getHeight() == 0) {
                Point imageSize = readImageSize(item);
                // The shorter side becomes the width and the longer side the height, so a portrait
                // photo and a landscape photo of the same size are judged alike.
                imageWidth = Math.min(imageSize.x, imageSize.y);
                imageHeight = Math.max(imageSize.x, imageSize.y);
            } else {
                imageWidth = Math.min(item.getWidth(), item.getHeight());
                imageHeight = Math.max(item.getWidth(), item.getHeight());
            }
            // An unknown 0x0 size never matches, so items that cannot be measured are kept.
            if (imageWidth != 0 || imageHeight != 0) {
                // Example: 400x1000 with maxAspectRatio 2 gives 1000 / 400 = 2.5 > 2, so it
                // matches. The zero check comes before the division.
                if (imageWidth == 0 || imageWidth < minSize || imageHeight / (float) imageWidth > maxAspectRatio)
                    matchesCriteria = true;
            }
        } catch (Exception e) {
            // Any exception leaves matchesCriteria false, so the item is kept.
            Logger.warn("RT-PhotoBook", "Error detecting photo size - ignoring photo. Error: " + e.getMessage());
        }
        return matchesCriteria;
    }

    @Override
    public String getName() {
        return "SizeARClassifier";
    }
}
