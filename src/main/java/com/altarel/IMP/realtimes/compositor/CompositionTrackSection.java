package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

/**
 * A span of the story's timeline, start to end in ms, shown with one transition.
 */
public class CompositionTrackSection {
    private final RealTimesTransition transition;
    private final int start;
    private final int end;

    public CompositionTrackSection(RealTimesTransition transition, int start, int end) {
        this.transition = transition;
        this.start = start;
        this.end = end;
    }

    public RealTimesTransition getTransition() {
        return transition;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
