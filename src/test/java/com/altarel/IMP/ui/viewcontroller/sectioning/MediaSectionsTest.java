package com.altarel.IMP.ui.viewcontroller.sectioning;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sectioned media lists: by place, runs of items of one place become sections in the order of
 * their names with the items without a place last; by title, sections of a first letter that
 * comes twice get a longer title.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSectionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void placesAreSortedByNameWithNoLocationLast() {
        List<MediaEntity> items = Arrays.asList(item("Paris", "a"), item("Paris", "b"), item(null, "c"),
                item("Berlin", "d"));

        List<Section> sections = new DateSectionsGenerator(app).generateSections(items);

        assertEquals(Arrays.asList("Berlin 3+1", "Paris 0+2", "No Location 2+1"), describe(sections));
    }

    @Test
    public void twoRunsOfOneLetterGetLongerTitles() {
        List<MediaEntity> items = Arrays.asList(item(null, "apple"), item(null, "banana"), item(null, "avocado"),
                item(null, "2020 trip"), item(null, ""));

        List<Section> sections = new TitleSectionsGenerator(app).generateSections(items);

        assertEquals(Arrays.asList("# 3+1", "A 0+1", "Av 2+1", "B 1+1", "No Title 4+1"), describe(sections));

        // a first character outside the basic plane (two chars) is lengthened by one letter
        sections = new TitleSectionsGenerator(app).generateSections(Arrays.asList(item(null, "\uD83C\uDF0Aocean"),
                item(null, "banana"), item(null, "\uD83C\uDF0Awaves")));

        assertEquals(Arrays.asList("B 1+1", "\uD83C\uDF0A 0+1", "\uD83C\uDF0Aw 2+1"), describe(sections));
    }

    private static MediaEntity item(String place, String title) {
        MediaItem item = new MediaItem();
        item.setValueForStringProperty(MediaEntity.PROPERTY_LOCATION_NAME, place);
        item.setTitle(title);
        item.setReleaseDate(new Date(1700000000000L));
        return item;
    }

    private static List<String> describe(List<Section> sections) {
        List<String> described = new ArrayList<>();
        for (Section section : sections) {
            described.add(section.getTitle() + " " + section.getStartIndex() + "+" + section.getCount());
        }
        return described;
    }
}
