package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The header of a joined shared album's screen (AndroidAlbumCollectionScreen) says how many items
 * the album holds and who shared it, also for an album of pictures and files (label type
 * "collection").
 */
@RunWith(RobolectricTestRunner.class)
public class SharedAlbumHeaderTest {

    @Test
    public void aSharedAlbumOfPicturesAndFilesSaysWhoSharedIt() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("guest")) {
            String host = "host" + app.user;
            ServerInput.postAs(app, host, "profile?action=save", "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Olga\"}}}}");
            String picture = ServerInput.uploadAs(app, host, "picture", "beach.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            String file = ServerInput.uploadAs(app, host, "file", "notes.pdf", "application/pdf");
            AndroidAlbumCollectionScreen screen = SharedAlbumPreviewTest.openSharedAlbum(app, host, picture + "," + file);

            TextView state = screen.findViewById(R.id.cover_txt_items_share);
            SignedInApp.await(() -> state.getText().length() > 0, "the album's items and state");
            assertEquals("2 items · Shared by Olga", state.getText().toString());
        }
    }
}
