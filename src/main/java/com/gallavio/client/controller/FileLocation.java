/*
 * Describes where one media item's content lives (local path, local URI, remote URL and an
 * optional transcoded version) and resolves a playback address and a MIME type from them.
 * fromStorage reads the address columns of a StorageRecord, and the constructor normalises them.
 * Chained setters then add transcoding, a stored MIME type and the media item. getUri prefers
 * local addresses over the transcoded or remote one. getLocation returns a MIME type: from the
 * transcoded version, from the stored value, or inferred from the item name, the address extension
 * and finally the media-type plugin. The name and media-type lookups need setMediaItem to have
 * been called first; without it they yield null.
 */
package com.gallavio.client.controller;

import app.media.plugin.MediaTypePluginRegistry;
import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.platform.UrlParser;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

public class FileLocation {

    private static final String TAG_LOG = "FileLocation";

    private String localPath = null;
    private String localUri = null;
    protected String remoteUrl = null;
    /**
     * Starts as PlaybackInfo.EMPTY and setTranscoding ignores null, so the field is never null and
     * getUri, getLocation and toString call it unguarded.
     */
    protected PlaybackInfo transcoding = PlaybackInfo.EMPTY;
    private final long itemId;
    protected String storedMimeType = null;
    /**
     * Null until setMediaItem is called; getItemName and the media-type fallback in inferMimeType
     * then return null.
     */
    private RefreshablePlugin mediaItem = null;
    /// Factory method: builds a FileLocation from a stored transfer item
    public static FileLocation fromStorage(StorageRecord item) {
        String path = item.getText(item.indexOf("item_path"));
        String uri = item.getText(item.indexOf("item_uri"));
        String remote = item.getText(item.indexOf("item_remote_url"));
        String mime = item.getText(item.indexOf("mime"));
        // The id is cast to Long and unboxed into the long parameter, so a record with a null id
        // throws NullPointerException here.
        return new FileLocation(path, uri, remote, (Long) item.getId()).setStoredMimeType(mime);
    }

    private String getItemName(long itemId) {
        String itemName = null;
        // Returns null without a media item, and also when no record with this key exists in the
        // media item's active table.
        if (getMediaItem() == null) {
            return null;
        }
        StorageRecord item = MediaMetadataUtils.getItemByKey(itemId, getMediaItem().getActiveTable());
        if (item != null) {
            itemName = item.getString(item.indexOf("name"));
        }
        return itemName;
    }
    /**
     * Tries three sources in order and stops at the first non-empty result: the extension of the
     * item's stored name, then the extension of getUri, then the MIME type of the plugin
     * registered for the record's media_type column.
     */
    private String  inferMimeType() {
        String mimeType = null;

        UrlParser urlParser = ServiceLocator.getUrlParser();
        String filename = getItemName(itemId);
        // Both checks are needed: a name like "README" has no extension, so the filename step is
        // skipped and the URI step runs.
        if (    StringUtils.isNotEmpty(filename) &&
                StringUtils.isNotEmpty(urlParser.getExtension(filename))) {
            mimeType = urlParser.getMimeType(urlParser.getExtension(filename));
            if (LogUtils.isLoggable(2)) {
                LogUtils.debug(TAG_LOG, "MIME type inferred from filename is  " + mimeType);
            }
        }

        if (StringUtils.isEmpty(mimeType))  {
            mimeType = urlParser.getMimeType(urlParser.getHostPathExtension(getUri()));
            if (LogUtils.isLoggable(2)) {
                LogUtils.debug(TAG_LOG, "MIME type inferred from  url is  " + mimeType);
            }
        }

        if (StringUtils.isNotEmpty(mimeType))  {
            if (LogUtils.isLoggable(2)) {
                LogUtils.debug(TAG_LOG, "MIME type inferred as " + mimeType);
            }
        }
        else if (getMediaItem() != null) {
            StorageRecord item = MediaMetadataUtils.getItemByKey(itemId, getMediaItem().getActiveTable());
            if (item != null) {
                int field = item.indexOf("media_type");
                String mediatype = item.getString(field);
                // The plugin returned for the media type is dereferenced directly.
                mimeType = MediaTypePluginRegistry.findPlugin(mediatype).getMimeType();
            }
        }

        return mimeType;
    }

