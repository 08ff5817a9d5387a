package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A video scene: the clip of source from clipStart to clipEnd (ms), shown from startTime to
 * endTime of the story, turned by orientation degrees.
 */
public class VideoTrackSection extends VisualTrackSection {

    public VideoTrackSection(URL source, Object sourceInfo, int clipStart, int clipEnd, int startTime, int endTime,
                             int orientation, Object region) {
        super(source, clipStart, startTime, endTime, MediaType.video);
        setRotation(orientation);
    }
}
