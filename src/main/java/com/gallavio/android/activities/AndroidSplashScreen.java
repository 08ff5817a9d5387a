/*
 * Shows the launch splash screen and decides what to start next. onCreate picks a layout, streams
 * loading messages into a text view, then either hands a push payload to its handler and finishes,
 * or runs initSplash, which starts two worker threads. ServerCapsRefreshThread checks server
 * capabilities, may refresh external services and dispatches any deep link, then sets startupDone.
 * SplashDelayThread waits out a minimum delay or a tap, shows the loading view if startup is still
 * running, waits for startupDone and calls tryLaunchApp. The volatile flags touched, destroyed and
 * startupDone carry signals between the UI thread and both workers, and each view change or launch
 * is posted back to the UI thread.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.platform.ServiceLocator;

import app.push.PushHandlerFactory;

import app.screen.ScreenView;

import app.wiring.AppFactory;

import com.gallavio.android.AppInitializer;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.ServerCapsHandler;
import com.gallavio.client.controller.SplashScreenMessages;
import com.gallavio.client.engine.ClientActionDispatcher;
import com.gallavio.client.engine.ClientActionResolver;
import com.gallavio.client.engine.DefaultHandlerFactory;
import com.gallavio.client.services.ExternalServicesStore;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.disposables.Disposable;

import messages.MessageLookup;

import schedulers.MainThreadScheduler;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Splash screen activity.
 */
public class AndroidSplashScreen extends AppCompatActivity implements ScreenView {

    /**
     * Log tag shared by every log call in this class, including the two worker threads.
     */
    private static String TAG = "AndroidSplashScreen";

    /**
     * Set on the UI thread by a down touch and read by SplashDelayThread to cut the delay short;
     * volatile so the worker sees the write.
     */
    private volatile boolean touched = false;
    /**
     * Set in onDestroy; makes tryLaunchApp return early and, on Android 12 and later, lets the
     * pre-draw listener release the content.
     */
    private volatile boolean destroyed = false;
    /**
     * Written only at the end of ServerCapsRefreshThread.run and polled every 100 ms by
     * SplashDelayThread before it tries to launch.
     */
    private volatile boolean startupDone = false;
    private View loadingView;
    private Controller controller;
    private Disposable subscription;
    /**
     * Created in initSplash before the refresh thread starts, because that thread uses it to
     * dispatch deep links.
     */
    private ClientActionDispatcher syncEngine;

    /**
     * Runs the startup network work off the UI thread; every path through run ends by setting
     * startupDone, which releases SplashDelayThread.
     */
    private class ServerCapsRefreshThread extends Thread {

