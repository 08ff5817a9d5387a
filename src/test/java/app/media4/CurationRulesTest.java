/*
 * Builds media items through the small factories at the end of the class, then runs them through
 * EventGrouper, MediaItemSorter, GroupedMediaSelector and DurationSegmenter. Each test checks the
 * resulting order, grouping or segment timing, using the names helpers to turn groups or iterators
 * into strings it can compare. The helpers place every photo at the home coordinates, shifted
 * north by a given number of degrees of latitude.
 */
package app.media4;

import static org.junit.Assert.assertEquals;

import com.altarel.IMP.medialibrary.ElementalEventItemGroup;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the story curation rests on: where one event ends and the next begins, how photos are
 * ranked, which are too poor to use and how clustering spreads the picks over events, and how
 * long a video's segment is.
 */
@RunWith(RobolectricTestRunner.class)
public class CurationRulesTest {

    /**
     * Home point for every photo; only latitude is ever shifted.
     */
    private static final double HOME_LAT = 48.8566;
    private static final double HOME_LON = 2.3522;
    /**
     * Every timestamp in the tests is an offset from this value.
     */
    private static final long T0 = 1_699_959_600_000L; // 2023-11-14 11:00 UTC
    /**
     * One minute in milliseconds, the unit of all the offsets.
     */
    private static final long MIN = 60_000L;

    @Test
    public void eventsSplitOnDistanceAndDayButNotOnAShortDetour() {
        // Offsets: a2 at +30 min, detour at +40 min (0.45 degrees north, about 50 km), a3 at +50
        // min, trip at +120 min (0.9 degrees, about 100 km), next at +1500 min, which is 25 hours.
        List<MediaItem> items = Arrays.asList(
                photo("a1", T0, 0), photo("a2", T0 + 30 * MIN, 0),
                // 50 km away, back home 10 minutes later: a detour, it stays in the event
                photo("detour", T0 + 40 * MIN, 0.45), photo("a3", T0 + 50 * MIN, 0),
                // 100 km away and not back within the hour: a new event
                photo("trip", T0 + 120 * MIN, 0.9),
                // home again the next day: another event
                photo("next", T0 + 25 * 60 * MIN, 0));

        List<ElementalEventItemGroup> groups = EventGrouper.groupByEvent(items);

        // Groups are printed as a list, with each group's titles joined by spaces.
        assertEquals("[a1 a2 detour a3, trip, next]", names(groups));
        // the detour joined the event but not its places
        assertEquals(0.0, groups.get(0).getLocations().distanceTo(items.get(0).getLocation()), 0.001);
        // The detour photo, about 50 km north, is not within 22.5 of the first event's locations.
        assertEquals(false, groups.get(0).getLocations().isWithin(items.get(2), 22.5));
    }

    @Test
    public void photosRankBySharpnessAndFacesAndPoorOnesAreSetAside() {
        MediaItem sharp = curated("sharp", 0.8f, 0f, null);
        MediaItem smiling = curated("smiling", 0.1f, 0.6f, null); // 0.7 + 1.5 * 0.6 + 0.3 = 1.9
        MediaItem plain = curated("plain", 0.3f, 0f, null);
        // With its date cleared, plain must still appear among the ranked items.
        plain.setReleaseDate(null); // an item without a date is ranked too
        MediaItem soft = curated("soft", -0.5f, 0f, null); // above the -0.7 floor of unversioned curation
        // Same sharpness as soft, differing only in its curation version, so the floor depends on
        // the version.
        MediaItem softS = curated("softS", -0.5f, 0f, "2s"); // below the -0.383 floor of "s" curation
        // The input is shuffled so that the asserted order comes from the ranking, not from input
        // order.
        List<MediaItem> items = new ArrayList<>(Arrays.asList(plain, softS, sharp, soft, smiling));

        MediaGrouper.MediaGroups groups = new MediaItemSorter().group(items);

        // firstIterator yields the ranked items that are kept; each title carries a trailing space
        // from the names helper.
        assertEquals("smiling sharp plain soft ", names(groups.firstIterator()));
        // chainedIterator yields only softS, the one item set aside.
        assertEquals("softS ", names(groups.chainedIterator()));
    }

