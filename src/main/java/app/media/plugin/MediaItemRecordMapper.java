/*
 * Fills the named columns of a StorageRecord from a server item, either an Item (bindItem) or a
 * JsonFolderItem wrapping a ResponseParser (updateItem, createView). bindItem and updateItem run
 * the same chain of private put helpers: basic fields, sync flags, etag comparison, remote URLs,
 * dates, upload status, folder fields and client properties. The thumbnail and preview sizes taken
 * from the MediaSourceHandler at construction choose which thumbnail entries give the etags and
 * URLs, with index 0 used as thumbnail and index 1 as preview. createView only refreshes the URI,
 * local thumbnail and preview paths and remote URL, and returns a PlaybackInfo built from the
 * item. Optional columns are written inside try blocks that swallow IllegalArgumentException,
 * leaving them untouched when that exception is raised.
 */
package app.media.plugin;

import sapi.ResponseParser;

import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.source.ExportsInfoCodec;
import com.gallavio.client.source.FolderTable;
import com.gallavio.client.source.ItemViewHandler;
import com.gallavio.client.source.JsonFolderItem;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.media.model.Item;
import com.gallavio.media.model.Thumbnail;
import org.json.JSONArray;
import com.gallavio.upload.model.ClientProperty;
import com.gallavio.util.Dimension;
import com.gallavio.util.MediaSourceHandler;
import com.gallavio.util.StringUtils;
import com.gallavio.util.ThumbnailUtils;

import java.util.List;

public class MediaItemRecordMapper implements ItemViewHandler {
    /**
     * May be null; putFolderFields then writes -1 as the parent folder id instead of looking up
     * the folder guid.
     */
    private final FolderTable folderTable;
    protected final Dimension thumbnailSpec;
    protected final Dimension previewSpec;

    public MediaItemRecordMapper(FolderTable folderTable, MediaSourceHandler handler) {
        this.folderTable = folderTable;
        this.thumbnailSpec = handler.getThumbnailSize();
        this.previewSpec = handler.getPreviewSize();
    }

    /**
     * Returns two etags: putSyncState reads entry 0 as the thumbnail etag and entry 1 as the
     * preview etag, so the array must hold at least two entries.
     */
    private String[] resolveEtags(Thumbnail[] thumbnails) {
        return ThumbnailUtils.getEtags(thumbnails, thumbnailSpec, previewSpec);
    }

    /**
     * URLs are resolved against base; bindItem passes an empty base while createView and
     * updateItem pass the item's own base URL.
     */
    private String[] resolveUrls(Thumbnail[] thumbnails, String base) {
        return ThumbnailUtils.getUrls(thumbnails, thumbnailSpec, previewSpec, base);
    }

    private boolean isLocalPath(String path) {
        return path != null && (path.startsWith("file://") || path.startsWith("/"));
    }

