/*
 * Turns an ordered list of segment instructions into a Composition. Transition lengths are clamped
 * first. Each segment then becomes a video or photo section, placed alternately on two clip
 * tracks, and produces timeline slides (fade in, blend, pass-through, fade out) that say which
 * track is shown when. Segments with a blend transition start earlier by the transition length, so
 * they overlap the previous segment on the other track. The slides are then chained back to front.
 * Finally an audio track is built from the audio segment: one narration section, or music repeated
 * to cover the timeline. build also rewrites the instructions' transition durations.
 */
package com.altarel.IMP.realtimes;

import android.app.Activity;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackGroup;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.ClipTrack;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.StoryTimeline;
import com.altarel.IMP.realtimes.compositor.TimelineSlide;
import com.altarel.IMP.realtimes.compositor.VideoTrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * CompositionBuilder builds a Composition from a list of SegmentInstructions.
 * Transition types: 0 none, 1 blend with the previous segment, 2 fade in,
 * 3 blend with the previous segment and fade out at the end.
 */
public class CompositionBuilder
{
    /**
     * Supplies the output width and height to the photo animation and is handed on to the
     * Composition.
     */
    private HelixVideoTranscoder.Profile profile;
    private RealTimesFilter filter;

    public CompositionBuilder(HelixVideoTranscoder.Profile profile, RealTimesFilter filter)
    {
        this.profile = profile;
        this.filter = filter;
    }

