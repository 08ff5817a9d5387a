/*
 * Holds one playable item's playback URL, MIME type and status string. It is built either directly
 * or from a parsed response item (optionally reached through a folder item), and compared by URL
 * alone.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.JsonFolderItem;
import com.gallavio.util.StringUtils;
import sapi.ResponseParser;

public class PlaybackInfo {

    /**
     * The MIME type is null here, so getValidMimeType returns null and hasMimeType returns false
     * for EMPTY.
     */
    public static final PlaybackInfo EMPTY = new PlaybackInfo("", null, "");

    private String playbackUrl;
    private String mimeType;
    private String status;

    public PlaybackInfo(String playbackUrl, String mimeType, String status) {
        this.playbackUrl = playbackUrl;
        this.mimeType = mimeType;
        this.status = status;
    }

    public static PlaybackInfo fromSource(JsonFolderItem item) {
        ResponseParser info = item.getItem();
        return fromItem(info);
    }

    public static PlaybackInfo fromItem(ResponseParser sapiItem) {
        // The full URL is the item's base URL joined with its URL path.
        String url = StringUtils.concat(sapiItem.getUrl(), sapiItem.getUrlPath());
        String mime = sapiItem.getMimeType();
        String status = sapiItem.getStatus();
        return new PlaybackInfo(url, mime, status);
    }

    /**
     * Returns null for both a null and an empty MIME type, so callers only need one null check.
     */
    public String getValidMimeType() {
        if (hasMimeType()) {
            return mimeType;
        }
        return null;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Equality looks only at the playback URL. Two items with the same URL but different MIME type
     * or status are equal, and two null URLs are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PlaybackInfo) {
            PlaybackInfo info = (PlaybackInfo) obj;
            String url2 = info.getPlaybackUrl();
            if (playbackUrl == null) {
                return url2 == null;
            }
            return playbackUrl.equals(url2);
        }
        return false;
    }

    /**
     * The status codes are compared exactly and case-sensitively, so "t" does not count as "T".
     */
    public boolean isTranscoded() {
        return status.equals("T");
    }

    public boolean isPreparing() {
        return status.equals("P");
    }

    public boolean hasMimeType() {
        return StringUtils.isNotEmpty(mimeType);
    }

    @Override
    public String toString() {
        return "playbackurl: " + playbackUrl + " mime type: " + mimeType + " status: " + status;
    }
}