    /**
     * A null array leaves the column unchanged; otherwise the JSON text is stored, and an
     * IllegalArgumentException from the lookup or write is ignored.
     */
    private void putJsonProperties(StorageRecord output, JSONArray properties) {
        if (properties != null) {
            try {
                int propertiesColumn = output.getColumnIndex("client_properties");
                output.setString(propertiesColumn, properties.toString());
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Same as putJsonProperties but stores the list's toString text; used by bindItem, whose Item
     * supplies a list instead of a JSON array.
     */
    private void putClientPropertyList(StorageRecord output, List<ClientProperty> properties) {
        if (properties != null) {
            try {
                int propertiesColumn = output.getColumnIndex("client_properties");
                output.setString(propertiesColumn, properties.toString());
            } catch (IllegalArgumentException e) {
            }
        }
    }

    private void putDates(StorageRecord output, long creationDate, long modificationDate, long lastModified, long uploadedDate) {
        output.setLong(output.getColumnIndex("creation_date"), creationDate);
        output.setLong(output.getColumnIndex("modification_date"), modificationDate);
        output.setLong(output.getColumnIndex("last_modified"), lastModified);
        // The remote update column always receives the same value as last_modified.
        output.setLong(output.getColumnIndex("remote_last_update"), lastModified);
        output.setLong(output.getColumnIndex("uploaded"), uploadedDate);
    }

    // Compares the new etags (or the size) with the stored record to decide what has to be fetched again
    private void putSyncState(StorageRecord output, StorageRecord previous, long size, String itemEtag, String[] newEtags) {
        String previousItemEtag = null;
        String previousThumbnailEtag = null;
        String previousPreviewEtag = null;

        if (previous != null) {
            // The previous record is read with the output's column indices, so both records must
            // share the same column layout.
            previousItemEtag = previous.getString(output.getColumnIndex("item_etag"));
            previousThumbnailEtag = previous.getString(output.getColumnIndex("thumbnail_etag"));
            previousPreviewEtag = previous.getString(output.getColumnIndex("preview_etag"));
        }

        // Etags may be null; a null here only means no comparison is made for that image.
        String thumbnailEtag = newEtags[0];
        String previewEtag = newEtags[1];

        boolean remoteDirty;
        // The item etag decides when both old and new are present; otherwise the stored size does,
        // e.g. stored 100 and new 120 gives dirty, a null stored size gives not dirty, and a
        // brand-new record is never dirty.
        if (itemEtag != null && previousItemEtag != null) {
            remoteDirty = !itemEtag.equals(previousItemEtag);
        } else if (previous != null) {
            Long previousSize = previous.getLong(output.getColumnIndex("size"));
            remoteDirty = previousSize != null && previousSize != size;
        } else {
            remoteDirty = false;
        }

        // A thumbnail counts as changed only when both etags exist and differ; a missing etag on
        // either side counts as unchanged.
        boolean hasDifferentThumbnailEtag = thumbnailEtag != null && previousThumbnailEtag != null
                ? !thumbnailEtag.equals(previousThumbnailEtag)
                : false;

        boolean hasDifferentPreviewEtag = previewEtag != null && previousPreviewEtag != null
                ? !previewEtag.equals(previousPreviewEtag)
                : false;

        output.setString(output.getColumnIndex("item_etag"), itemEtag);
        output.setString(output.getColumnIndex("thumbnail_etag"), thumbnailEtag);
        output.setString(output.getColumnIndex("preview_etag"), previewEtag);
        output.setLong(output.getColumnIndex("item_remote_dirty"), remoteDirty ? 1L : 0L);

        // A new record gets all three paths blanked; an existing one keeps item_path even when
        // remoteDirty is set and loses only the thumbnail or preview path whose etag changed.
        if (previous == null) {
            output.setString(output.getColumnIndex("item_path"), "");
            output.setString(output.getColumnIndex("thumbnail_path"), "");
            output.setString(output.getColumnIndex("preview_path"), "");
        } else {
            if (hasDifferentThumbnailEtag) {
                output.setString(output.getColumnIndex("thumbnail_path"), "");
            }

            if (hasDifferentPreviewEtag) {
                output.setString(output.getColumnIndex("preview_path"), "");
            }
        }
    }

    /**
     * Flags are written for new records and for a local record the server's item pairs with (a twin
     * of the same name and size, which has no guid yet): both are in sync with the server. Other
     * existing records keep their current values.
     */
    private void putNewItemDefaults(StorageRecord output, StorageRecord previous) {
        // An existing record without a guid is the local twin described above, so it is reset like
        // a new one.
        if (previous == null || StringUtils.isEmpty(previous.getString(output.getColumnIndex("guid")))) {
            output.setLong(output.getColumnIndex("synchronized"), 1L);
            output.setLong(output.getColumnIndex("deleted"), 0L);
            output.setLong(output.getColumnIndex("dirty_content"), 0L);
            output.setLong(output.getColumnIndex("dirty"), 0L);
        }
    }

    private void putBasicFields(StorageRecord output, String name, String mimeType, long size, String guid) {
        output.setString(output.getColumnIndex("name"), name);

        // A null guid keeps whatever guid the record holds; bindItem always passes a non-null
        // string because String.valueOf never returns null.
        if (guid != null) {
            output.setString(output.getColumnIndex("guid"), guid);
        }

        // bindItem passes null here, so a bound Item always gets a null mime.
        output.setString(output.getColumnIndex("mime"), mimeType);
        output.setLong(output.getColumnIndex("size"), size);
    }

    private void putFolderFields(StorageRecord output, String exportsInfo, String folderId, String origin, String mediaType, boolean favorite, String userId) {
        output.setString(output.getColumnIndex("exported"), exportsInfo);

        // An empty folder guid or a missing folder table stores -1 as the parent id; otherwise the
        // local id is looked up from the guid.
        if (StringUtils.isNotEmpty(folderId) && folderTable != null) {
            output.setLong(output.getColumnIndex("parent_folder_id"), folderTable.getIdByGuid(folderId));
        } else {
            output.setLong(output.getColumnIndex("parent_folder_id"), -1);
        }

        // Origin, favorite and owner are optional columns: an IllegalArgumentException while
        // writing them is ignored and the remaining fields are still written.
        try {
            output.setString(output.getColumnIndex("origin"), origin);
        } catch (IllegalArgumentException e) {
        }

        output.setString(output.getColumnIndex("media_type"), mediaType);

        try {
            output.setLong(output.getColumnIndex("favorite"), favorite ? 1 : 0);
        } catch (IllegalArgumentException e) {
        }

        try {
            output.setString(output.getColumnIndex("owner"), userId);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Maps the server's one-letter status to the stored code, with null or empty treated like "U",
     * e.g. "A" stores 8. Any other letter throws, and since bindItem and updateItem call this
     * before putFolderFields, those later fields are then not written.
     */
    private void putUploadStatus(StorageRecord output, String status) {
        long value;
        if (StringUtils.isEmpty(status) || "U".equals(status)) {
            value = 2;
        } else if ("V".equals(status)) {
            value = 4;
        } else if ("A".equals(status)) {
            value = 8;
        } else if ("C".equals(status)) {
            value = 6;
        } else if ("I".equals(status)) {
            value = 5;
        } else if ("F".equals(status)) {
            value = 9;
        } else {
            throw new IllegalArgumentException("Unknown status: " + status);
        }

        output.setLong(output.getColumnIndex("upload_content_status"), value);
    }

    /**
     * thumbnailUrls must hold at least two entries: 0 for the thumbnail, 1 for the preview.
     */
    private void putRemoteUrls(StorageRecord output, String itemUrl, String[] thumbnailUrls) {
        output.setString(output.getColumnIndex("item_remote_url"), itemUrl);
        output.setString(output.getColumnIndex("thumbnail_remote_url"), thumbnailUrls[0]);
        output.setString(output.getColumnIndex("preview_remote_url"), thumbnailUrls[1]);
    }

    @Override
    public void bindItem(StorageRecord output, Item source) {
        // Passes a null mime and, through String.valueOf, a non-null guid string.
        putBasicFields(output, source.getName(), null, source.getSize(), String.valueOf(source.getGuid()));
        // A null previous record makes every bind count as a new record: flags reset, remote not
        // dirty and all local paths blanked.
        putNewItemDefaults(output, null);
        putSyncState(output, null, source.getSize(), source.getEtag(), resolveEtags(source.getThumbnails()));
        putRemoteUrls(output, source.getUrl(), resolveUrls(source.getThumbnails(), ""));
        putDates(output, source.getCreationdate(), source.getModificationdate(), source.getDate(), source.getUploadeddate());
        putUploadStatus(output, source.getStatus());
        // Exports info is always empty here, unlike updateItem which encodes the item's exports.
        putFolderFields(output, "", String.valueOf(source.getFolderId()), source.getOrigin().getName(), source.getMediatype().getValue(), source.isFavorite(), source.getUserid());
        putClientPropertyList(output, source.getClientProperties());
    }

    @Override
    public PlaybackInfo createView(StorageRecord output, StorageRecord existing, JsonFolderItem source) {
        // existing must be non-null, since its URI and paths are read unconditionally.
        ResponseParser item = source.getItem();
        PlaybackInfo result = PlaybackInfo.fromItem(item);
        String remoteUrl = StringUtils.concat(item.getBaseUrl(), item.getPath());
        String[] thumbnailUrls = resolveUrls(item.getThumbnails(), item.getBaseUrl());
        int thumbnailPathIndex = output.getColumnIndex("thumbnail_path");
        int previewPathIndex = output.getColumnIndex("preview_path");
        int uriIndex = output.getColumnIndex("item_uri");

        // The URI is copied over unchanged from the existing record.
        output.setString(uriIndex, existing.getString(uriIndex));

        // Local files already on the device are kept, remote ones are replaced by the new URLs
        if (!isLocalPath(existing.getString(thumbnailPathIndex))) {
            if (thumbnailUrls[0] != null) {
                output.setString(thumbnailPathIndex, thumbnailUrls[0]);
            } else {
                output.setString(thumbnailPathIndex, "");
            }
        }

        if (!isLocalPath(existing.getString(previewPathIndex))) {
            if (thumbnailUrls[1] != null) {
                output.setString(previewPathIndex, thumbnailUrls[1]);
            } else {
                output.setString(previewPathIndex, "");
            }
        }

        output.setString(output.getColumnIndex("item_remote_url"), remoteUrl);
        return result;
    }

    @Override
    public void updateItem(StorageRecord output, StorageRecord existing, JsonFolderItem source) {
        ResponseParser item = source.getItem();
        // The guid comes from the JsonFolderItem wrapper, not from the parsed item.
        putBasicFields(output, item.getName(), item.getMimeType(), item.getSize(), source.getGuid());
        putNewItemDefaults(output, existing);
        putSyncState(output, existing, item.getSize(), item.getEtag(), resolveEtags(item.getThumbnails()));
        putRemoteUrls(output, StringUtils.concat(item.getBaseUrl(), item.getPath()), resolveUrls(item.getThumbnails(), item.getBaseUrl()));
        putDates(output, item.getCreationDate(), item.getModificationDate(), item.getLastModified(), item.getUploadedDate());
        putUploadStatus(output, item.getStatus());
        putFolderFields(output, ExportsInfoCodec.encodeExportsInfo(item.getExports(), item.getExportDetails()), item.getFolderId(), item.getOrigin(), item.getMediaType(), item.isFavorite(), item.getOwner());
        putJsonProperties(output, item.getClientProperties());
    }
}
