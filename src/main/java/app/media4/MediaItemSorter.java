package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MediaItemSorter implements MediaGrouper {

    protected Comparator<MediaItem> releaseDateComparator = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem item1, MediaItem item2) {
            if (item1.getReleaseDate() == null) {
                return item2.getReleaseDate() == null ? 0 : 1;
            }
            if (item2.getReleaseDate() == null) {
                return -1;
            }
            return item1.getReleaseDate().compareTo(item2.getReleaseDate());
        }
    };
    protected Comparator<MediaItem> scoreComparator = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem item1, MediaItem item2) {
            double score1 = score(item1);
            double score2 = score(item2);
            return Double.compare(score2, score1);
        }

        private double score(MediaItem item) {
            double sharpness = item.getSharpness();
            double face = item.getFaces();
            double score = sharpness + face;
            if(face > 0.4) {
                score += 1.5 * face + 0.30;
            }
            return score;
        }
    };

    private float getDevicePenalty(MediaItem mediaItem) {
        float res;
        String version = mediaItem.getCurationVersion();
        if(version != null) {
            res = version.endsWith("s") ? 0.383F : 0.7F;
        } else {
            int deviceTypeMask = mediaItem.getDeviceTypeMask();
            res = (deviceTypeMask & 8) != 0 ? 0.383F : 0.7F;
        }
        return -res;
    }

    /**
     * @return true if mediaItem's quality is very poor
     * */
    private boolean isBelowThreshold(MediaItem mediaItem) {
        float sharpness = mediaItem.getSharpness();
        float face = mediaItem.getFaces();

        if (face > 0.5f) {
            sharpness += face + 0.5f;
        }
        return sharpness < getDevicePenalty(mediaItem);
    }

    /**
     * Separate a subset of mediaItem, moves them into belowThreshold list and removes them from the original
     * @param mediaItems original mediaItem list
     * @return belowThreshold mediaItem list
     */
    protected List<MediaItem> extractBelowThreshold(List<MediaItem> mediaItems) {
        List<MediaItem> belowThreshold = new ArrayList<>();
        for(Iterator<MediaItem> it = mediaItems.iterator(); it.hasNext();) {
            MediaItem mediaItem = it.next();
            if(isBelowThreshold(mediaItem)) {
                belowThreshold.add(mediaItem);
                it.remove();
            }
        }
        return belowThreshold;
    }

    @Override
    public MediaGrouper.MediaGroups group(List<MediaItem> mediaItems) {
        Collections.sort(mediaItems, releaseDateComparator);
        List<MediaItem> media = createResultList(mediaItems);
        List<MediaItem> belowThresholdMedia = extractBelowThreshold(mediaItems);
        Collections.sort(mediaItems, scoreComparator);
        Collections.sort(belowThresholdMedia, scoreComparator);
        return new MediaGrouper.MediaGroups(mediaItems, belowThresholdMedia, media);
    }

    /**
     * Override this function to provide a subset of media items for the result.
     * This function does not need to do sorting.
     * @param mediaItems original list
     * @return the subset of media items; empty by default
     */
    protected List<MediaItem> createResultList(List<MediaItem> mediaItems) {
        return new ArrayList<>();
    }
}
