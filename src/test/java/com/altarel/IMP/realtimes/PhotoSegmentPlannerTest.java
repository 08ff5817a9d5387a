package com.altarel.IMP.realtimes;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The photos of a story: the planner has the curator rank the library's curated photos and takes
 * the best ones, each shown 3 s, until the story's photo time (14 s for four 6 s video scenes) is
 * filled; a blurred photo is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSegmentPlannerTest {

    @Test
    public void picksTheBestPhotosUntilTheTimelineIsFilled() {
        Context app = ApplicationProvider.getApplicationContext();
        List<MediaItem> photos = new ArrayList<>();
        // name, sharpness, faces: scores 0.5, 0.1, 1.75 (faces bonus), 0.3, 0.9, 0.6, 0.2; "blur" is
        // below the -0.7 threshold.
        Object[][] input = { { "a", 0.5f, 0f }, { "b", 0.1f, 0f }, { "c", 0.2f, 0.5f }, { "d", 0.3f, 0f },
                { "e", 0.9f, 0f }, { "blur", -0.9f, 0f }, { "f", 0.6f, 0f }, { "g", 0.2f, 0f } };
        long day = 1_700_000_000_000L;
        for (int i = 0; i < input.length; i++) {
            MediaItem photo = new MediaItem();
            photo.setMediaType(65536);
            photo.setAssetUrl(new URL("file", "", "/photos/" + input[i][0] + ".jpg"));
            photo.setReleaseDate(new Date(day - i * 60_000L));
            photo.setFlags(0x1000);
            photo.setValueForFloatProperty(MediaItem.sharpness, (Float) input[i][1]);
            photo.setValueForFloatProperty(MediaItem.faces, (Float) input[i][2]);
            photos.add(photo);
        }

        List<Float> progress = new ArrayList<>();
        PhotoSegmentPlanner planner = new PhotoSegmentPlanner(3000, 6000, 0, 4, 0,
                (p, fraction) -> progress.add(fraction));
        List<PhotoSegment> segments = planner.selectSegments(photos, app.getContentResolver());

        StringBuilder chosen = new StringBuilder();
        for (PhotoSegment segment : segments) {
            assertEquals(3000, segment.getDuration());
            chosen.append(segment.getUrl().getBaseName()).append(' ');
        }
        assertEquals("c e f a d ", chosen.toString());
        assertEquals(8, progress.size());
    }
}
