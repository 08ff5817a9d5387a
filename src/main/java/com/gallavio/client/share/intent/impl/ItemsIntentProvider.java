package com.gallavio.client.share.intent.impl;

import android.content.Intent;
import android.net.Uri;

import share.ShareIntent;

import com.gallavio.util.Log;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import common.Optional;

import io.reactivex.schedulers.Schedulers;

public class ItemsIntentProvider implements IntentProvider{

    private static final String TAG = "ItemsIntentProvider";

    private final Single<List<ShareItem>> items;


    protected ItemsIntentProvider(Single<List<ShareItem>> items) {
        this.items = items;
    }

    private Optional<ShareIntent> buildIntent(List<ShareItem> shareItems) {
        Log.debug(TAG, ItemsIntentProvider::computeMessage);
        if (shareItems.isEmpty()) {
            return Optional.empty();
        }

        ArrayList<Uri> itemUris = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();

        for (ShareItem shareItem : shareItems) {
            Log.debug(TAG, () -> describeItem(shareItem));
            itemUris.add(shareItem.getUri());

            // Keeps type names in first-seen order without duplicates, for example picture, video,
            // picture becomes [picture, video].
            if (!types.contains(shareItem.getType())) {
                types.add(shareItem.getType());
            }
        }

        if (itemUris.isEmpty() || types.isEmpty()) {
            Log.debug(TAG, ItemsIntentProvider::emptyIntentMessage);
            return Optional.empty();
        }

        Intent intent = new Intent();
        Log.debug(TAG, () -> describeItemUris(itemUris));

        if (itemUris.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, itemUris);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, itemUris.get(0));
        }

        if (types.size() > 1) {
            intent.setType(getMultipleMimeType());
        } else {
            intent.setType(getMimeType(types.get(0)));
        }

        Log.debug(TAG, () -> describeIntentType(intent));
        return Optional.of(new ShareIntent(intent));
    }

    /**
     * Maps raw type names to MIME wildcards. "file" falls through to the default, so it and any
     * unknown name become "text/plain". A null type makes the string switch throw
     * NullPointerException.
     */
    private String getMimeType(String itemType) {
        String mimeType;
        switch (itemType) {
            case "picture":
                mimeType = "image/*";
                break;
            case "video":
                mimeType = "video/*";
                break;
            case "audio":
                mimeType = "audio/*";
                break;
            case "file":
                // Handling anyway as plain text compatible.
            default:
                mimeType = "text/plain";
                break;
        }
        return mimeType;
    }

    private static String describeItem(ShareItem item) {
        return "Adding item uri " + item.getUri();
    }

    private static String describeItemUris(ArrayList<Uri> itemUris) {
        return "Intent itemuris size is  " + itemUris.size();
    }

    private static String describeIntentType(Intent intent) {
        return "Intent type :" + intent.getType();
    }

    public static ItemsIntentProvider create(Single<List<ShareItem>> items) {
        return new ItemsIntentProvider(items);
    }

    @Override
    public Single<Optional<ShareIntent>> getIntent() {
        // subscribeOn(io) means the upstream list Single, such as ShareItemCollector's file
        // loading, and buildIntent both run off the subscribing thread.
        return items.subscribeOn(Schedulers.io())
                .map(this::buildIntent);
    }

    private static String computeMessage() {
        return "Compute intent for share";
    }

    private static String emptyIntentMessage() {
        return "Returning empty intent ";
    }

    private String getMultipleMimeType() {
        return "*/*";
    }

}
