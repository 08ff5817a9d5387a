package com.gallavio.util;

import com.gallavio.media.model.Thumbnail;

/**
 * Picks, among the server thumbnails of an item, the one for the thumbnail size and the one for
 * the preview size: the smallest that covers the size, or the largest when none does. Index 0 of
 * each result is for the thumbnail, index 1 for the preview.
 */
public final class ThumbnailUtils {

    private ThumbnailUtils() {
    }

    public static String[] getEtags(Thumbnail[] thumbnails, Dimension thumbnailSpec, Dimension previewSpec) {
        Thumbnail thumbnail = pick(thumbnails, thumbnailSpec);
        Thumbnail preview = pick(thumbnails, previewSpec);
        return new String[] {
                thumbnail == null ? null : thumbnail.getEtag(),
                preview == null ? null : preview.getEtag()
        };
    }

    /**
     * The urls are the thumbnails' urls after the base, e.g. base "https://h/" and url "t/1" give
     * "https://h/t/1".
     */
    public static String[] getUrls(Thumbnail[] thumbnails, Dimension thumbnailSpec, Dimension previewSpec, String base) {
        Thumbnail thumbnail = pick(thumbnails, thumbnailSpec);
        Thumbnail preview = pick(thumbnails, previewSpec);
        return new String[] {
                thumbnail == null ? null : StringUtils.concat(base, thumbnail.getUrl()),
                preview == null ? null : StringUtils.concat(base, preview.getUrl())
        };
    }

    private static Thumbnail pick(Thumbnail[] thumbnails, Dimension spec) {
        if (thumbnails == null) {
            return null;
        }
        Thumbnail covering = null;
        Thumbnail largest = null;
        for (Thumbnail candidate : thumbnails) {
            if (candidate == null) {
                continue;
            }
            if (largest == null || area(candidate) > area(largest)) {
                largest = candidate;
            }
            boolean covers = candidate.getWidth() >= spec.getWidth() && candidate.getHeight() >= spec.getHeight();
            if (covers && (covering == null || area(candidate) < area(covering))) {
                covering = candidate;
            }
        }
        return covering != null ? covering : largest;
    }

    private static long area(Thumbnail thumbnail) {
        return (long) thumbnail.getWidth() * thumbnail.getHeight();
    }
}