    @Test
    public void withClusteringTheBestPhotoOfEachEventComesBeforeTheBestOverall() {
        MediaItem a1 = curated("a1", 0.9f, 0f, null);
        MediaItem a2 = curated("a2", 0.8f, 0f, null);
        MediaItem a3 = curated("a3", 0.1f, 0f, null);
        // The b photos fall a day later, which the first test shows starts a separate event.
        MediaItem b1 = dayLater(curated("b1", 0.3f, 0f, null));
        MediaItem b2 = dayLater(curated("b2", 0.2f, 0f, null));
        MediaItem b3 = dayLater(curated("b3", 0.0f, 0f, null));

        MediaGrouper.MediaGroups clustered = new GroupedMediaSelector(2)
                .group(new ArrayList<>(Arrays.asList(b3, a2, b1, a1, a3, b2)));
        MediaGrouper.MediaGroups ranked = new MediaItemSorter()
                .group(new ArrayList<>(Arrays.asList(b3, a2, b1, a1, a3, b2)));

        // The best of each event is taken first: a1 (0.9) from the first event and b1 (0.3) from
        // the second, even though a2 (0.8) outranks b1.
        assertEquals("a1 b1 ", names(clustered.firstIterator()));
        // The first six characters, "a1 a2 ", cover only the first two names, so the rest of the
        // plain ranking is not checked.
        assertEquals("a1 a2 ", names(ranked.firstIterator()).substring(0, 6));
    }

    @Test
    public void aVideoGivesOneSegmentFromItsStartCappedAtTheMaximum() {
        MediaItem shortClip = video(12.5);
        MediaItem longClip = video(90);

        // The cap is in milliseconds: the 12.5 s clip becomes 12_500 ms, which is under 30_000, so
        // it stays whole.
        SceneEvent shortSegment = new DurationSegmenter(30_000).analyze(shortClip).get(0);
        List<MediaSegment> longSegments = new DurationSegmenter(30_000).analyze(longClip);

        assertEquals(0, shortSegment.getClipStart());
        assertEquals(12_500, shortSegment.getClipDuration());
        // The absolute start is the video's release date.
        assertEquals(T0, shortSegment.getAbsoluteStart());
        // The 90 s clip gives one capped segment, not three 30 s segments.
        assertEquals(1, longSegments.size());
        assertEquals(30_000, longSegments.get(0).getClipDuration());
    }

    private static MediaItem photo(String name, long time, double northDegrees) {
        MediaItem item = new MediaItem();
        item.setMediaType(65536);
        item.setTitle(name);
        item.setReleaseDate(new Date(time));
        item.setLatitude(HOME_LAT + northDegrees);
        item.setLongitude(HOME_LON);
        return item;
    }

    /**
     * Starts from a photo taken at T0 at home, then sets the asset URL, flags and the sharpness,
     * faces and curation version properties. A null version means unversioned curation.
     */
    private static MediaItem curated(String name, float sharpness, float faces, String version) {
        MediaItem item = photo(name, T0, 0);
        item.setAssetUrl(new URL("file", "", "/photos/" + name + ".jpg"));
        item.setFlags(0x1000);
        item.setValueForFloatProperty(MediaItem.sharpness, sharpness);
        item.setValueForFloatProperty(MediaItem.faces, faces);
        item.setValueForStringProperty(MediaItem.curationVersion, version);
        return item;
    }

    /**
     * Changes the given item in place and returns it, moving it exactly 24 hours after T0.
     */
    private static MediaItem dayLater(MediaItem item) {
        item.setReleaseDate(new Date(T0 + 24 * 60 * MIN));
        return item;
    }

    /**
     * A video has only a media type, a duration in seconds and a date, with no title or location.
     */
    private static MediaItem video(double seconds) {
        MediaItem item = new MediaItem();
        item.setMediaType(32768);
        item.setPlaybackDuration(seconds);
        item.setReleaseDate(new Date(T0));
        return item;
    }

    /**
     * Produces output such as "[a1 a2 detour a3, trip, next]".
     */
    private static String names(List<ElementalEventItemGroup> groups) {
        List<String> out = new ArrayList<>();
        for (ElementalEventItemGroup group : groups) {
            StringBuilder s = new StringBuilder();
            for (MediaItem item : group.getItems()) {
                s.append(s.length() > 0 ? " " : "").append(item.getTitle());
            }
            out.add(s.toString());
        }
        return out.toString();
    }

    private static String names(Iterator<MediaItem> it) {
        StringBuilder s = new StringBuilder();
        while (it.hasNext()) {
            s.append(it.next().getTitle()).append(' ');
        }
        return s.toString();
    }
}
