/*
 * Stand-in for the RealTimes SDK's media item transfer object (the SDK can't be had): the fields
 * an item carries across the SDK boundary.
 */
package com.altarel.realtimes.sdksupport;

import android.net.Uri;

import java.io.Serializable;
import java.util.Date;

public class MediaItemProxy implements Serializable {
    private final String identifier;
    private final String title;
    private final transient Uri assetUri;
    private final transient Uri artworkUri;
    private final Date releaseDate;
    private final String description;
    private final MediaTypeProxy mediaType;
    private final CurationInfoProxy curationInfo;
    private final long duration;
    private final int width;
    private final int height;
    private final Serializable extraData;

    public MediaItemProxy(String identifier, String title, Uri assetUri, Uri artworkUri, Date releaseDate, String description,
                          MediaTypeProxy mediaType, CurationInfoProxy curationInfo, long duration, int width, int height,
                          Serializable extraData) {
        this.identifier = identifier;
        this.title = title;
        this.assetUri = assetUri;
        this.artworkUri = artworkUri;
        this.releaseDate = releaseDate;
        this.description = description;
        this.mediaType = mediaType;
        this.curationInfo = curationInfo;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.extraData = extraData;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public Uri getAssetUri() {
        return assetUri;
    }

    public Uri getArtworkUri() {
        return artworkUri;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public MediaTypeProxy getMediaType() {
        return mediaType;
    }

    public CurationInfoProxy getCurationInfo() {
        return curationInfo;
    }

    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Serializable getExtraData() {
        return extraData;
    }
}
