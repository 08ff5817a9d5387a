package com.gallavio.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gallavio.client.controller.Controller;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test support (not a test): opens a screen the way the app does, through its display manager
 * (Controller.getSyncManager(): screen id -> activity class + extras), and starts the activity
 * with the very intent the app asked Android to start.
 */
public final class ScreenRoute {

    private ScreenRoute() {
    }

    /** The intent the app starts for the screen id with these extras (null: none). */
    public static Intent intentFor(Controller.ScreenID id, Bundle extras) {
        if (extras == null) {
            Controller.getInstance().getSyncManager().showScreenById(id);
        } else {
            Controller.getInstance().getSyncManager().showScreenBundle(id, extras);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("the app started nothing for " + id);
        }
        return intent;
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static <T extends Activity> ActivityController<T> open(Controller.ScreenID id, Bundle extras) throws ClassNotFoundException {
        return start(intentFor(id, extras));
    }

    /**
     * Opens the main screen (HOME_SCREEN_ID) with the device permissions it asks for (storage,
     * contacts, media location) already granted.
     */
    public static com.gallavio.android.activities.AndroidMainScreen openMainScreen() throws ClassNotFoundException {
        return mainScreen().get();
    }

    /** As openMainScreen, its controller. */
    public static ActivityController<com.gallavio.android.activities.AndroidMainScreen> mainScreen() throws ClassNotFoundException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS", "android.permission.ACCESS_MEDIA_LOCATION");
        return ScreenRoute.<com.gallavio.android.activities.AndroidMainScreen>open(Controller.ScreenID.HOME_SCREEN_ID, null);
    }

    /**
     * Opens the screen the caller asks the app for with a result (display manager's
     * showScreenForResult with these arguments), with the intent the app started.
     */
    public static <T extends Activity> ActivityController<T> openForResult(Controller.ScreenID id,
            java.util.Map<String, Object> args, Activity caller) throws ClassNotFoundException {
        Controller.getInstance().getSyncManager().showScreenForResult(id, args, 123, (app.screen.ScreenView) caller);
        shadowOf(Looper.getMainLooper()).idle();
        return start(shadowOf(caller).getNextStartedActivityForResult().intent);
    }

    /**
     * Hands a started intent for the running screen's class on as Android does when other screens
     * are above it: a screen of launch mode singleTask gets it in onNewIntent; else a new screen
     * starts. The screen that got it.
     */
    public static Activity deliver(ActivityController<? extends Activity> running, Intent intent) throws Exception {
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        if (intent.getComponent().getClassName().equals(running.get().getClass().getName())
                && mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
            running.newIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            return running.get();
        }
        return start(intent).get();
    }

    /** Forgets the screens started so far (e.g. the one the sign-in moved on to). */
    public static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop it
        }
    }

    /** Runs the main looper (up to SignedInApp.PATIENCE_MS, the app's threads run meanwhile) until a screen has been started. */
    public static Intent awaitNextStarted() throws InterruptedException {
        long end = System.currentTimeMillis() + SignedInApp.PATIENCE_MS;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no screen was started");
            }
            Thread.sleep(10);
        }
        return next;
    }

    /**
     * Runs the main looper (up to SignedInApp.PATIENCE_MS) until the caller has started the screen of the class for a
     * result (a fragment's start counts as its activity's); that start.
     */
    public static ShadowActivity.IntentForResult awaitStartedForResult(Activity caller, Class<? extends Activity> screen)
            throws InterruptedException {
        long end = System.currentTimeMillis() + SignedInApp.PATIENCE_MS;
        while (true) {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(caller).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() != null && screen.getName().equals(next.intent.getComponent().getClassName())) {
                    return next;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + screen.getSimpleName() + " was started for a result");
            }
            Thread.sleep(10);
        }
    }
}
