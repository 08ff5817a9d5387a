package com.altarel.IMP.realtimes;

import android.util.Size;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackGroup;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.ClipTrack;
import com.altarel.IMP.realtimes.compositor.StoryTimeline;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.transcoder.HelixVideoTranscoder;

import java.util.List;

/**
 * Everything an engine needs to play or encode a story: the output profile and filter, the
 * timeline of slides, the two clip tracks the slides alternate between and the story's audio.
 */
public class Composition {

    private final HelixVideoTranscoder.Profile profile;
    private final RealTimesFilter filter;
    private final StoryTimeline timeline;
    private final List<AudioTrackGroup> clipTracks;
    private final AudioTrack audioTrack;
    private int maxDuration;

    public Composition(HelixVideoTranscoder.Profile profile, RealTimesFilter filter, StoryTimeline timeline,
                       List<AudioTrackGroup> clipTracks, AudioTrack audioTrack) {
        this.profile = profile;
        this.filter = filter;
        this.timeline = timeline;
        this.clipTracks = clipTracks;
        this.audioTrack = audioTrack;
    }

    public HelixVideoTranscoder.Profile getTranscodeProfile() {
        return profile;
    }

    public RealTimesFilter getFilter() {
        return filter;
    }

    public StoryTimeline getTimeline() {
        return timeline;
    }

    public ClipTrack getClipTrack(int index) {
        return (ClipTrack) clipTracks.get(index);
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    /**
     * The sound of the videos on clip track index, each video's audio where the video plays (it
     * plays once, as a narration does).
     */
    public AudioTrack getAudioTrack(int index) {
        AudioTrack track = new AudioTrack(AudioTrack.AudioTrackType.Narration);
        for (TrackSection section : clipTracks.get(index).getSections()) {
            if (((VisualTrackSection) section).isVideo()) {
                track.addSection(new AudioTrackSection(section.getSource(), section.getSourceOffset(), -1,
                        section.getStartTime(), section.getEndTime(), AudioTrackSection.AudioEffect.None, 0));
            }
        }
        return track;
    }

    public Size getOutputSize() {
        return new Size(profile.getWidth(), profile.getHeight());
    }

    /**
     * No story asks for auto scaling, so the frames are drawn as they are.
     */
    public EglVisualSurface.AutoScaling getAutoScaling() {
        return EglVisualSurface.AutoScaling.none;
    }

    public long getScalingStartTime() {
        return -1;
    }

    public long getScalingEndTime() {
        return -1;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }
}
