package com.altarel.util;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Tells file and content URIs apart by their scheme.
 */
public final class UriUtils {

    private UriUtils() {
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    public static boolean isContentUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }
}
