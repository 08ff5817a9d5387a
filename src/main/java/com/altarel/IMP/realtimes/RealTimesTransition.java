package com.altarel.IMP.realtimes;

/**
 * How a slide of a story's timeline shows its sources. The fades and pass-through show one
 * source; a blend mixes two. The overlay transitions blend too, with an animated effect drawn on
 * top (EglVisualSurface picks a renderer for each).
 */
public enum RealTimesTransition {
    PASS_THROUGH,
    BLEND,
    ALPHA_FADE_IN,
    ALPHA_FADE_OUT,
    PARTY,
    BIRTHDAY,
    HEARTS,
    MEMORIES,
    COMIC;

    public boolean isSingleSource() {
        return this == PASS_THROUGH || this == ALPHA_FADE_IN || this == ALPHA_FADE_OUT;
    }

    public boolean isOverlay() {
        return this == PARTY || this == BIRTHDAY || this == HEARTS || this == MEMORIES || this == COMIC;
    }
}
