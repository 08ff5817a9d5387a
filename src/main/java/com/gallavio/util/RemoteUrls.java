package com.gallavio.util;

/**
 * Builds the urls of an item's thumbnail ("s") and preview ("l") from the root of its thumbnail
 * urls and the item's part of the path.
 */
public final class RemoteUrls {

    private RemoteUrls() {
    }

    /** The thumbnail url first, the preview url second; nulls when the item has no thumbnails. */
    public static String[] buildUrls(String urlRoot, String itemPath) {
        if (urlRoot == null || itemPath == null) {
            return new String[2];
        }
        return new String[] {urlRoot + itemPath + "s", urlRoot + itemPath + "l"};
    }
}
