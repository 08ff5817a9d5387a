/*
 * Supplies thumbnail URLs for an item by id, in small and large sizes, with an optional
 * fingerprint.
 */
package com.gallavio.domain.service;

public interface ThumbnailUrlSource {

    String getSmallThumbnailUrl(String itemId, String itemFingerprint);
    String getThumbnailUrl(String itemId);
    String getLargeThumbnailUrl(String itemId, String itemFingerprint);
}