    /**
     * Media type 0 gives a video section that trims the source from startTime to startTime plus
     * clipDuration, type 1 gives a photo section, and any other type gives null. Both are placed
     * from currentDuration to currentDuration plus the segment duration, with every time cast to
     * int.
     */
    private VisualTrackSection createVisualSection(SegmentInstruction instruction, long currentDuration)
    {
        Segment segment = instruction.getSegment();

        if (segment.getMediaType() == 0)
        {
            URL videoSrc = segment.getUrl();

            VideoTrackSection videoTrackSection = new VideoTrackSection(videoSrc, segment.getSourceInfo(), (int)segment.getStartTime(), (int)(segment.getStartTime() + segment.getClipDuration()), (int)currentDuration, (int)(currentDuration + segment.getDuration()), segment.getOrientation(), segment.getRegion());
            return videoTrackSection;
        }
        else if (segment.getMediaType() == 1)
        {
            URL photoSrc = segment.getUrl();
            PhotoTrackSection photoTrackSection = new PhotoTrackSection(photoSrc, segment.getSourceInfo(), (int)currentDuration, (int)(currentDuration + segment.getDuration()), segment.getOrientation(), segment.getRegion());
            return photoTrackSection;
        }
        return null;
    }
    /**
     * Example: transition 3, currentDuration 1000, segment duration 5000, transition 800. This
     * gives a blend from 1000 to 1800 between tracks 1-currentTrack and currentTrack, a
     * pass-through from 1800 to 5200, and a fade-out from 5200 to 6000. The slides always end at
     * currentDuration plus the segment duration.
     */
    private List<TimelineSlide> createTransitions(SegmentInstruction instruction, long currentDuration, int currentTrack)
    {
        List<TimelineSlide> slides = new ArrayList<TimelineSlide>();
        long assembledDuration = currentDuration;
        int transition = instruction.getTransition();
        if (transition == 2)
        {
            // fade in over the transition duration.
            slides.add(new TimelineSlide(RealTimesTransition.ALPHA_FADE_IN, (int)assembledDuration, (int)(assembledDuration + instruction.getTransitionDuration()), currentTrack));
            assembledDuration += instruction.getTransitionDuration();

        }
        else if (transition == 1 || transition == 3)
        {
            // blend transitions.

            slides.add(new TimelineSlide(RealTimesTransition.BLEND, (int) assembledDuration, (int) (assembledDuration + instruction.getTransitionDuration()), 1 - currentTrack, currentTrack));
            assembledDuration += instruction.getTransitionDuration();
        }

        // add pass through.
        int transitionFactor = (transition == 3) ? 2 : 1;
        slides.add(new TimelineSlide(RealTimesTransition.PASS_THROUGH, (int)assembledDuration, (int)(instruction.getSegment().getDuration() + assembledDuration - instruction.getTransitionDuration() * transitionFactor), currentTrack));
        assembledDuration += (instruction.getSegment().getDuration() - instruction.getTransitionDuration() * transitionFactor);

        // there is a fade out at the end.
        if (transition == 3)
        {
            // add fade out.
            slides.add(new TimelineSlide(RealTimesTransition.ALPHA_FADE_OUT, (int)assembledDuration, (int)(assembledDuration + instruction.getTransitionDuration()), currentTrack));
        }

        return slides;
    }
    /**
     * Walks backwards so each slide receives the id of the slide after it as both next and target
     * id. The last slide gets no link, and a following id of 0 or less is not linked either.
     */
    private void linkTransitions(List<TimelineSlide> transitions)
    {
        int nextId = -1;
        for (int ii = transitions.size() - 1; ii >= 0; ii--)
        {
            TimelineSlide current = (TimelineSlide)transitions.get(ii);
            if (nextId > 0)
            {
                current.setNextId(nextId);
                current.setTargetId(nextId);
            }
            nextId = current.getId();
        }
    }
    /**
     * Caps each transition at 40% of its own segment. A blend (type 1) is also capped by the limit
     * the previous segment left, which is 40% of that segment, or 0 after a type-3 segment, so a
     * blend that follows a fade-out is cut to 0. Example: previous segment 3000 leaves 1200; the
     * current 5000 segment allows 2000; a blend of 1500 becomes 1200. Type 0 does not clamp its
     * own duration, and unknown types leave the carried limit unchanged.
     */
    private void clampTransitionDurations(List<SegmentInstruction> instructions)
    {
        long maxDurationLeft = Integer.MAX_VALUE;
        for (SegmentInstruction instruction : instructions)
        {
            int transition = instruction.getTransition();
            if (transition == 2)
            {
                // The cast truncates, e.g. 2501 * 0.4 = 1000.4 becomes 1000.
                long maxDuration = (long)(instruction.getSegment().getDuration() * 0.4);
                if (instruction.getTransitionDuration() > maxDuration)
                {
                    instruction.setTransitionDuration(maxDuration);
                }
                maxDurationLeft = maxDuration;
            }
            else if (transition == 1)
            {
                long maxDuration = (long)(instruction.getSegment().getDuration() * 0.4);
                long allowedDuration = Math.min(maxDuration, maxDurationLeft);
                if (instruction.getTransitionDuration() > allowedDuration)
                {
                    instruction.setTransitionDuration(allowedDuration);
                }
                maxDurationLeft = maxDuration;
            }
            else if (transition == 3)
            {
                long maxDuration = (long)(instruction.getSegment().getDuration() * 0.4);
                if (instruction.getTransitionDuration() > maxDuration)
                {
                    instruction.setTransitionDuration(maxDuration);
                }
                maxDurationLeft = 0;
            }
            else if (transition == 0)
            {
                // None
                long maxDuration = (long)(instruction.getSegment().getDuration() * 0.4);
                maxDurationLeft = maxDuration;
            }
        }
    }
    public Composition build(List<SegmentInstruction> instructions, List<SegmentInstruction> textOverlayInstructions, long maxDuration, Segment audioSegment, Theme.AudioAssetType audioAssetType, Activity activity)
    {
        // limit each transition to 40% of its segment duration; a blend is also limited by the previous segment.
        clampTransitionDurations(instructions);

        // Running end of the timeline; its final value is also the length the audio has to cover.
        long currentDuration = 0;

        // Alternates between 0 and 1 so consecutive segments sit on different tracks, which the
        // blend slide needs because it refers to both tracks.
        int currentTrack = 0;
        AudioTrackGroup videoTracks[] = {
                new ClipTrack(0),
                new ClipTrack(1)
        };

        List<TimelineSlide> timelineSlides = new ArrayList<TimelineSlide>();

        final PhotoAnimation photoAnimation = new PhotoAnimation(profile.getWidth(), profile.getHeight());
        for (int ii = 0; ii < instructions.size(); ii++)
        {
            // When maxDuration is positive and the timeline has reached maxDuration minus 3000
            // (e.g. 27000 of 30000), the loop jumps to the last instruction. The closing segment
            // is then still placed, and the instructions in between are dropped.
            if (maxDuration > 0 && currentDuration >= (maxDuration - 4000 + 1000))
            {
                // we need to force the last slide regardless of how much duration we have
                ii = instructions.size() - 1;
            }

            SegmentInstruction slideI = instructions.get(ii);
            // blended segments overlap the previous one by the transition duration.
            if (slideI.getTransition() == 1 || slideI.getTransition() == 3)
            {
                // Example: the previous segment ended at 10000 and the blend is 800, so this
                // segment starts at 9200.
                currentDuration -= slideI.getTransitionDuration();
            }
            VisualTrackSection visualTrackSection = createVisualSection(slideI, currentDuration);

            // With a single instruction the same section is marked both first and last.
            if (ii == 0)
            {
                visualTrackSection.setFirstSection(true);
            }
            if (ii == instructions.size() - 1)
            {
                visualTrackSection.setLastSection(true);
            }

            // standard animations
            if (visualTrackSection instanceof PhotoTrackSection) {
                PhotoTrackSection ps = (PhotoTrackSection)visualTrackSection;
                // the first or last slide does not have a photo effect
                if (ii == 0 || ii == instructions.size() - 1) {
                    ps.setAnimationType(PhotoAnimation.PhotoAnimationType.None);
                } else {
                    ps.setAnimationType(photoAnimation.nextAnimationType((PhotoTrackSection)visualTrackSection));
                }
            }

            videoTracks[currentTrack].addSection(visualTrackSection);

            // Slides are computed from the already shifted start, so a blend begins exactly where
            // the overlap begins.
            List<TimelineSlide> transitions = createTransitions(slideI, currentDuration, currentTrack);

            timelineSlides.addAll(transitions);

            // Because the start was moved back first, the timeline grows by the segment duration
            // minus any blend overlap.
            currentDuration += slideI.getSegment().getDuration();
            currentTrack = 1 - currentTrack;
        }

        linkTransitions(timelineSlides);

        StoryTimeline currentTimeline = new StoryTimeline();

        currentTimeline.setSlides(timelineSlides);

        AudioTrack audioTrack;
        boolean isNarration = audioAssetType == Theme.AudioAssetType.ASSET_TYPE_NARRATION;

        URL audioUrl = audioSegment.getUrl();
        audioTrack = new AudioTrack(isNarration ? AudioTrack.AudioTrackType.Narration: AudioTrack.AudioTrackType.RegularAudio);
        // Probe section used only to measure the source length; it is never added to the track.
        AudioTrackSection sr = new AudioTrackSection(audioUrl, (int)audioSegment.getTrackOffset(),
                -1, 0, -1, isNarration ? AudioTrackSection.AudioEffect.None : AudioTrackSection.AudioEffect.Xdown, isNarration ? 0 : 5000);
        // A negative length means the length is unknown and is handled by the else branch.
        int audioDuration = AudioExtractor.getSourceLength(sr, activity);
        if (audioDuration >= 0)
        {
            if (isNarration)
            {
                audioTrack.addSection(new AudioTrackSection(audioUrl, (int) audioSegment.getTrackOffset(),
                    audioDuration, 0, (int)audioDuration, AudioTrackSection.AudioEffect.None, 0));
            }
            else {
                // repeat the audio until it covers the whole timeline.
                for (int duration = 0; audioDuration > 0 && duration < (int) currentDuration; ) {
                    int startOffset = duration > 0 ? duration + 1 : duration;
                    duration += audioDuration;
                    int endOffset = duration > currentDuration ? (int) currentDuration : duration;
                    audioTrack.addSection(new AudioTrackSection(audioUrl, (int) audioSegment.getTrackOffset(),
                            audioDuration, startOffset, endOffset, AudioTrackSection.AudioEffect.Xdown, 5000));
                }
            }
        }
        else
        {
            try
            {
                // With an unknown length a single section spans the whole timeline. If building it
                // throws, the trace is printed and the track is left without a section.
                audioTrack.addSection(new AudioTrackSection(audioUrl, (int) audioSegment.getTrackOffset(),
                        (int) currentDuration, isNarration?AudioTrackSection.AudioEffect.None:AudioTrackSection.AudioEffect.Xdown, isNarration?0:5000));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        List<AudioTrackGroup> groups = new ArrayList<>();
        groups.add(videoTracks[0]);
        groups.add(videoTracks[1]);

        Composition  composition = new Composition(profile, filter, currentTimeline, groups, audioTrack);
        // The limit is stored as an int, so values above Integer.MAX_VALUE do not survive the
        // cast.
        composition.setMaxDuration((int)maxDuration);

        return composition;
    }
}
