package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import app.media2.MediaItemFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * Story creation groups the library's photos (made into the SDK's media items by the app's
 * MediaItemFactory) into events by when they were taken, and a calendar event names the story
 * taken during it. It needs no licence key. The items carry no places (the library gives none),
 * so no home is found and every story is an away event.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimesStoryCreatorTest {

    /**
     * One day in milliseconds: 24 * 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600000L;
    /**
     * Base time in epoch milliseconds; every photo's taking time is an offset from it.
     */
    private static final long START = 1700000000000L;

    private final Application app = RuntimeEnvironment.getApplication();

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        server.start();
        Controller.getInstance().getConfiguration().setCustomSyncUrl(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        CalendarEventsStoryNaming.setStoryNamingEvents(new ArrayList<StoryNamingEvent>());
    }

    @Test
    public void libraryPhotosOfTwoOutingsMakeTwoStoriesAndTheCalendarNamesOne() throws Exception {
        // The event runs from one hour before START to half a day after it. It covers the first
        // four photos (0 to 3 hours) but not the ones five days later, and it accepts any
        // location.
        CalendarEventsStoryNaming.setStoryNamingEvents(Arrays.asList(new StoryNamingEvent("Beach day",
                new Date(START - 3600000L), new Date(START + DAY / 2), StoryNamingEvent.LOCATION_ANY,
                StoryNamingEvent.LOCATION_ANY, StoryNamingEvent.LOCATION_ANY)));
        List<MediaItem> items = new ArrayList<>();
        // The offsets give two clusters: four photos an hour apart from START, then three a minute
        // apart five days later, and the gap between them splits the stories.
        for (long taken : new long[] {0, 3600000L, 2 * 3600000L, 3 * 3600000L, 5 * DAY, 5 * DAY + 60000L, 5 * DAY + 120000L}) {
            items.add(MediaItemFactory.createLocalMediaItem(photoRecord("IMG_" + taken + ".jpg", START + taken)).get());
        }
        // A minimum of 3 and a maximum of 50 items a story: both clusters reach the minimum and
        // neither reaches the maximum.
        StoryBuilder builder = new StoryBuilder(app, new CollectionMediaItemProvider(items), 3, 50, null);
        List<Story> told = new ArrayList<>();
        // The consumer is told of each story, and the last assertion checks that it saw the same
        // stories in the same order as the returned list.
        builder.setStoryConsumer((storyBuilder, story) -> told.add(story));

        List<Story> stories = new RealtimesStoryCreator().createStories(builder);

        assertEquals(2, stories.size());
        assertEquals(items.subList(0, 4), stories.get(0).getItems());
        assertEquals(items.subList(4, 7), stories.get(1).getItems());
        assertEquals(StoryType.AWAY_EVENT, stories.get(1).getStoryType());
        assertEquals("Beach day", stories.get(0).getTitle());
        assertEquals(null, stories.get(1).getTitle());
        assertEquals(stories, told);
    }

    /**
     * Writes a real 64 x 48 JPEG into the app's files directory so that item_path points at an
     * existing file. It then fills a new record of source 2048's active table with the name, the
     * picture media type, the file URI and the taking time in milliseconds.
     */
    private StorageRecord photoRecord(String name, long taken) throws Exception {
        File photo = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Table table = Controller.getInstance().getConnector().getSourceById(2048).getActiveTable();
        StorageRecord record = table.newRecord();
        record.put(record.indexOf("name"), name);
        record.put(record.indexOf("media_type"), "picture");
        record.put(record.indexOf("item_path"), "file://" + photo.getPath());
        record.put(record.indexOf("creation_date"), taken);
        return record;
    }
}
