/*
 * Shares a text link. The string is wrapped in an already-completed Single and served as the
 * TextSource of a LinkIntentProvider. That provider drives a ChooserSharer, with the controller's
 * sync manager as notifier and its source manager as message lookup.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;

import com.gallavio.client.controller.Controller;

import io.reactivex.Single;

import common.Optional;

public class ShareLauncher {

    private final Context context;
    private final Controller controller;

    public ShareLauncher(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
    }

    /**
     * Raw Single type; it holds an Optional of the link, which LinkIntentProvider treats as
     * present.
     */
    private static Single toObservable(String link) {
        return Single.just(Optional.of(link));
    }

    public void shareText(String link) {

        // The lambda is the TextSource, and each get() call returns a fresh Single of the same
        // link.
        ChooserSharer.create(LinkIntentProvider.create(() -> toObservable(link), context),
                context,
                controller.getSyncManager(),
                controller.getSourceManager(),
                controller)
                .share();

    }
}