    protected FileLocation(String localPath, String localUri, String remoteUrl, long itemId) {
        // a "file://" path is stored without its scheme
        if (StringUtils.isNotEmpty(localPath)) {
            if (localPath.startsWith("file://") && localPath.length() > "file://".length()) {
                this.localPath = localPath.substring("file://".length());
            } else if (localPath.startsWith("/")) {
                this.localPath = localPath;
            }
        } else {
            this.localPath = null;
        }
        if (StringUtils.isNotEmpty(remoteUrl)) {
            this.remoteUrl = remoteUrl;
        } else {
            this.remoteUrl = null;
        }
        if (StringUtils.isNotEmpty(localUri)) {
            this.localUri = localUri;
        } else {
            this.localUri = null;
        }
        this.itemId = itemId;
    }
    

    public FileLocation setMediaItem(RefreshablePlugin item) {
        mediaItem = item;
        return this;
    }
    
    public String getLocalPath() {
        return localPath;
    }

    public FileLocation setTranscoding(PlaybackInfo transcoding) {
        if (transcoding != null) {
            this.transcoding = transcoding;
        }
        return this;
    }
    // returns null if the MIME type can not be determined
    public String getLocation() {
        final String mimeType;
        if (transcoding.isTranscoded()) {
            if (transcoding.hasMimeType()) {
                LogUtils.debugLazy(TAG_LOG, () -> transcodedMimeMessage());
                mimeType = transcoding.getValidMimeType();
            } else {
                LogUtils.debugLazy(TAG_LOG, () -> unknownTranscodedMimeMessage());
                mimeType = inferMimeType();
            }
        } else {
            if (StringUtils.isEmpty(storedMimeType)) {
                mimeType = inferMimeType();
            } else {
                LogUtils.debugLazy(TAG_LOG, () -> storedMimeMessage());
                mimeType = storedMimeType;
            }
        }
        return mimeType;
    }

    public String getUri() {
        String address = null;
        if (localUri != null) {
            address = localUri;
        } else if (hasLocal()) {
            address = "file://" + getLocalPath();
        } else if (hasRemote()) {
            LogUtils.debugLazy(TAG_LOG, () -> noLocalPathMessage());
            if (transcoding.isTranscoded()) {
                LogUtils.debugLazy(TAG_LOG, () -> transcodedUrlMessage());
                address = transcoding.getPlaybackUrl();
            } else {
                address = getRemoteUrl();
            }
        } else {
            LogUtils.debugLazy(TAG_LOG, () -> noAddressMessage());
            address = null;
        }
        return address;
    }

    /** An item is playable when it has an address to play from. */
    public boolean isPlayable() {
        return getUri() != null;
    }

    /** A location holds one file, never a sequence of them. */
    public boolean isSequence() {
        return false;
    }

    public RefreshablePlugin getMediaItem() {
        return mediaItem;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public boolean hasLocal() {
        // Either a local path or a local URI counts as a local copy.
        return localPath != null || localUri != null;
    }

    public boolean hasLocalOnly() {
        return hasLocal() && !hasRemote();
    }

    public boolean hasRemote() {
        return remoteUrl != null;
    }

    public boolean isRemoteOnly() {
        return hasRemote() && !hasLocal();
    }

    public boolean isTranscodedOnly() {
        // Any local copy gives false; only then does the transcoding's preparing state decide, and
        // the remote URL plays no part.
        return (hasLocal()) ? false : transcoding.isPreparing();
    }

    @Override
    public String toString() {
        // Calls getPlaybackUrl unguarded, which relies on transcoding never being null.
        return "localPath=" + localPath + " localUri=" + localUri + " remote=" + remoteUrl + " xcoded=" + transcoding.getPlaybackUrl();
    }
    /**
     * A null or empty value here makes getLocation fall back to inference for untranscoded items.
     */
    public FileLocation setStoredMimeType(String mimeType) {
        this.storedMimeType = mimeType;
        return this;
    }

    private static String unknownTranscodedMimeMessage() {
        return "MIME type of transcoded version is unknown";
    }

    /**
     * Built only inside the suppliers passed to LogUtils.debugLazy, like the other message helpers
     * below.
     */
    private String transcodedMimeMessage() {
        return "Using MIME type of transcoded version" + transcoding.getValidMimeType();
    }

    private static String noLocalPathMessage() {
        return "No local path available";
    }

    private String transcodedUrlMessage() {
        return "Using URL of transcoded version: " + transcoding.getPlaybackUrl();
    }

    private static String noAddressMessage() {
        return "No local or remote address available";
    }

    private String storedMimeMessage() {
        return "Using stored MIME type: " + storedMimeType;
    }
}
