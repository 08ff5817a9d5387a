package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

// analyze a MediaItem to extract SceneEvents 
public interface SceneAnalyzer {
    /**
     * Returns the scene events found in the given item.
     */
    public List<? extends SceneEvent> analyze(MediaItem item);
}
