package com.altarel.IMP.realtimes.compositor;

import java.util.ArrayList;
import java.util.List;

/**
 * A track of a composition as CompositionBuilder fills it: its sections in time order.
 */
public abstract class AudioTrackGroup {
    private final List<TrackSection> sections = new ArrayList<>();

    public void addSection(VisualTrackSection section) {
        sections.add(section);
    }

    public List<TrackSection> getSections() {
        return sections;
    }
}
