package com.gallavio.android;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.testsupport.SignedInApp;
import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Push registration: a new push token reaches GCMInstanceIdListenerService, GcmController sends it
 * to the server (profile/device/token) and keeps it only once the server accepted it.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMInstanceIdListenerServiceTest {

    @Test
    public void newTokenIsSentToTheServerAndKept() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("tokenuser")) {
            String token = FirebaseMessaging.getInstance().getToken().getResult();
            RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
            Robolectric.buildService(GCMInstanceIdListenerService.class).create().get().onNewToken(token);
            assertEquals(token, awaitToken(app.controller().getConfiguration()));
        }
    }

    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    /** Runs the token task's listener (main thread) and waits for the background send to end. */
    private String awaitToken(Configuration configuration) throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        io.shutdown();
        io.awaitTermination(5, TimeUnit.SECONDS);
        return configuration.getGcmToken();
    }
}
