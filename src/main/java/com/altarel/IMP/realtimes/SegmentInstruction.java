package com.altarel.IMP.realtimes;

/**
 * How a segment enters the story: its transition (0 none, 1 blend with the previous segment, 2
 * fade in, 3 blend and fade out at the end) and how long the transition lasts (ms).
 */
public class SegmentInstruction {

    private final Segment segment;
    private final int transition;
    private long transitionDuration;

    public SegmentInstruction(Segment segment, int transition, long transitionDuration) {
        this.segment = segment;
        this.transition = transition;
        this.transitionDuration = transitionDuration;
    }

    public Segment getSegment() {
        return segment;
    }

    public int getTransition() {
        return transition;
    }

    public long getTransitionDuration() {
        return transitionDuration;
    }

    public void setTransitionDuration(long transitionDuration) {
        this.transitionDuration = transitionDuration;
    }
}
