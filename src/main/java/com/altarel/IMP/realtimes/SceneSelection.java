package com.altarel.IMP.realtimes;

/**
 * A scene of a story as the user picks them: its segment and whether it is selected.
 */
public class SceneSelection {

    private final Segment segment;
    private final boolean selected;

    public SceneSelection(Segment segment, boolean selected) {
        this.segment = segment;
        this.selected = selected;
    }

    public Segment getSegment() {
        return segment;
    }

    public boolean isSelected() {
        return selected;
    }
}
