/*
 * Saves a picture record and a label "holidays" containing it on the server. It then runs a label
 * sync and checks that the gallery search hint reads Try "Holidays".
 */
package com.gallavio.search;

import static org.junit.Assert.assertEquals;

import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.SignedInApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Search hints: once a label of the user's reaches the app (the label sync a label push runs),
 * the gallery's search box hint suggests searching for it.
 */
@RunWith(RobolectricTestRunner.class)
public class GallerySearchHintTest {

    @Test
    public void suggestsSearchingForOneOfTheUsersGalleryLabels() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String picture = post(app, "/sapi/upload/picture?action=save-metadata",
                    "{\"data\":{\"name\":\"beach.jpg\",\"contenttype\":\"image/jpeg\",\"size\":10}}");
            // The picture's id is put unquoted into the items array; a null id would be written as
            // the word null.
            post(app, "/sapi/label?action=save", "{\"data\":{\"name\":\"holidays\",\"items\":[" + picture + "]}}");
            // The sync runs here directly, standing in for a label push.
            new LabelsSyncManager().syncLabels();
            // blockingGet waits for the hint. The expected text shows the label with its first
            // letter capitalised.
            assertEquals("Try \"Holidays\"", new GallerySearchHintsRepository().get().blockingGet());
        }
    }

    /** Posts JSON as the signed-in user and answers the "id" of the reply. */
    private static String post(SignedInApp app, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((app.user + ":password").getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is read as one token.
        String reply = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("\"id\"\\s*:\\s*\"?(\\d+)").matcher(reply);
        // Returns null, rather than failing, when the reply holds no numeric "id".
        return id.find() ? id.group(1) : null;
    }
}
