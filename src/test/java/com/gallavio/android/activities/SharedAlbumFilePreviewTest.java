package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * A file in a joined shared album: the album collection screen lists it, and a tap opens the
 * collection's file preview (AndroidCollectionFileItemPreview), whose page (FilePreviewFragment)
 * shows the file's name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedAlbumFilePreviewTest {

    @Test
    public void aFileOfASharedAlbumOpensInTheFilePreview() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("guest")) {
            String host = "host" + app.user;
            String file = uploadAs(app, host, "file", "notes.pdf", "application/pdf");
            String album = call(app, host, "label?action=save", "{\"data\":{\"name\":\"Party\",\"items\":[" + file + "]}}")
                    .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            String token = call(app, host, "label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            app.post("label?action=join&token=" + token, "{}");
            new com.gallavio.client.source.LabelsSyncManager().syncLabels();

            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the collection loads with an AsyncTask
            Bundle args = new Bundle();
            args.putString("EXTRA_LABEL_NAME", "Party");
            args.putString("EXTRA_LABEL_ID", album);
            args.putInt("EXTRA_ALBUM_ITEMS_COUNT", 1);
            args.putLong("EXTRA_ALBUM_COVER_ID", -1);
            args.putString("EXTRA_LABEL_ORIGIN", com.gallavio.client.source.Labels.Origin.SHARED.toString());
            AndroidAlbumCollectionScreen screen = ScreenRoute.<AndroidAlbumCollectionScreen>open(Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID, args).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("beach.jpg") || itemViews(screen) > 0, "the album's picture");

            ScreenRoute.forgetStarted();
            firstItem(screen).performClick();
            Intent preview = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidCollectionFileItemPreview.class.getName(), preview.getComponent().getClassName());
            AndroidCollectionFileItemPreview shown = ScreenRoute.<AndroidCollectionFileItemPreview>start(preview).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            java.util.Set<Class<?>> pages = new java.util.HashSet<>();
            for (Fragment page : shown.getSupportFragmentManager().getFragments()) {
                pages.add(page.getClass());
            }
            assertEquals(java.util.Set.of(FilePreviewFragment.class), pages);
            SignedInApp.await(() -> ShownText.of(shown).contains("notes.pdf"), "the file's name on its page");
        }
    }

    private static int itemViews(AndroidAlbumCollectionScreen screen) {
        androidx.recyclerview.widget.RecyclerView grid = ShownText.find(screen.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class);
        return grid == null ? 0 : grid.getChildCount();
    }

    private static android.view.View firstItem(AndroidAlbumCollectionScreen screen) {
        androidx.recyclerview.widget.RecyclerView grid = ShownText.find(screen.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class);
        return grid.getChildAt(0);
    }

    /** The item, content and all, put in the other user's library; answers its id. */
    private static String uploadAs(SignedInApp app, String user, String type, String name, String mime) throws Exception {
        byte[] content = {1, 2, 3};
        String id = call(app, user, "upload/" + type + "?action=save-metadata", "{\"data\":{\"name\":\"" + name
                + "\",\"contenttype\":\"" + mime + "\",\"size\":3}}").replaceAll("(?s).*\"id\":\"(\\d+)\".*", "$1");
        HttpURLConnection c = open(app, user, "upload/" + type + "?action=save", mime);
        c.setRequestProperty("x-gallavio-id", id);
        c.setRequestProperty("x-gallavio-file-size", "3");
        c.getOutputStream().write(content);
        c.getInputStream().readAllBytes();
        return id;
    }

    private static String call(SignedInApp app, String user, String path, String json) throws Exception {
        HttpURLConnection c = open(app, user, path, "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static HttpURLConnection open(SignedInApp app, String user, String path, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + "/sapi/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":password").getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", type);
        c.setDoOutput(true);
        return c;
    }
}
