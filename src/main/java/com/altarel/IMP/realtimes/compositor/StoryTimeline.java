package com.altarel.IMP.realtimes.compositor;

import java.util.ArrayList;
import java.util.List;

/**
 * The slides of a story in time order, in ms.
 */
public class StoryTimeline {
    private final List<TimelineSlide> slides = new ArrayList<>();

    public void setSlides(List<TimelineSlide> newSlides) {
        slides.clear();
        slides.addAll(newSlides);
        for (int i = 0; i < slides.size(); i++) {
            slides.get(i).setSlideIndex(i);
        }
    }

    public List<TimelineSlide> getSections() {
        return slides;
    }

    /**
     * The end of the last slide.
     */
    public long getDuration() {
        long duration = 0;
        for (TimelineSlide slide : slides) {
            duration = Math.max(duration, slide.getEnd());
        }
        return duration;
    }

    /**
     * The slide whose span holds time (start inclusive, end exclusive), or null.
     */
    public TimelineSlide getSlideAt(long time) {
        for (TimelineSlide slide : slides) {
            if (slide.getStart() <= time && time < slide.getEnd()) {
                return slide;
            }
        }
        return null;
    }

    /**
     * When the slide at time ends, so the next one must be looked up; Long.MAX_VALUE past the end.
     */
    public long getNextSlideTime(long time) {
        TimelineSlide slide = getSlideAt(time);
        if (slide != null) {
            return slide.getEnd();
        }
        for (TimelineSlide next : slides) {
            if (next.getStart() > time) {
                return next.getStart();
            }
        }
        return Long.MAX_VALUE;
    }
}
