package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.List;

/**
 * <p> Divides a media item into scored time ranges.
 */
public interface ClipSegmenter {

    /**
     * Returns the scored time ranges for a single media item.
     */
    public List<ScoredTimeRange> segment(MediaItem mediaItem);

}
