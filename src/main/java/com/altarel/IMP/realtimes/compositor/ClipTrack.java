package com.altarel.IMP.realtimes.compositor;

/**
 * One of a composition's two picture tracks (0 and 1); sections alternate between them so
 * neighbours can overlap during a blend.
 */
public class ClipTrack extends AudioTrackGroup {
    private final int id;

    public ClipTrack(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
