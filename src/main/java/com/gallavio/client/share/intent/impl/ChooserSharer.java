/*
 * Runs one share flow from an IntentProvider to the system chooser. share() subscribes to the
 * provider's Single and calls postToast with a "sent" message at subscription time. It then moves
 * the result onto the main-thread scheduler. A present intent is wrapped in a chooser and started.
 * An empty result or an error becomes a toast chosen by the exception type, and a content mismatch
 * also hands the local item ids to the MismatchHandler. Instances come from create, which builds
 * that MismatchHandler from the same controller; the Disposable returned by share() is the
 * caller's only handle to cancel the flow.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;
import android.content.Intent;

import share.ShareIntent;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.share.common.NoNetworkException;
import com.gallavio.client.share.common.RemoteContentMismatchException;
import com.gallavio.util.Log;
import com.gallavio.util.MismatchHandler;

import io.reactivex.disposables.Disposable;

import app.screen.ScreenNavigator;

import messages.MessageLookup;

import schedulers.MainThreadScheduler;

import common.Optional;

public class ChooserSharer {

    private static final String TAG = "ShareWithChooser";

    private final IntentProvider intentProvider;
    private final Context context;
    private final ScreenNavigator notifier;
    private final MessageLookup strings;
    private final Controller controller;
    private final MismatchHandler mismatchHandler;

    protected ChooserSharer(IntentProvider intentProvider,
                            Context context,
                            ScreenNavigator notifier,
                            MessageLookup strings,
                            Controller controller,
                            MismatchHandler mismatchHandler) {
        this.intentProvider = intentProvider;
        this.context = context;
        this.notifier = notifier;
        this.strings = strings;
        this.controller = controller;
        this.mismatchHandler = mismatchHandler;
    }

    /**
     * The chooser's title comes from the "share_via" message. Android requires
     * FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity Context.
     * FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URIs placed in
     * EXTRA_STREAM.
     */
    private void showChooser(ShareIntent shareIntent) {

        Intent intent = Intent.createChooser(shareIntent.getIntent(), strings
                .getMessage("share_via"));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Alternates are passed as EXTRA_INITIAL_INTENTS, so they appear as extra chooser targets
        // next to the resolved apps; LinkIntentProvider uses this for its copy-to-clipboard
        // intent.
        if (shareIntent.hasAlternates()) {
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntent
                    .getAlternates().toArray(new Intent[0]));
        }

        context.startActivity(intent);
        // Runs as soon as startActivity returns, before the user has picked a target in the
        // chooser.
        SuccessNotification.show();
    }

    /**
     * Runs on the main thread because of observeOn in share(). An empty Optional, for example from
     * an empty item list or a missing link, is reported with the same generic failure toast as an
     * unknown error.
     */
    private void onIntentReady(Optional<ShareIntent> result) {
        Log.debug(TAG, ChooserSharer::completedMessage);
        if (!result.isPresent()) {
            Log.warn(TAG, ChooserSharer::emptyIntentMessage);
            showFailure();
        } else {
            result.ifPresent(this::showChooser);
        }
    }

    /**
     * Each exception type gets its own toast; anything not matched, including
     * LocalContentNotReadyException from ShareItemCollector, falls through to showFailure.
     */
    private void onShareError(Throwable e) {
        Log.error(TAG, ChooserSharer::errorMessage, e);

        if (e instanceof NoNetworkException) {
            notifier.postToast(strings.getMessage("no_connection_toast"));
        } else if (e instanceof RemoteContentMismatchException) {
            // The exception's plugin id is resolved through the controller's connector, and the
            // mismatching local ids go to the MismatchHandler together with that plugin, before
            // the toast is posted.
            RemoteContentMismatchException noLocalItem = ((RemoteContentMismatchException) e);
            int refreshablePluginId = noLocalItem.getRefreshablePluginId();
            RefreshablePlugin refreshablePlugin = controller.getConnector().getSourceById(refreshablePluginId);
            mismatchHandler.handle(noLocalItem.getLocalItemIds(), refreshablePlugin);

            notifier.postToast(strings
                    .getIndexedMessage("native_share_local_only_items", noLocalItem.getLocalItemsCount()));
        } else if (e instanceof FullDownloadRequiredException) {
            FullDownloadRequiredException fullDownloadEx = (FullDownloadRequiredException) e;
            notifier.postToast(strings
                    .getIndexedMessage("native_share_remote_only_items",
                            fullDownloadEx.sourceName,
                            fullDownloadEx.itemsCount));
        } else {
            showFailure();
        }
    }

    /**
     * Registered before observeOn, so it runs on the thread that subscribes, not the main
     * scheduler. The toast is posted before the intent exists, even if the flow later fails.
     */
    private void onSubscribed(Disposable d) {
        Log.debug(TAG, ChooserSharer::subscribedMessage);
        notifier.postToast(strings.getMessage("native_share_sent_to_message_content"));
    }

    private void showFailure() {
        notifier.postToast(strings.getMessage("native_share_sent_to_message_content_failed"));
    }

    public static ChooserSharer create(IntentProvider intentProvider,
                                       Context context,
                                       ScreenNavigator notifier,
                                       MessageLookup strings,
                                       Controller controller) {
        return new ChooserSharer(intentProvider, context, notifier, strings, controller, new MismatchHandler(controller));
    }

    /**
     * Both callbacks run on the main thread; the provider's own subscribeOn(io) keeps loading and
     * intent building off the caller's thread.
     */
    public Disposable share() {


        return intentProvider.getIntent()
                .doOnSubscribe(this::onSubscribed)
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::onIntentReady, this::onShareError);
    }

    private static String completedMessage() {
        return "ShareWithChooser completed";
    }

    private static String emptyIntentMessage() {
        return "Error sharing with chooser, empty ShareIntent ";
    }

    private static String errorMessage() {
        return "Error sharing with chooser ";
    }


    private static String subscribedMessage() {
        return "ShareWithChooser subscribed";
    }
}
