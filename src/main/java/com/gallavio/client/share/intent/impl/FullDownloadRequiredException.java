package com.gallavio.client.share.intent.impl;

/**
 * Sharing needs a full download that this kind of item does not offer.
 */
public class FullDownloadRequiredException extends Exception {

    public final String sourceName;
    public final int itemsCount;

    public FullDownloadRequiredException(String sourceName, int itemsCount) {
        super(itemsCount + " item(s) of " + sourceName + " need a full download");
        this.sourceName = sourceName;
        this.itemsCount = itemsCount;
    }
}
