package com.altarel.IMP.realtimes.compositor;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio of a story: sections in story order. Regular audio (music) loops, narration plays
 * once, a recording narration is being recorded while the story plays.
 */
public class AudioTrack {

    public enum AudioTrackType {
        RegularAudio,
        Narration,
        RecordingNarration
    }

    private final AudioTrackType type;
    private final List<AudioTrackSection> sections = new ArrayList<>();

    public AudioTrack(AudioTrackType type) {
        this.type = type;
    }

    public AudioTrackType getType() {
        return type;
    }

    public void addSection(AudioTrackSection section) {
        sections.add(section);
    }

    public List<AudioTrackSection> getSections() {
        return sections;
    }

    /**
     * The section playing at story time ms, or null in a gap or past the end.
     */
    public AudioTrackSection getSectionAt(long ms) {
        int index = indexOfSectionAt(ms);
        return index < 0 ? null : sections.get(index);
    }

    public int indexOfSectionAt(long ms) {
        for (int i = 0; i < sections.size(); i++) {
            AudioTrackSection section = sections.get(i);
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
        for (AudioTrackSection section : sections) {
            if (section.getStartTime() > ms && section.getStartTime() < next) {
                next = section.getStartTime();
            }
        }
        return next;
    }
}
