/*
 * Builds a docs set on the server for another account from one file's metadata, joins it by token
 * and syncs labels. It then opens the set collection screen with the arguments the join path gives
 * and waits for the list's adapter to hold exactly one row.
 */
package com.gallavio.android.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A joined shared set of documents (label type "docs") opens, with the arguments
 * LabelJoinController gives it, in the set collection screen, which lists the set's file.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedSetScreenTest {

    @Test
    public void aSharedDocsSetOpensInTheSetScreenAndListsItsFile() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("setguest")) {
            String host = "host" + app.user;
            // Only metadata with a size of 3 is saved, with no content, and the regex keeps the
            // quoted numeric id from the answer.
            String file = ServerInput.postAs(app, host, "upload/file?action=save-metadata",
                    "{\"data\":{\"name\":\"notes.pdf\",\"contenttype\":\"application/pdf\",\"size\":3}}")
                    .replaceAll("(?s).*\"id\":\"(\\d+)\".*", "$1");
            // The optional quotes around the label id accept it whether the answer gives it as a
            // number or a string.
            String set = ServerInput.postAs(app, host, "label?action=save", "{\"data\":{\"name\":\"Papers\",\"items\":[" + file + "]}}")
                    .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            // The greedy leading .* means that, if several tokens come back, the last one is
            // captured.
            String token = ServerInput.postAs(app, host, "label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            app.post("label?action=join&token=" + token, "{}");
            new LabelsSyncManager().syncLabels();

            // With AsyncTasks run inline, the collection loads on the calling thread, so the list
            // can fill without a background executor.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the collection loads with an AsyncTask
            Bundle args = new Bundle(); // as LabelJoinController.openJoinedLabel opens a joined "docs" set
            args.putString("EXTRA_LABEL_ORIGIN", Labels.Origin.SHARED.toString());
            args.putString("EXTRA_LABEL_ID", set);
            args.putString("EXTRA_LABEL_NAME", "Papers");
            AndroidSetCollectionScreen screen = ScreenRoute.<AndroidSetCollectionScreen>open(Controller.ScreenID.SET_COLLECTION_SCREEN_ID, args).get();
            RecyclerView list = ShownText.find(screen.getWindow().getDecorView(), RecyclerView.class);
            // The adapter is null until the screen sets it, so it is checked before its count; one
            // row is the set's single file.
            SignedInApp.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, "the set's file listed");
        }
    }
}
