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

    /**
     * The section playing at story time ms, or null in a gap or past the end.
     */
    public VisualTrackSection getSectionAt(long ms) {
        int index = indexOfSectionAt(ms);
        return index < 0 ? null : (VisualTrackSection) sections.get(index);
    }

    /**
     * The index of the section playing at story time ms, -1 when none is.
     */
    public int indexOfSectionAt(long ms) {
        for (int i = 0; i < sections.size(); i++) {
            TrackSection section = sections.get(i);
            if (section.getStartTime() <= ms && ms < section.getEndTime()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The start of the first section that starts after ms, or Integer.MAX_VALUE when none does.
     */
    public int getNextSectionStart(long ms) {
        int next = Integer.MAX_VALUE;
        for (TrackSection section : sections) {
            if (section.getStartTime() > ms && section.getStartTime() < next) {
                next = section.getStartTime();
            }
        }
        return next;
    }

    /**
     * The end of the last section (ms).
     */
    public long getDuration() {
        long duration = 0;
        for (TrackSection section : sections) {
            duration = Math.max(duration, section.getEndTime());
        }
        return duration;
    }
}
