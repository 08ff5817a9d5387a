package com.altarel.realtimes;

import android.net.Uri;

import java.util.Date;

/**
 * A photo or video handed to story creation: where it is, when it was taken and its curation.
 */
public class MediaItem {
    private final MediaType mMediaType;
    private Uri mAssetUri;
    private Uri mThumbnailUri;
    private Date mCreationDate;
    private long mDuration;
    private int mWidth;
    private int mHeight;
    private CurationInfo mCurationInfo;
    private Location mLocation;
    private boolean mStandalone;

    public MediaItem(MediaType mediaType, Uri assetUri) {
        mMediaType = mediaType;
        mAssetUri = assetUri;
    }

    /**
     * The asset URI names the item.
     */
    public String getIdentifier() {
        return String.valueOf(mAssetUri);
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public Uri getAssetUri() {
        return mAssetUri;
    }

    public void setAssetUri(Uri assetUri) {
        mAssetUri = assetUri;
    }

    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }

    public void setThumbnailUri(Uri thumbnailUri) {
        mThumbnailUri = thumbnailUri;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(Date creationDate) {
        mCreationDate = creationDate;
    }

    /**
     * Video length in ms; 0 for photos.
     */
    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public CurationInfo getCurationInfo() {
        return mCurationInfo;
    }

    public void setCurationInfo(CurationInfo curationInfo) {
        mCurationInfo = curationInfo;
    }

    /**
     * True once curation info is attached.
     */
    public boolean isAnalysed() {
        return mCurationInfo != null;
    }

    public String getTitle() {
        return mAssetUri == null ? null : mAssetUri.getLastPathSegment();
    }

    /**
     * Where the item was taken, or null when that is unknown.
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * True for an item not taken as part of an outing; story creation groups it by time only
     * through an event clump.
     */
    public boolean isStandalone() {
        return mStandalone;
    }
}
