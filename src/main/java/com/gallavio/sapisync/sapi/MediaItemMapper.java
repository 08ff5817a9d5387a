/*
 * Converts one item JSON object from the metadata API into a CollectionItem wrapped in a Maybe,
 * which is empty only for null input. Display and original thumbnail URLs are chosen from the
 * first two thumbnails by size, and the aspect ratio comes from the display thumbnail. The id,
 * owner, name, origin name and both timestamps are copied onto the item.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.source.PlaybackSpeed;
import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

import collection.CollectionItem;
import media.JsonItemId;

import io.reactivex.Maybe;

import org.joda.time.DateTime;

public class MediaItemMapper {

    /**
     * A missing width or height reads as 0, and a 0 side falls back to
     * PlaybackSpeed.getUnitSpeed() rather than computing a ratio.
     */
    private static double aspectRatio(int width, int height) {
        return width == 0 || height == 0 ? PlaybackSpeed.getUnitSpeed() : PlaybackSpeed.ratioOf(width, height);
    }

    private double thumbnailAspectRatio(JSONObject thumbnail) {
        return aspectRatio(thumbnail.optInt("w", 0), thumbnail.optInt("h", 0));
    }

    private int thumbnailSize(JSONObject thumbnail) {
        // size is read as a string and parsed, so a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(thumbnail.optString("size", "0"));
    }

    public Maybe<CollectionItem> parseMediaItem(JSONObject item) throws JSONException {
        if (item == null) {
            return Maybe.empty();
        }

        final ViewTypes.ViewType viewType = ViewTypes.getTypeByName(item.getString("mediatype"));

        String thumbUrl = null;
        String originalThumbUrl = null;
        // Stays -1 when the item has no thumbnails.
        double aspectRatio = -1;
        if (item.has("thumbnails")) {
            JSONArray thumbnails = item.getJSONArray("thumbnails");
            if (thumbnails != null && thumbnails.length() > 0) {
                JSONObject tn1 = thumbnails.getJSONObject(0);
                if (thumbnails.length() > 1) {
                    JSONObject tn2 = thumbnails.getJSONObject(1);
                    // The smaller thumbnail is used for display, the larger one as original
                    if (thumbnailSize(tn1) <= thumbnailSize(tn2)) {
                        thumbUrl = tn1.getString("url");
                        originalThumbUrl = tn2.getString("url");
                        aspectRatio = thumbnailAspectRatio(tn1);
                    } else {
                        thumbUrl = tn2.getString("url");
                        originalThumbUrl = tn1.getString("url");
                        aspectRatio = thumbnailAspectRatio(tn2);
                    }
                } else {
                    thumbUrl = tn1.getString("url");
                    aspectRatio = thumbnailAspectRatio(tn1);
                }
            }
        }

        // userid, mediatype, creationdate and modificationdate are required, and their getters
        // throw JSONException if they are absent; name and origin are optional.
        String userId = item.getString("userid");
        String name = item.optString("name");
        JSONObject origin = item.optJSONObject("origin");
        String sourceName = null;
        if (origin != null) {
            sourceName = origin.optString("name", null);
        }
        CollectionItem collectionItem = new CollectionItem(aspectRatio,
            new JsonItemId(item), thumbUrl, originalThumbUrl, viewType, userId, name);
        // An absent id becomes an empty string, which Long.valueOf rejects with
        // NumberFormatException.
        collectionItem.setId(Long.valueOf(item.optString("id")));
        // Joda's DateTime(long) reads these values as milliseconds since the epoch.
        collectionItem.setCreationDate(new DateTime(item.getLong("creationdate")));
        collectionItem.setModificationDate(new DateTime(item.getLong("modificationdate")));
        collectionItem.setOriginName(sourceName);

        return Maybe.just(collectionItem);
    }
}
