package com.gallavio.android.source.media;

import android.net.Uri;

/**
 * Callback with two notifications: an item reported by id and path, and a content Uri.
 */
interface MediaListener {
    
    public void onItemFound(String id, String path);

    public void onUriFound(Uri uri);
}
