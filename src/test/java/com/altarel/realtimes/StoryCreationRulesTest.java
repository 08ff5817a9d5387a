/*
 * Each test builds dated photos with photosAt and runs them through create. create wraps them in a
 * StoryBuilder with the given minimum and maximum and calls RealtimesStoryCreator. The results are
 * checked through story sizes from counts, or through story items and titles. clearEvents resets
 * the static calendar events after each test, so one test's naming event never reaches another.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules story creation groups items by: a story ends at its maximum size, a group under the
 * minimum is dropped, items without a date are left out, and a calendar event names only a story
 * that lies within it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryCreationRulesTest {

    private static final long HOUR = 3600000L;
    private static final long START = 1700000000000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearEvents() {
        CalendarEventsStoryNaming.setStoryNamingEvents(new ArrayList<StoryNamingEvent>());
    }

    @Test
    public void aStoryEndsAtItsMaximumSizeAndItsLastItemStartsTheNext() {
        // 7 photos an hour apart, at most 5 a story (an away story takes at most 5 * 0.6 = 3).
        List<MediaItem> items = photosAt(0, 1, 2, 3, 4, 5, 6);

        // Stories overlap by one item: [0,1,2], then [2,3,4] starting from the previous story's
        // last photo, then [4,5,6]. So story 1 is items 2 to 4.
        List<Story> stories = create(2, 5, items);

        assertEquals(Arrays.asList(3, 3, 3), counts(stories));
        assertEquals(items.subList(2, 5), stories.get(1).getItems());
    }

    @Test
    public void aGroupUnderTheMinimumIsDroppedAndUndatedItemsAreLeftOut() {
        List<MediaItem> items = photosAt(0, 1, 2, 100, 101);
        // The undated photo goes in at index 2, so the list reads 0, 1, undated, 2, 100, 101 hours
        // and the kept story is indexes 0, 1 and 3.
        items.add(2, new MediaItem(MediaType.PHOTO, Uri.parse("file:///undated.jpg")));

        // With a minimum of 3, hours 0 to 2 make one story, and the pair at hours 100 and 101 is
        // dropped.
        List<Story> stories = create(3, 50, items);

        assertEquals(Arrays.asList(3), counts(stories));
        assertEquals(Arrays.asList(items.get(0), items.get(1), items.get(3)), stories.get(0).getItems());
    }

    @Test
    public void aCalendarEventNamesOnlyAStoryWithinIt() {
        // The event spans hours 99 to 103, so it holds the story of hours 100 to 102 but not the
        // one of hours 0 and 1.
        CalendarEventsStoryNaming.setStoryNamingEvents(Arrays.asList(
                new StoryNamingEvent("Party", new Date(START + 99 * HOUR), new Date(START + 103 * HOUR),
                        StoryNamingEvent.LOCATION_ANY, StoryNamingEvent.LOCATION_ANY, StoryNamingEvent.LOCATION_ANY)));

        // A minimum of 2 keeps both groups: hours 0 and 1, and hours 100 to 102.
        List<Story> stories = create(2, 50, photosAt(0, 1, 100, 101, 102));

        assertNull(stories.get(0).getTitle());
        assertEquals("Party", stories.get(1).getTitle());
    }

    private List<Story> create(int min, int max, List<MediaItem> items) {
        return new RealtimesStoryCreator().createStories(
                new StoryBuilder(app, new CollectionMediaItemProvider(items), min, max, null));
    }

    /**
     * Each hour offset becomes a photo with its own file URI and a creation date of START plus
     * that many hours, kept in the order given.
     */
    private static List<MediaItem> photosAt(long... hours) {
        List<MediaItem> items = new ArrayList<>();
        for (long hour : hours) {
            MediaItem item = new MediaItem(MediaType.PHOTO, Uri.parse("file:///IMG_" + hour + ".jpg"));
            item.setCreationDate(new Date(START + hour * HOUR));
            items.add(item);
        }
        return items;
    }

    /**
     * Story sizes in story order, as reported by getCount.
     */
    private static List<Integer> counts(List<Story> stories) {
        List<Integer> counts = new ArrayList<>();
        for (Story story : stories) {
            counts.add(story.getCount());
        }
        return counts;
    }
}
