package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A photo shown from startTime to endTime.
 */
public class PhotoTrackSection extends VisualTrackSection {

    public PhotoTrackSection(URL source, int startTime, int endTime) {
        super(source, 0, startTime, endTime, MediaType.photo);
    }
}
