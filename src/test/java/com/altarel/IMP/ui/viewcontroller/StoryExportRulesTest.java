/*
 * Each test runs exportRealTimes with one shared listener and runs the main looper so that posted
 * work finishes. It then inspects what the listener collected, or the ChoiceDialogController found
 * by tag in the editor's fragment manager. startStoriesLibrary brings up the app state, library,
 * devices and cache before each test, and release shuts the three services down afterwards. The
 * saved-story test plants an earlier export in the library; the other two tests use a group with
 * no items.
 */
package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import app.res.ResourceIds;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.CacheManager;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import settings.Preferences;

/**
 * The story export's rules: a story saved before is handed back as it is, without encoding it
 * again; a story whose composition can't be resolved is offered for a retry, and cancelling
 * reports it (once) as not exported, with the error.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryExportRulesTest {

    private Application app;
    private FragmentActivity editor;
    /**
     * Holds one array per listener call, in the order saved, unprocessed, error, suspended; the
     * list's size counts how often the export reported.
     */
    private final List<Object[]> outcomes = new ArrayList<>();
    private final StoryExportController.ExportCompletionListener listener =
            (controller, saved, unprocessed, error, suspended) -> outcomes.add(new Object[] {saved, unprocessed, error, suspended});

    @Before
    public void startStoriesLibrary() {
        app = ApplicationProvider.getApplicationContext();
        // AppState gets the application first, then the preferences and services are set up in
        // this order, the same order StoryExportTest's startStories uses.
        AppState.getInstance().setApplication(app);
        Preferences.putBoolean("rta.cleaned.legacy.tracks", true);
        // Set to one hour (3600000 ms) after now.
        Preferences.putLong("rta.rec.expiry-date", System.currentTimeMillis() + 3600000L);
        MediaLibrary.init(app);
        DeviceManager.init(app);
        CacheManager.init(app);
        DeviceManager.getInstance().setRefreshing(true);
        editor = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The controller built on editor shows its dialogs in editor's fragment manager, which is
        // where the tests look them up by tag.
        AppState.getInstance().setActivity(editor);
    }

    @After
    public void release() {
        // Releases the services in reverse of their init order.
        CacheManager.release();
        DeviceManager.release();
        MediaLibrary.release();
    }

    @Test
    public void aStorySavedBeforeIsHandedBackWithoutEncoding() throws Exception {
        File photo = file("sunset.jpg");
        MediaItem item = new MediaItem();
        item.setMediaType(0x10000);
        item.setAssetUrl(URL.fromFile(photo));
        RealTimesGroup group = new RealTimesGroup(Collections.singletonList(item), null, true);
        // the story's video saved by an earlier export, on the phone
        Device phone = DeviceManager.getInstance().getDevicesMatching(Device.DEV_PRIMARY).get(0);
        MediaItem saved = new MediaItem();
        saved.setMediaType(0x4000);
        saved.setAssetUrl(URL.fromFile(file("realtime_2023_11_14_1.mp4")));
        saved.setReleaseDate(new Date());
        // This ID, taken from the group itself, is the only tie between the planted video and the
        // group, so it is what lets the export find the earlier result.
        saved.setGlobalPersistentID(group.getGPIDForSavedRealTimes());
        MediaLibrary.getInstance().insert(phone.getDeviceId(), null, Collections.singletonList(saved), null, null, null, 0, null);

        new StoryExportController(editor).exportRealTimes(group, false, listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, outcomes.size());
        assertEquals(Collections.singletonList(saved), outcomes.get(0)[0]);
        assertEquals(Collections.emptyList(), outcomes.get(0)[1]);
        // The saved list holds only the planted item, nothing is left unprocessed, and no error is
        // passed.
        assertEquals(null, outcomes.get(0)[2]);
        // nothing was encoded: the story folder was never made
        assertFalse(new File(((app.media4.LocalDevice) phone).getRoot(), "Stories").exists());
    }

    @Test
    public void aStoryThatCannotBeResolvedIsOfferedForRetryAndCancelReportsItOnce() {
        // With no items, the group's composition can't be resolved, so the export stops at its
        // retry offer.
        RealTimesGroup group = new RealTimesGroup(new ArrayList<MediaItem>(), null, true);
        group.setTitle("Empty day");

        new StoryExportController(editor).exportRealTimes(group, false, listener);
        shadowOf(Looper.getMainLooper()).idle();

        ChoiceDialogController retry = (ChoiceDialogController) editor.getSupportFragmentManager()
                .findFragmentByTag("ChoiceDialogController");
        assertTrue(((TextView) retry.getView().findViewById(ResourceIds.message)).getText().toString()
                .startsWith("Empty day could not be saved"));
        // Nothing is reported while the offer waits for an answer.
        assertEquals(0, outcomes.size());
        // In this dialog the positive button is the one that cancels the retry.
        retry.getView().findViewById(ResourceIds.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, outcomes.size());
        assertEquals(Collections.emptyList(), outcomes.get(0)[0]);
        // The group comes back as unprocessed, with an error, and suspended is false.
        assertEquals(Collections.singletonList(group), outcomes.get(0)[1]);
        assertNotNull(outcomes.get(0)[2]);
        assertEquals(false, outcomes.get(0)[3]);
    }

    @Test
    public void backOnTheRetryOfferReportsTheStoryOnce() {
        RealTimesGroup group = new RealTimesGroup(new ArrayList<MediaItem>(), null, true);

        new StoryExportController(editor).exportRealTimes(group, false, listener);
        shadowOf(Looper.getMainLooper()).idle();
        ((ChoiceDialogController) editor.getSupportFragmentManager().findFragmentByTag("ChoiceDialogController"))
                .getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Pressing back on the dialog ends the export in the same way as its cancel button,
        // reporting the group once as unprocessed.
        assertEquals(1, outcomes.size());
        assertEquals(Collections.singletonList(group), outcomes.get(0)[1]);
    }

    /**
     * Writes three arbitrary bytes to a file of this name in the app's files directory, replacing
     * any earlier file. Only the file's existence and path matter to the tests.
     */
    private File file(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        return file;
    }
}
