package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

/**
 * One slide of a story's timeline: a transition over a span, from a source track to the track it
 * shows (the same track unless it blends two). Ids start at 1 and are unique in the process;
 * CompositionBuilder links each slide to the id of the one after it.
 */
public class TimelineSlide extends CompositionTrackSection {
    private static int lastId = 0;

    private final int id;
    private final int sourceIndex;
    private final int targetIndex;
    private int slideIndex;
    private int nextId = -1;
    private int targetId = -1;

    public TimelineSlide(RealTimesTransition transition, int start, int end, int track) {
        this(transition, start, end, track, track);
    }

    public TimelineSlide(RealTimesTransition transition, int start, int end, int sourceTrack, int targetTrack) {
        super(transition, start, end);
        synchronized (TimelineSlide.class) {
            id = ++lastId;
        }
        this.sourceIndex = sourceTrack;
        this.targetIndex = targetTrack;
    }

    public int getId() {
        return id;
    }

    public void setNextId(int nextId) {
        this.nextId = nextId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    /**
     * The track drawn first: 0 for the primary source.
     */
    public int getSourceIndex() {
        return sourceIndex;
    }

    /**
     * The slide's place in its timeline, set by StoryTimeline.setSlides.
     */
    public int getSlideIndex() {
        return slideIndex;
    }

    void setSlideIndex(int slideIndex) {
        this.slideIndex = slideIndex;
    }

    /**
     * The opacity at time ms: rising over the span for a fade-in or a blend (the target's share),
     * falling for a fade-out, 1 for pass-through.
     */
    public float getAlpha(long time) {
        RealTimesTransition transition = getTransition();
        if (transition == RealTimesTransition.PASS_THROUGH) {
            return 1f;
        }
        int length = getEnd() - getStart();
        float progress = length <= 0 ? 1f : Math.max(0f, Math.min(1f, (time - getStart()) / (float) length));
        return transition == RealTimesTransition.ALPHA_FADE_OUT ? 1f - progress : progress;
    }
}
