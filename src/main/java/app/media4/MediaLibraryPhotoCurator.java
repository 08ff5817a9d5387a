/*
 * Analyses the first 101 entries of a media list, skipping entries already flagged, and attaches
 * curation info computed from a bitmap. The bitmap comes from the local file, or else from
 * image-manager artwork. The whole list is then grouped, and the items analysed in this pass are
 * written back to the media library. Progress goes to an optional listener before each entry is
 * handled. If grouping throws, bit 0x1000 is cleared on every item and the pass runs once more
 * with retry off. A second failure returns the media with two empty lists.
 */
package app.media4;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.imagemanager.ImageResult;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;

public class MediaLibraryPhotoCurator {
    public interface ProgressListener {
        void onProgress(float fraction);
    }

    private MediaGrouper classifier;
    private ProgressListener progressListener;

    public MediaLibraryPhotoCurator(MediaGrouper classifier, ProgressListener progressListener) {
        this.classifier = classifier;
        this.progressListener = progressListener;
    }

    /**
     * The denominator is capped at 100, so the fraction tracks the loop's limit rather than the
     * list size. For example, 50 of 400 gives 50/100 = 0.5, and 101 of 400 is clamped to 1.
     */
    private float progressFraction(int numProcessed, int total) {
        float p = numProcessed / (float)Math.min(total, 100);
        return Math.min(p, 1f);
    }

    private Bitmap loadArtwork(MediaItem item) throws IOException {
        ImageRequestOptions options = new ImageRequestOptions();
        options.setScaleMode(5);
        options.setOrientation(0);
        options.setSampleSize(1);
        options.setAllowNetwork(false);

        ImageResult result = null;
        // Items whose device type mask shares any bit with 0x8403 load with the options above,
        // which set no network and sample size 1; other items use the plain 512x512 load.
        if ((item.getDeviceTypeMask() & 0x8403) != 0) {
            result = ImageManager.getInstance().loadImageWithOptions(item.getArtworkURL(), 512, 512, 1, options);
        }
        else {
            result =  ImageManager.getInstance().loadImage(item.getArtworkURL(), 512, 512, 1);
        }

        if (result != null)
            return result.getBitmap();
        else return null;
    }

    // Debug logging
    private void logTiming(String tag, long start, long stop, PhotoAnalyzer photoAnalyzer) {
        Logger.debug("RP-PhotoCuration", tag + "--------------");
        Logger.debug("RP-PhotoCuration", "Duration: " + (stop - start));
        Logger.debug("RP-PhotoCuration", photoAnalyzer.toString());
        Logger.debug("RP-PhotoCuration", "---------------------------------");
    }

    private boolean curateItem(MediaItem item, ContentResolver contentResolver) throws IOException {
        // Work is done on the local device copy; an item without one counts as not curated.
        item = item.getLocalDeviceItem();

        if (item == null) {
            return false;
        }

        long start = System.currentTimeMillis();

        Bitmap bitmap = loadLocalBitmap(item, contentResolver);
        // fall back to the library artwork
        if (bitmap == null) {
            bitmap = loadArtwork(item);
        }

        if (bitmap == null) {
            return false;
        }

        PhotoAnalyzer photoAnalyzer = new PhotoAnalyzer(bitmap);
        // The curation info is applied to the local device item obtained above.
        item.applyCurationInfo(photoAnalyzer.analyze());

        long stop = System.currentTimeMillis();

        if (Logger.isLoggable("RP-PhotoCuration", 3)) {
            logTiming(item.getFileName(), start, stop, photoAnalyzer);
        }

        return true;
    }

    private Bitmap loadLocalBitmap(MediaItem item, ContentResolver contentResolver) {
        // Load locally deviced image bitmap data
        try {
            String scheme = item.getAssetUrl().getScheme();
            item.getAssetUrl().getPath();

            // A non-file scheme returns null, and so does any exception, such as a missing URL or
            // scheme; either way the caller falls back to artwork.
            if (!scheme.equals("file")) {
                return null;
            }

            BitmapLoader bitmapLoader = new BitmapLoader();
            return bitmapLoader.load(Uri.parse(item.getAssetUrl().toString()), contentResolver);
        }
        catch (Exception ex) {
            // ignored, the caller falls back to the artwork
        }
        return null;
    }

    private void reportProgress(int numProcessed, int total) {
        if (progressListener == null) {
            return;
        }
        float progressFraction = progressFraction(numProcessed, total);
        progressListener.onProgress(progressFraction);
    }

    public MediaGrouper.MediaGroups curate(List<MediaItem> media, boolean retry, ContentResolver contentResolver) {
        List<MediaItem> masters = new ArrayList<>();
        int i = 0;

        for(MediaItem mediaItem : media) {
            // Progress is reported before the cap check, so the entry that triggers the break
            // still reports, clamped to 1.
            reportProgress(i, media.size());
            // i is compared before it is incremented, so indices 0 to 100 are handled and index
            // 101 breaks: 101 entries in all. Flagged entries also take a slot.
            if (i++ > 100) {
                break;
            }

            if (!mediaItem.hasCurationFlag()) {
                try {
                    if (curateItem(mediaItem, contentResolver)) {

                        masters.add(mediaItem);
                    }
                } catch (Exception ex) {
                    Logger.error("RP-PhotoCuration", ex.getMessage(), ex);
                }
            }
        }

        try  {
            // Grouping receives the full list, including entries past the cap and those that were
            // not curated.
            MediaGrouper.MediaGroups results = classifier.group(media);
            // Items analysed in this pass are saved only after grouping succeeds.
            if (masters.size() > 0) {
                MediaLibrary.getInstance().updateItems(masters, null);
            }
            return results;
        }
        catch (Exception ex) {
            if (retry) {
                Logger.error("RP-PhotoCuration", "Retrying curation because of the following exception: ", ex);
                for (MediaItem item : media) {
                    item.setFlags(item.getFlags() & ~0x1000);
                }
                // Passing false limits the recursion to one extra pass.
                return curate(media, false, contentResolver);
            }

            return new MediaGrouper.MediaGroups(media, new ArrayList<>(), new ArrayList<>());
        }
    }
}
