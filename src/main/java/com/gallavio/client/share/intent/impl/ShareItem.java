/*
 * Holds a content URI and a raw media type name, which ItemsIntentProvider turns into a stream
 * extra and a MIME type.
 */
package com.gallavio.client.share.intent.impl;

import android.net.Uri;

public class ShareItem {

    private final Uri uri;
    private final String type;

    public ShareItem(Uri uri, String type) {
        this.uri = uri;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }
}
