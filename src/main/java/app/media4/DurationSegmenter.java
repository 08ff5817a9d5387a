/*
 * Turns a media item into exactly one segment that starts at zero and whose length is the item's
 * duration in milliseconds, capped by the configured maximum.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class DurationSegmenter implements SceneAnalyzer {

    private long maxDuration;

    public DurationSegmenter(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    @Override
    public List<MediaSegment> analyze(MediaItem mediaItem) {
        List<MediaSegment> segments = new ArrayList<MediaSegment>();

        long mediaItemDuration = (long) (mediaItem.getPlaybackDuration() * 1000);//duration in ms


        // For a 90000 ms item and a 30000 ms cap, segmentSize is 30000; a 12000 ms item keeps its
        // full 12000.
        long segmentSize = Math.min(mediaItemDuration, this.maxDuration);

        long releaseTime = mediaItem.getReleaseDate().getTime();
        MediaSegment segment = new MediaSegment(mediaItem, 0, segmentSize, 1, releaseTime);
        segments.add(segment);

        return segments;

    }


}
