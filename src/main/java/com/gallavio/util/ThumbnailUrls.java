package com.gallavio.util;

/**
 * Builds the urls of an item's thumbnail ("s") and preview ("l") from the base url of the item
 * and the prefix of its thumbnail urls, asking for the given sizes.
 */
public final class ThumbnailUrls {

    private ThumbnailUrls() {
    }

    /** The thumbnail url first, the preview url second; null when the item has no thumbnails. */
    public static String[] build(String baseUrl, Dimension previewSize, Dimension thumbnailSize, String prefix) {
        if (baseUrl == null || prefix == null) {
            return null;
        }
        return new String[] {
                baseUrl + prefix + "s&size=" + thumbnailSize,
                baseUrl + prefix + "l&size=" + previewSize
        };
    }
}
