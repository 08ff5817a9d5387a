package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.util.URL;

/**
 * A photo shown from startTime to endTime of the story, with the animation it plays.
 */
public class PhotoTrackSection extends VisualTrackSection {

    private PhotoAnimation.PhotoAnimationType animationType = PhotoAnimation.PhotoAnimationType.None;

    /**
     * A photo section for segment (Segment.EMPTY: an empty photo) at the output size width x
     * height.
     */
    public PhotoTrackSection(Segment segment, URL source, int startTime, int endTime, int width, int height) {
        super(source, 0, startTime, endTime, MediaType.photo);
        setOutputSize(width, height);
    }

    /**
     * A photo of source shown from startTime to endTime of the story, turned by orientation
     * degrees.
     */
    public PhotoTrackSection(URL source, Object sourceInfo, int startTime, int endTime, int orientation, Object region) {
        super(source, 0, startTime, endTime, MediaType.photo);
        setRotation(orientation);
    }

    public PhotoAnimation.PhotoAnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(PhotoAnimation.PhotoAnimationType animationType) {
        this.animationType = animationType;
    }

    /**
     * A looping photo repeats its animation for as long as the section lasts; story photos don't.
     */
    public boolean isLooping() {
        return false;
    }
}
