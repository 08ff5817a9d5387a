package com.altarel.realtimes.aistories;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.altarel.IMP.realtimes.aistories.TagsEnhancedStoryTemplate;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The AI stories' template rules: a story matches a template when it lies strictly within the
 * template's dates, at least a quarter of its photos show an important tag and its optional tags
 * score half a point a photo; tags seen with 75% confidence or less don't count.
 */
@RunWith(RobolectricTestRunner.class)
public class TagTemplateMatchingTest {

    private static final long DAY = 24 * 3600000L;
    private static final Date START = new Date(1700000000000L);
    private static final Date END = new Date(1700000000000L + 2 * DAY);

    private final TagsEnhancedStoryTemplate beach = new TagsEnhancedStoryTemplate("beach",
            Collections.singletonList("Beach day"), Arrays.asList("Beach"), Arrays.asList("sea", "sand"),
            new Date(START.getTime() - DAY), new Date(END.getTime() + DAY));

    private final Map<String, List<Tag>> tags = new HashMap<>();

    @Test
    public void photosWithConfidentBeachTagsWithinTheDatesMatch() {
        // 4 photos: 1 with the important tag, optional tags worth 0.4 + 0.8 + 0.8 = 2.0 (half a
        // point a photo).
        List<MediaItem> photos = beachPhotos(90f);

        assertTrue(matcher().matches(beach, photos, START, END));
    }

    @Test
    public void tagsOfLowConfidenceDoNotCount() {
        List<MediaItem> photos = beachPhotos(75f);

        assertFalse(matcher().matches(beach, photos, START, END));
    }

    @Test
    public void aStoryStartingOnTheTemplatesFirstDayDoesNotMatch() {
        List<MediaItem> photos = beachPhotos(90f);

        assertFalse(matcher().matches(beach, photos, beach.getStartDate(), END));
    }

    private List<MediaItem> beachPhotos(float beachConfidence) {
        List<MediaItem> photos = photos(4);
        tag(photos.get(0), new Tag("beach", beachConfidence), new Tag("sea", 90f));
        tag(photos.get(1), new Tag("sea", 80f), new Tag("sand", 80f));
        tag(photos.get(2), new Tag("Sea", 80f), new Tag("sand", 80f));
        return photos;
    }

    private TagEnhancedStoryTemplateMatcher matcher() {
        TagsProvider provider = item -> tags.containsKey(item.getIdentifier())
                ? tags.get(item.getIdentifier()) : new ArrayList<Tag>();
        return new TagEnhancedStoryTemplateMatcher(new TagsCache(provider, 10), false);
    }

    private void tag(MediaItem item, Tag... itemTags) {
        tags.put(item.getIdentifier(), Arrays.asList(itemTags));
    }

    private static List<MediaItem> photos(int count) {
        List<MediaItem> photos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            photos.add(new MediaItem(MediaType.PHOTO, Uri.parse("file:///IMG_" + i + ".jpg")));
        }
        return photos;
    }
}
