package com.altarel.IMP.realtimes;

/**
 * A scene of a story as the user picks them: its segment and whether it is selected.
 */
public class SceneSelection {

    private final Segment segment;
    private boolean selected;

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

    public SceneSelection(SceneSelection other) {
        this(other.segment, other.selected);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** A scene of a library item (one whose media could be shown). */
    public boolean isValid() {
        return segment != null && segment.getMediaItem() != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SceneSelection && ((SceneSelection) o).segment == segment
                && ((SceneSelection) o).selected == selected;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(segment) * 31 + (selected ? 1 : 0);
    }
}
