/*
 * Plans exactly one scored range per media item: it starts at 0, lasts the item's duration capped
 * at maxDuration, scores 1.0 and carries the creation date's getTime() value. For example,
 * duration 12000 with maxDuration 8000 gives 0 to 8000.
 */
package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class SingleSegmentPlanner implements ClipSegmenter {

    private long maxDuration;

    public SingleSegmentPlanner(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    @Override
    public List<ScoredTimeRange> segment(MediaItem mediaItem) {
        List<ScoredTimeRange> scoredTimeRanges = new ArrayList<>();

        long duration = mediaItem.getDuration();
        long time = mediaItem.getCreationDate().getTime();

        scoredTimeRanges.add(new ScoredTimeRange(mediaItem,
                0,
                Math.min(duration, maxDuration),
                1.0,
                time));

        return scoredTimeRanges;
    }
}
