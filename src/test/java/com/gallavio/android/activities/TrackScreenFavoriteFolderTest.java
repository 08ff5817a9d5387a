/*
 * Drives the track screen through a favourite round trip and three folder operations, checking
 * each one against the server's answers rather than against the UI. Favourite changes are saved
 * after a 3 s delay by SaveMetadataWorker, so the looper is advanced by that time and the worker's
 * runs are counted (first 1, then 2) before the server is polled. Each folder choice goes through
 * FoldersPickerScreen started for result: the test opens the target folder in the picker, clicks
 * add, and hands the picker's result intent back to the calling screen by hand. The move and
 * remove steps open the track from a FoldersScreen through the open helper.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.android.work.media.SaveMetadataWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SingleItemQueryResultProvider;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.folders.ui.FoldersScreen;
import com.gallavio.testsupport.FolderPick;
import com.gallavio.testsupport.MusicTracks;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/**
 * The track screen's menu makes the track a favourite and back (the menu then offers the other
 * entry, the server keeps the choice) and adds it to a folder picked in the folder picker; opened
 * from that folder, it is moved to another folder, and opened from there, removed from it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app reads the server's version (folders) at its start
public class TrackScreenFavoriteFolderTest {

    @Test
    public void aTrackIsMadeAFavouriteAndBackAddedToAFolderMovedAndRemoved() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("listener")) {
            // Keeps only the digits after "id": in the root folder's answer; because the leading
            // .* is greedy, the last such id in the text is the one kept, so {"id":7} becomes "7".
            // If nothing matches, replaceAll returns the whole answer unchanged.
            String root = app.get("media/folder/root?action=get").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            String trips = FolderPick.newFolder(app, "Trips");
            String birthdays = FolderPick.newFolder(app, "Birthdays");
            // The item id of the first listed song.mp3 is what the previewer is opened for below.
            Long id = MusicTracks.listed(app, "song.mp3").get(0).getItemId();
            // Robolectric binds no service itself: the player service the screen binds to answers with its own binder.
            BackgroundMusicPlayerService player = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
            // Makes any bind to BackgroundMusicPlayerService receive this service's own binder, so
            // the track screen's player connects to it.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), BackgroundMusicPlayerService.class), player.onBind(new Intent()));
            // Clears earlier intents so the next awaited one is the track screen opened by
            // showPreviewer.
            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().showPreviewer(MusicTracks.music(app), new SingleItemQueryResultProvider(id, 512), 0, null, null);
            AndroidOpenTrackScreen screen = ScreenRoute.<AndroidOpenTrackScreen>start(ScreenRoute.awaitNextStarted()).get();

            // Choosing the non-favourite entry makes the track a favourite, so the menu then shows
            // the favourite entry instead.
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_non_favorites));
            assertNotNull(ScreenMenu.shown(screen, R.id.menuid_favorites));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the screen saves the choice after 3 s
            // Waits for the first SaveMetadataWorker run; the later wait passes 2 because the
            // worker has run once already by then.
            SignedInApp.awaitWork(SaveMetadataWorker.class.getName());
            SignedInApp.await(() -> ServerInput.answers(app, "media/audio?action=get", "\"favorite\":true"), "a favourite on the server");
            // Rebuilds the menu so the following check reflects the saved state and not only the
            // earlier click.
            screen.invalidateOptionsMenu();
            assertNotNull("the saved favourite in the menu", ScreenMenu.shown(screen, R.id.menuid_favorites));
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_favorites));
            assertNotNull(ScreenMenu.shown(screen, R.id.menuid_non_favorites));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // A second worker run carries the un-favouriting, and the server is then polled until
            // it no longer answers with a favourite.
            SignedInApp.awaitWork(SaveMetadataWorker.class.getName(), 2);
            SignedInApp.await(() -> !ServerInput.answers(app, "media/audio?action=get", "\"favorite\":true"), "no favourite on the server");

            assertTrue(ScreenMenu.choose(screen, R.id.menuid_fragment_add_to_folders));
            // Picks up the picker activity that the add-to-folders entry started for result, so
            // the picker can be built from that same intent.
            ShadowActivity.IntentForResult started = ScreenRoute.awaitStartedForResult(screen, FoldersPickerScreen.class);
            FoldersPickerScreen folders = ScreenRoute.<FoldersPickerScreen>start(started.intent).get();
            SignedInApp.await(() -> ShownText.of(folders).contains("Trips"), "the folder listed");
            ShownText.clickableAncestor(ShownText.withText(folders.getWindow().getDecorView(), "Trips")).performClick();
            // currentPath() is null until the picker has opened a folder, so it is checked before
            // its guid is compared with the Trips id.
            SignedInApp.await(() -> folders.pickerFragment().currentPath() != null
                    && trips.equals(folders.pickerFragment().currentPath().guid()), "Trips opened");
            folders.findViewById(R.id.folders_picker_add_button).performClick();
            // The picker's result intent is delivered to the track screen by hand, which triggers
            // the add; the server check below confirms it.
            shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
            SignedInApp.await(() -> ServerInput.answers(app, "media/audio?action=get", "\"folderid\":" + trips), "the track in the folder");

            // The same bundle is reused for the second folder screen, where putString replaces the
            // folder id.
            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, trips);
            FoldersScreen folder = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();
            // The track is opened from inside Trips, so the move entry used next is available in
            // its menu.
            AndroidOpenTrackScreen fromFolder = open(folder, "song.mp3");
            assertTrue(ScreenMenu.choose(fromFolder, R.id.menuid_fragment_move_to_folder));
            ShadowActivity.IntentForResult picked = ScreenRoute.awaitStartedForResult(fromFolder, FoldersPickerScreen.class);
            FoldersPickerScreen others = ScreenRoute.<FoldersPickerScreen>start(picked.intent).get();
            SignedInApp.await(() -> ShownText.of(others).contains("Birthdays"), "the other folder listed");
            ShownText.clickableAncestor(ShownText.withText(others.getWindow().getDecorView(), "Birthdays")).performClick();
            SignedInApp.await(() -> others.pickerFragment().currentPath() != null
                    && birthdays.equals(others.pickerFragment().currentPath().guid()), "Birthdays opened");
            others.findViewById(R.id.folders_picker_add_button).performClick();
            shadowOf(fromFolder).receiveResult(picked.intent, Activity.RESULT_OK, shadowOf(others).getResultIntent());
            // Lists the Birthdays folder on the server, so the track appearing there confirms the
            // move.
            SignedInApp.await(() -> ServerInput.answers(app, "media/audio?action=get&folderid=" + birthdays, "song.mp3"), "the track moved");

            // Replaces the Trips id in the shared bundle, so the next folder screen opens
            // Birthdays.
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, birthdays);
            folder = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();
            // Removal from Birthdays is checked by listing the root folder, whose id was read at
            // the start.
            assertTrue(ScreenMenu.choose(open(folder, "song.mp3"), R.id.menuid_fragment_remove_from_folder));
            SignedInApp.await(() -> ServerInput.answers(app, "media/audio?action=get&folderid=" + root, "song.mp3"), "the track out of its folder");
        }
    }

    /** Taps the track's row in the folder; the track screen that opens. */
    private static AndroidOpenTrackScreen open(FoldersScreen folder, String name) throws Exception {
        // Waits until the folder's list shows the name, because the row cannot be clicked before
        // it is shown.
        SignedInApp.await(() -> ShownText.of(folder).contains(name), name + " listed");
        // Clicks the nearest clickable view that holds the text, since the text view itself may
        // not handle clicks.
        ShownText.clickableAncestor(ShownText.withText(folder.getWindow().getDecorView(), name)).performClick();
        // The folder screen starts the track screen for a result, so that intent is read back and
        // the activity is built from it.
        return ScreenRoute.<AndroidOpenTrackScreen>start(ScreenRoute.awaitStartedForResult(folder, AndroidOpenTrackScreen.class).intent).get();
    }
}
