/*
 * Builds compositions with CompositionBuilder from photo segments and a music segment. It then
 * flattens the result into strings so each test can compare it with a list: slides as transition,
 * start-end and source track; clip sections as file name and times; photo animations by name;
 * audio sections by times. Music length comes from ShadowMediaMetadataRetriever, so a path
 * registered with a duration has a known length and an unregistered path has none. The builder
 * needs an Activity, which one field sets up for each test instance.
 */
package com.altarel.IMP.realtimes;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.ClipTrack;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TimelineSlide;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The composition engine's timeline: CompositionBuilder lays the story's segments end to end on
 * two alternating clip tracks, turns each transition into timeline slides, animates the photos
 * between the first and the last, and repeats the music under the whole story. Drawing and
 * encoding it (OpenGL, MediaCodec) can't run under Robolectric; this is what the project's own code
 * computes before that.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionBuilderTest {

    /**
     * Passed as the last argument of every build call.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void threePhotosMakeATimelineOfFadeBlendsAndFadeOutOverLoopedMusic() {
        // 4000 ms of music under a 10000 ms story gives three audio sections, the last cut at the
        // story's end.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/music/theme.mp3"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // Each photo lasts 4000 with a 1000 transition, so the next photo overlaps the previous by
        // 1000: a runs 0-4000, b 3000-7000, c 6000-10000.
        List<SegmentInstruction> instructions = Arrays.asList(photo("a", 2, 1000), photo("b", 1, 1000), photo("c", 3, 1000));

        Composition composition = build(instructions, 0, music("/music/theme.mp3"));

        // Each overlap shows twice: as a BLEND slide inside the preceding pass-through, and as
        // source indexes alternating 0, 1, 0. The first and last 1000 fade in and fade out.
        assertEquals(Arrays.asList("ALPHA_FADE_IN 0-1000 on 0", "PASS_THROUGH 1000-4000 on 0", "BLEND 3000-4000 on 0",
                "PASS_THROUGH 4000-7000 on 1", "BLEND 6000-7000 on 1", "PASS_THROUGH 7000-9000 on 0",
                "ALPHA_FADE_OUT 9000-10000 on 0"), slides(composition));
        assertEquals(Arrays.asList("a 0-4000", "c 6000-10000"), sections(composition.getClipTrack(0)));
        assertEquals(Arrays.asList("b 3000-7000"), sections(composition.getClipTrack(1)));
        // Only the middle photo, b, is animated; the first and last have None.
        assertEquals(Arrays.asList("None", "ZoomIn", "None"), Arrays.asList(animation(composition, 0, 0),
                animation(composition, 1, 0), animation(composition, 0, 1)));
        // Music repeats every 4000: 0-4000, then 4001-8000 starting one after the previous end,
        // and the last section stops at the story's 10000.
        assertEquals(Arrays.asList("0-4000", "4001-8000", "8001-10000"), audio(composition));
        assertEquals(10000, composition.getTimeline().getDuration());
    }

    @Test
    public void aBlendIsCutToFortyPercentOfTheSegmentBefore() {
        // b's blend of 3000 is capped at 40% of a (2000 of 5000) and of b itself (4000 of 10000).
        Composition composition = build(Arrays.asList(photo("a", 0, 0, 5000), photo("b", 1, 3000, 10000)), 0,
                music("/music/unknown.mp3"));

        // b starts at 3000, 2000 before a ends, and runs its full 10000 to 13000 on track 1.
        assertEquals(Arrays.asList("PASS_THROUGH 0-5000 on 0", "BLEND 3000-5000 on 0", "PASS_THROUGH 5000-13000 on 1"),
                slides(composition));
        assertEquals(Arrays.asList("b 3000-13000"), sections(composition.getClipTrack(1)));
        // Music of unknown length is one section under the whole story.
        assertEquals(Arrays.asList("0-13000"), audio(composition));
    }

    /**
     * With zero-length music, repeating it could never cover the story, so the timeout fails the
     * test instead of letting it hang.
     */
    @Test(timeout = 10000)
    public void musicOfZeroLengthIsNotRepeated() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/music/empty.mp3"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "0");

        Composition composition = build(Arrays.asList(photo("a", 0, 0, 5000)), 0, music("/music/empty.mp3"));

        // No audio section at all, unlike unknown length, which gives one section under the whole
        // story.
        assertEquals(new ArrayList<String>(), audio(composition));
    }

    @Test
    public void pastTheMaximumDurationTheStoryJumpsToItsLastSegment() {
        List<SegmentInstruction> instructions = new ArrayList<>();
        // Eight photos of 5000 with a zero transition duration, so each starts where the previous
        // ends.
        for (String name : new String[] {"a", "b", "c", "d", "e", "f", "g", "h"}) {
            instructions.add(photo(name, 0, 0, 5000));
        }

        // 30000 at most: from 27000 on the last segment comes next, so g is skipped.
        Composition composition = build(instructions, 30000, music("/music/unknown.mp3"));

        // Tracks alternate, so h follows f onto track 0. The story runs to 35000, past the 30000
        // maximum, because the last segment keeps its full length.
        assertEquals(Arrays.asList("a 0-5000", "c 10000-15000", "e 20000-25000", "h 30000-35000"),
                sections(composition.getClipTrack(0)));
        assertEquals(Arrays.asList("b 5000-10000", "d 15000-20000", "f 25000-30000"), sections(composition.getClipTrack(1)));
    }

    /**
     * Every build uses the ENHANCED profile, the ORIGINAL filter, an empty second instruction list
     * and the music audio type; only the last test passes a non-zero maxDuration.
     */
    private Composition build(List<SegmentInstruction> instructions, long maxDuration, Segment audio) {
        return new CompositionBuilder(HelixVideoTranscoder.Profile.ENHANCED, RealTimesFilter.ORIGINAL)
                .build(instructions, new ArrayList<SegmentInstruction>(), maxDuration, audio,
                        Theme.AudioAssetType.ASSET_TYPE_MUSIC, activity);
    }

    /**
     * Photos default to 4000 ms.
     */
    private static SegmentInstruction photo(String name, int transition, long transitionDuration) {
        return photo(name, transition, transitionDuration, 4000);
    }

    private static SegmentInstruction photo(String name, int transition, long transitionDuration, long duration) {
        // Only the media type, the path under /photos and the duration vary; the section strings
        // read the file name back from this URL.
        Segment segment = new Segment(Segment.MEDIA_TYPE_PHOTO, URL.fromPath("/photos/" + name), 0, 0, duration, 0,
                null, null, 0);
        return new SegmentInstruction(segment, transition, transitionDuration);
    }

    private static Segment music(String path) {
        // Media type -1 and duration 0; the tests expect the music's length to come from the
        // metadata retriever, since the audio sections change with the registered duration.
        return new Segment(-1, URL.fromPath(path), 0, 0, 0, 0, null, null, 0);
    }

    private static List<String> slides(Composition composition) {
        List<String> slides = new ArrayList<>();
        for (TimelineSlide slide : composition.getTimeline().getSections()) {
            // e.g. "BLEND 3000-4000 on 0".
            slides.add(slide.getTransition() + " " + slide.getStart() + "-" + slide.getEnd() + " on " + slide.getSourceIndex());
        }
        return slides;
    }

    private static List<String> sections(ClipTrack track) {
        List<String> sections = new ArrayList<>();
        for (TrackSection section : track.getSections()) {
            sections.add(section.getSource().getFileName() + " " + section.getStartTime() + "-" + section.getEndTime());
        }
        return sections;
    }

    private static String animation(Composition composition, int track, int index) {
        // The cast holds only because every test segment is a photo.
        return ((PhotoTrackSection) composition.getClipTrack(track).getSections().get(index)).getAnimationType().name();
    }

    private static List<String> audio(Composition composition) {
        List<String> sections = new ArrayList<>();
        for (AudioTrackSection section : composition.getAudioTrack().getSections()) {
            sections.add(section.getStartTime() + "-" + section.getEndTime());
        }
        return sections;
    }
}
