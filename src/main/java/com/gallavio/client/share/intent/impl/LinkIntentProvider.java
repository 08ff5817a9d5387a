/*
 * Builds a plain-text send intent for one link read from a TextSource. The source is subscribed on
 * the io scheduler. If the GoogleDocsEnabledCheck reports enabled, a second explicit intent for
 * ShareCopyToClipboardActivity is added as an alternate, carrying the link as its data URI.
 * ChooserSharer shows that alternate as an extra chooser entry. An absent link yields an empty
 * Optional.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import text.TextSource;

import app.platform.GoogleDocsChecker;
import app.platform.GoogleDocsEnabledCheck;

import share.ShareIntent;

import com.gallavio.util.Log;

import io.reactivex.Single;

import java.util.Collections;

import common.Optional;

import io.reactivex.schedulers.Schedulers;

public class LinkIntentProvider implements IntentProvider {

    private static final String TAG = "LinkIntentProvider";

    private final TextSource linkSource;
    private final Context context;
    private final GoogleDocsEnabledCheck clipboardPolicy;


    protected LinkIntentProvider(TextSource linkSource, Context context, GoogleDocsEnabledCheck clipboardPolicy) {
        this.linkSource = linkSource;
        this.context = context;
        this.clipboardPolicy = clipboardPolicy;
    }

    private Optional<ShareIntent> buildIntent(Optional<String> link) {
        Log.debug(TAG, LinkIntentProvider::computeMessage);
        if (!link.isPresent()) {
            return Optional.empty();
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The link goes under both "sms_body" and EXTRA_TEXT, so apps that read either key receive
        // it.
        intent.putExtra("sms_body", link.get());
        intent.putExtra(Intent.EXTRA_TEXT,    link.get());
        intent.setType("text/plain");

        // Only with the check enabled does the ShareIntent carry an alternate; otherwise the
        // chooser lists only apps resolving the text intent.
        if(clipboardPolicy.isGoogleDocsEnabled()) {
            Intent clipboardIntent = new Intent(context, ShareCopyToClipboardActivity.class);
            clipboardIntent.setData(Uri.parse(link.get()));
            return Optional.of(new ShareIntent(intent, Collections.singletonList(clipboardIntent)));
        }else{
            return Optional.of(new ShareIntent(intent));
        }

    }

    public static LinkIntentProvider create(TextSource linkSource, Context context) {
        return new LinkIntentProvider(linkSource, context, new GoogleDocsChecker(context));
    }

    @Override
    public Single<Optional<ShareIntent>> getIntent() {
        // Both the TextSource's Single and buildIntent run on the io scheduler.
        return linkSource.get()
                .subscribeOn(Schedulers.io())
                .map(this::buildIntent);
    }

    private static String computeMessage() {
        return "Compute intent for share";
    }
}
