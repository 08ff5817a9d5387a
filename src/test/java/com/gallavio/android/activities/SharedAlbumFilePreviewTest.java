/*
 * Uses SharedAlbumPreviewTest's helpers to build, join and open a shared album that holds one PDF
 * uploaded by another account. It then taps the item and checks which activity and which page
 * fragments the preview shows.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * A file in a joined shared album: the album collection screen lists it, and a tap opens the
 * collection's file preview (AndroidCollectionFileItemPreview), whose page (FilePreviewFragment)
 * shows the file's name.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedAlbumFilePreviewTest {

    @Test
    public void aFileOfASharedAlbumOpensInTheFilePreview() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("guest")) {
            // Deriving the owner from the signed-in user keeps the album's owner a different
            // account from the guest who joins it.
            String host = "host" + app.user;
            String file = ServerInput.uploadAs(app, host, "file", "notes.pdf", "application/pdf");
            AndroidAlbumCollectionScreen screen = SharedAlbumPreviewTest.openSharedAlbum(app, host, file);

            // Cleared so awaitNextStarted returns the preview that the tap starts, not an earlier
            // screen.
            ScreenRoute.forgetStarted();
            SharedAlbumPreviewTest.firstItem(screen).performClick();
            Intent preview = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidCollectionFileItemPreview.class.getName(), preview.getComponent().getClassName());
            AndroidCollectionFileItemPreview shown = ScreenRoute.<AndroidCollectionFileItemPreview>start(preview).get();
            // Idling the main looper lets the preview attach its page fragments before they are
            // listed.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            java.util.Set<Class<?>> pages = new java.util.HashSet<>();
            for (Fragment page : shown.getSupportFragmentManager().getFragments()) {
                pages.add(page.getClass());
            }
            // A set of classes ignores how many pages are attached and checks only that every one
            // is a file page.
            assertEquals(java.util.Set.of(FilePreviewFragment.class), pages);
            SignedInApp.await(() -> ShownText.of(shown).contains("notes.pdf"), "the file's name on its page");
        }
    }
}
