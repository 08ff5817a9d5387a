package com.gallavio.android.work.media.transfer.upload;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;

import com.gallavio.android.activities.AndroidTermsOfServiceScreen;
import com.gallavio.android.activities.DocsScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * New terms on the server refuse the upload of a picked document, which the app holds back for
 * them (UploadWorker's engine marks it); once the user accepts the terms on the terms screen, the
 * held document is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class UploadAfterNewTermsTest {

    @Test
    public void anUploadHeldForNewTermsGoesOnceTheUserAcceptsThem() throws Exception {
        SignedInApp.startWorkManager();
        PickedDocuments.register();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            DocsScreen docs = Robolectric.buildActivity(DocsScreen.class).setup().get();
            PickedDocuments.pick(docs, "notes.txt", "hello".getBytes());
            SignedInApp.awaitWork(UploadWorker.class.getName());
            assertEquals(2L, PickedDocuments.uploadStatus(app, "notes.txt"));
            app.server.publishNewTerms();
            // From the same screen, whose own calls are done: the upload is the first call the
            // server refuses for the terms.
            PickedDocuments.pick(docs, "plan.txt", "later".getBytes());
            SignedInApp.await(() -> "Terms and conditions not accepted".equals(PickedDocuments.uploadNotificationTitle()),
                    "the upload held for the terms");

            AndroidTermsOfServiceScreen terms = ScreenRoute.<AndroidTermsOfServiceScreen>open(
                    Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, null).get();
            ((CheckBox) terms.findViewById(R.id.terms_and_conditions_intro_checkbox)).setChecked(true);
            terms.findViewById(R.id.terms_and_conditions_intro_continue).performClick();

            SignedInApp.await(() -> PickedDocuments.uploadStatus(app, "plan.txt") == 2L, "the held upload");
        }
    }
}
