package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Fallback scene analysis of a video: its prefix, from 0 up to maxEventLength ms (or the whole
 * video when it is shorter), as one event with full score.
 */
public class PrefixVideoSceneAnalyzer implements SceneAnalyzer {

    private final long maxEventLength;

    public PrefixVideoSceneAnalyzer(long maxEventLength) {
        this.maxEventLength = maxEventLength;
    }

    @Override
    public List<SceneEvent> analyze(MediaItem item) {
        List<SceneEvent> events = new ArrayList<>();
        long duration = (long) (item.getPlaybackDuration() * 1000);
        events.add(new SceneEvent(item, 0, Math.min(duration, maxEventLength), 1,
                item.getReleaseDate().getTime()));
        return events;
    }
}
