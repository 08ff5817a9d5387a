/*
 * Signs in, uploads two pictures, and attaches Dropbox and Facebook origin metadata to them on the
 * server. It then has the refresh scheduler refresh source 2048 and waits for that work to finish.
 * Finally it reads each item's info rows from the gallery and looks for the origin values in them.
 */
package origin;

import static org.junit.Assert.assertTrue;

import app.mediametadata.MetadataExtractor;
import app.platform.ServiceLocator;

import com.gallavio.android.source.media.gallery.GalleryMediaSource;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.SignedInApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mediametadata.ItemLookup;

/**
 * Pictures the server imported from Dropbox and Facebook come to the app's library with what those
 * services tell of them (Dropbox path, Facebook album): the gallery keeps it in its origin stores
 * and shows it in the item's info.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportedItemsOriginTest {

    @Test
    public void importedPicturesShowTheirDropboxPathAndFacebookAlbum() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // upload returns the item's id, which is spliced unquoted into the JSON, so it must be
            // numeric.
            String fromDropbox = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            app.post("upload/picture?action=save-metadata", "{\"data\":{\"id\":" + fromDropbox
                    + ",\"origin\":{\"name\":\"dropbox\",\"path\":\"/Camera Uploads/beach.jpg\"}}}");
            String fromFacebook = app.upload("picture", "party.jpg", "image/jpeg", new byte[] {4, 5, 6});
            app.post("upload/picture?action=save-metadata", "{\"data\":{\"id\":" + fromFacebook
                    + ",\"origin\":{\"name\":\"facebook\",\"album\":\"Summer party\",\"publisher\":\"Bob\"}}}");

            // Selecting source 2048 schedules the refresh; awaitWork blocks until the work named
            // SingleRefreshWork has run, so the origins are in the local tables before they are
            // read.
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");

            GalleryMediaSource gallery = (GalleryMediaSource) app.controller().getConnector().getSourceById(2048);
            assertTrue(info(gallery, fromDropbox).contains("/Camera Uploads/beach.jpg"));
            assertTrue(info(gallery, fromFacebook).contains("Summer party"));
        }
    }

    /**
     * Finds the first record whose guid matches and flattens the gallery's metadata rows into
     * "name: value" lines, so the checks need only a substring search.
     */
    private static String info(GalleryMediaSource gallery, String guid) {
        StorageRecord item = ItemLookup.findFirstItem("guid", guid, gallery.getActiveTable());
        StringBuilder shown = new StringBuilder();
        for (MetadataExtractor.ColumnDef row : gallery.extractMetadata(item, null,
                com.gallavio.client.controller.Controller.getInstance().getSourceManager())) {
            shown.append(row.name).append(": ").append(row.defaultValue).append("\n");
        }
        return shown.toString();
    }
}