        public void run() {
            SubscriptionHandler emptyHandler = new SubscriptionHandler(loadConfiguration());

            ServerCapsHandler serverCapsHandler = new ServerCapsHandler(getController(), emptyHandler);
            // The stored caps-updated flag, FALSE when absent, picks the second argument of
            // startServerCapsCheck; the log lines label true as the asynchronous refresh and false
            // as the synchronous one.
            if (getController().getNotifier().getOrDefault("STORE_KEY_SERVER_CAPS_UPDATED", Boolean.class, Boolean.FALSE)) {
                Log.info(TAG, () -> refreshAsyncMessage());
                serverCapsHandler.startServerCapsCheck(true, true);
            } else {
                Log.info(TAG, () -> refreshSyncMessage());
                serverCapsHandler.startServerCapsCheck(true, false);
            }
            // External services are refreshed only when no credential check is pending, and a null
            // services store is skipped.
            if (!loadConfiguration().isCredCheckPending()) {
                ExternalServicesStore externalServices;
                Log.info(TAG, () -> refreshExternalMessage());
                externalServices = getController().getServices();
                if (externalServices != null)
                    externalServices.refreshAsync(null);
            }


            // A data URI on the launching intent is treated as a deep link and converted from
            // android.net.Uri to java.net.URI before dispatch.
            if (getIntent() != null) {
                Uri uri = getIntent().getData();
                if (uri != null) {
                    // Any exception from parsing or dispatching the URI is reported to Crashlytics
                    // and swallowed, so the thread still reaches startupDone and the splash still
                    // launches.
                    try {
                        URI droidURI = URI.create(uri.toString());
                        handleDeepLink(droidURI);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            // Set last, after the caps check and deep-link dispatch, because SplashDelayThread
            // launches the next screen as soon as it reads true.
            startupDone = true;
        }

        private static String refreshAsyncMessage() {
            return "Refreshing server caps Asynchronouslly";
        }

        private static String refreshSyncMessage() {
            return "Refreshing server caps Synchronouslly";
        }

        private static String refreshExternalMessage() {
            return "Refresh external services";
        }
    }

    /**
     * Enforces a minimum splash time that a tap can cut short, then waits until startup finishes
     * before trying to launch.
     */
    private class SplashDelayThread extends Thread {

        private final long delayMillis;

        SplashDelayThread(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public void run() {
            try {
                long elapsedMillis = 0;
                long startTime = System.currentTimeMillis();

                // The do-while always sleeps at least once; with the 500 ms delay from initSplash
                // and 100 ms steps, an untouched screen leaves after about five sleeps and a tap
                // leaves at the next 100 ms tick.
                do {
                    Thread.sleep(100);
                    final long currentTime = System.currentTimeMillis();
                    elapsedMillis = currentTime - startTime;
                } while (!touched && elapsedMillis < delayMillis);

                // The loading view appears only when the minimum delay has passed and startup is
                // still running, so a fast startup never shows it.
                if (!startupDone) {
                    showLoadingView();
                }

                // wait for startup to be done
                while (!startupDone) {
                    // Polled rather than joined; an interrupt leaves either loop through the
                    // catch, and the finally block still calls tryLaunchApp.
                    Thread.sleep(100);
                }

            } catch (InterruptedException ex) {
            } finally {
                // we arrived here because the startup action is done, or we
                // touched the screen or the delay has expired.
                // Let's try to launch the application.
                tryLaunchApp();
            }
        }
    }

    /**
     * The worker threads cannot touch views, so the visibility change is posted to the UI thread.
     */
    private void showLoadingView() {
        runOnUiThread(() -> makeLoadingViewVisible());
    }

    /**
     * Runs only when the intent carries no push payload; creates the dispatcher and starts both
     * worker threads unless the activity finishes first.
     */
    private void initSplash() {
        Log.debug(TAG, () -> initLabel());

        syncEngine = new ClientActionDispatcher(new ClientActionResolver(), new DefaultHandlerFactory());
        Intent intent = getIntent();
        String action = intent.getAction();

        // A launcher MAIN intent reaching a splash that is not its task's root makes it finish at
        // once, without starting either worker thread.
        if (!isTaskRoot()
                && action != null
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && action.equals(Intent.ACTION_MAIN)) {
            Log.debug(TAG, () -> notRootMessage());
            finish();
            return;
        }

        if (getIntent() != null) {
            Log.debug(TAG, () -> describeIntentFlags());
        } else {
            Log.debug(TAG, () -> noIntentMessage());
        }

        // Looked up before the threads start so SplashDelayThread can later post it visible.
        loadingView = findViewById(R.id.splashscreen_loadingview);

        ServerCapsRefreshThread scrt = new ServerCapsRefreshThread();
        scrt.start();
        // 500 ms is the minimum splash time before the loading view can appear or the launch can
        // happen.
        Thread sdt = new SplashDelayThread(500);
        sdt.start();
    }

    /**
     * Called from SplashDelayThread, not the UI thread; the SD card dialog and the launch are each
     * posted to the UI thread by the methods it calls.
     */
    private void tryLaunchApp() {
        if (destroyed) {
            return;
        }

        // When the SD card alert is shown the launch is abandoned, and the activity ends through
        // the dialog's OK action.
        if (checkSdCardMounted()) {
            return;
        }

        launchNextScreen();
    }

    /**
     * Copies every key and its value into a new HashMap, so removing keys from the bundle
     * afterwards does not change the map.
     */
    private Map<String, Object> bundleToMap(Bundle bundle) {
        HashMap<String, Object> params = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            params.put(key, value);
        }
        return params;
    }

    private Configuration loadConfiguration() {
        Controller controller = getController();
        return controller.getConfiguration();
    }

    /**
     * Lazily caches the singleton; code on both worker threads and the UI thread reaches the
     * controller through here.
     */
    private Controller getController() {
        if (controller == null) {
            controller = Controller.getInstance();
        }
        return controller;
    }

    /**
     * URIs whose path starts with /app are left alone; any other deep link goes to the action
     * dispatcher.
     */
    private void handleDeepLink(URI droidURI) {
        if (isAppPath(droidURI)) {
            // app paths are not dispatched
        } else {
            syncEngine.dispatch(droidURI);
        }
    }

    /**
     * Handles a push extra carried by the intent, otherwise initializes the
     * splash screen.
     */
    private void handleIntent() {

        Intent intent = getIntent();
        Bundle extrasBundle = intent.getExtras();

        // An extra named type marks the intent as a push notification; the splash then finishes
        // without starting its threads and hands all extras to the push handler.
        if (extrasBundle != null && extrasBundle.containsKey("type")) {
            Log.debug(TAG, () -> describeTypeExtra(extrasBundle));

            // Get params
            Map<String, Object> pushParams = bundleToMap(extrasBundle);

            // remove the type so the push is not handled again
            extrasBundle.remove("type");
            // getExtras hands back a copy, so the trimmed bundle must be written back for the
            // removal to stick on the intent itself.
            intent.replaceExtras(extrasBundle);

            // finish is requested before the handler runs; the map passed to the handler was built
            // before the removal and still holds type.
            finish();

            // handle
            PushHandlerFactory.handlerFor(pushParams).run();

        } else {
            initSplash();
        }
    }

    /**
     * If an alert is to be shown, (e.g. a necessary SD is missing from the
     * device), this method shows an alert that closes the screen.
     *
     * @return true if an alert has been shown
     */
    private boolean checkSdCardMounted() {
        // The check applies only below Android 6.0 (API 23); on newer releases, or with the card
        // mounted, it returns false and the launch goes ahead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !ServiceLocator.getFileSystemInfo().isSdCardMounted()) {

            Log.warn(TAG, () ->
                    sdCardMessage());

            MessageLookup resources = getController().getSourceManager();
            final String message = resources.getMessage("message_sd_card_unmounted");
            final String okLabel = resources.getMessage("dialog_ok");
            // The messages are read on the calling worker thread, and only the dialog itself is
            // posted to the UI thread.
            runOnUiThread(() -> showSdCardDialog(message, okLabel));

            //if the sdcard is not mounted, we have to return true
            //so that the application will wait until the dialog is closed
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares only the raw path prefix, so /app, /apps and /application all match.
     */
    private boolean isAppPath(URI droidUri) {
        String path = droidUri.getPath();
        return path.startsWith("/app");
    }

    /**
     * Reached on the UI thread through launchNextScreen; closes the splash after starting the next
     * activity.
     */
    private void launchIntent(Intent intent) {
        AppFactory.createDefaultSettings().startActivity(this, intent);
        finish();
    }

    private static String describeTypeExtra(Bundle extrasBundle) {
        String f = "there is an extra with type field ";
        return f + extrasBundle.toString();
    }

    /**
     * The OK action finishes the splash; tryLaunchApp is called only from SplashDelayThread's
     * finally block, so nothing retries the launch after this alert.
     */
    private void showSdCardDialog(String message, String okLabel) {
        ServiceLocator.getDialogManager().showAlert(
                this,
                null,
                message,
                okLabel, () -> finish()
        );
    }

    /**
     * Declares Exception so it can serve as the RxJava Consumer passed to subscribe in onCreate.
     */
    private void showMessage(TextView msgOut, String message) throws Exception {
        fadeOutAndSetText(msgOut, message);
    }

    private static void fadeInText(TextView textView, String msg) {
        textView.setText(msg);
        textView.animate().alpha(1.0f);
    }

    private void makeLoadingViewVisible() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private String describeIntentFlags() {
        return "Splash screen got intent with flag: " + getIntent().getFlags();
    }

    /**
     * Fades the old text to transparent, then the end action sets the new text and fades it back
     * to opaque, so each loading message replaces the previous one with a fade-out and fade-in.
     */
    private void fadeOutAndSetText(TextView textView, String msg) {
        textView
                .animate()
                .alpha(0.0f)
                .withEndAction(() -> fadeInText(textView, msg));
    }

    /**
     * Builds the startup-flow intent on the calling thread and forwards all of the splash's
     * original extras, then posts the start to the UI thread.
     */
    public void launchNextScreen() {
        Bundle extras = getIntent().getExtras();
        Intent intent = AppFactory.createStartupFlow(true, getApplicationContext()).apply(getApplicationContext());
        if (extras != null)
            intent.putExtras(extras);

        runOnUiThread(() -> launchIntent(intent));
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no initial state to handle here, so savedInstance is ignored

        Log.debug(TAG, () -> onCreateLabel());

        NotificationAnalytics.trackClickFromIntent(getIntent());

        // A boolean resource chooses between the split and the standard splash layout.
        if (getResources().getBoolean(R.bool.use_splitted_splash_screen)) {
            setContentView(R.layout.actsplashscreen_splitted);
        } else {
            setContentView(R.layout.actsplashscreen);
        }

        // sets texts
        SplashScreenMessages messages = new SplashScreenMessages();

        TextView msgOut = findViewById(R.id.splashscreen_txt_message);
        // Each loading message is observed on the main thread and faded into msgOut, while errors
        // are only logged; onDestroy disposes this subscription.
        subscription = messages.buildLoadingMessages()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe((msg) -> showMessage(msgOut, msg), RxUtils.LOG_ERROR);

        // Must follow setContentView, because initSplash looks up the loading view.
        handleIntent();

        // On Android 12 (API 31) and later, returning false from onPreDraw cancels each draw of
        // the content view; once destroyed is set, the listener removes itself and returns true so
        // drawing can go ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Keep the content from being drawn until the activity is destroyed
            View content = findViewById(android.R.id.content);
            ViewTreeObserver observer = content.getViewTreeObserver();

            observer.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (destroyed) {
                                content.getViewTreeObserver().removeOnPreDrawListener(this);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The home screen's display manager supplies the dialog when one exists; a null manager or
        // a null dialog for the id falls back to the platform default.
        AndroidDisplayManager am =
                AppInitializer.getInstanceCompat(this).getHomeScreen();
        final Dialog d = am != null ? am.getDialog(id) : null;
        return d != null ? d : super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        // Set after the disposal so that a later tryLaunchApp call from SplashDelayThread returns
        // without starting the next screen.
        destroyed = true;
    }

    /**
     * A tap on the screen ends the splash delay early.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the initial press sets the flag, while moves and releases leave it alone; every
        // event is still passed to the base class.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touched = true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Immersive sticky fullscreen is reapplied on every focus change, whether focus was gained
        // or lost.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);
    }

    private static String sdCardMessage() {
        return "SD Card is not mounted. The application cannot work properly.";
    }

    private static String onCreateLabel() {
        return "onCreate";
    }

    private static String initLabel() {
        return "SplashScreen init";
    }

    private static String notRootMessage() {
        return "Main Activity (splash screen) is not the root. Finishing Main Activity instead of launching.";
    }

    private static String noIntentMessage() {
        return "Splash screen launched with no intent";
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SPLASH_SCREEN_ID;
    }
}
