/*
 * Turns either a local storage record or a remote item JSON object into a MediaItem carrying its
 * type, URI, creation date, duration and, when available, parsed curation info. Both paths return
 * empty for items that cannot be shown: unsupported extensions, movie flags, or no usable URI.
 * Curation text is located through CurationInfoProvider.CurationInfoUtils and parsed by
 * CurationInfoFactory using the raw media type string. If that parse fails, the item is still
 * returned, just without curation.
 */
package app.media2;

import android.net.Uri;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.controller.CurationInfoProvider;
import com.gallavio.client.storage.StorageRecord;
import org.json.JSONArray;
import org.json.JSONObject;
import com.gallavio.upload.model.SupportedClientProperty;
import com.gallavio.util.StringUtils;
import com.gallavio.util.Log;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import common.Optional;

public class MediaItemFactory {

    private static final String TAG = "MediaItemFactory";
    private static final String URI_PREFIX = "file://localhost";
    /**
     * Holds lowercase extensions only, because isSupportedFile lowercases before checking.
     */
    private static final Set<String> UNSUPPORTED_EXTENSIONS = new HashSet<>();

    static {
        UNSUPPORTED_EXTENSIONS.add("mov");
    }

    private static String localFileUri(String path) {
        return URI_PREFIX + path;
    }

    /**
     * Checks run in a fixed order: extension, movie flag, media type, then URI. A failed check
     * returns empty, which makes LocalMediaItemSource fall back to the remote copy.
     */
    public static Optional<MediaItem> createLocalMediaItem(StorageRecord record) {
        if (!isSupportedFile(record)) {
            return Optional.empty();
        }

        if (MediaMetadataUtils.isMovie(record)) {
            return Optional.empty();
        }

        MediaType type;
        String rawType = MediaMetadataUtils.getMediaTypeRaw(record);
        long duration = 0;
        // A missing creation date defaults to 0, which becomes the epoch Date below.
        Long creationDateInMillis = record.getLongField(record.getFieldIndex("creation_date"), 0L);
        String uri;

        // Only the raw type "video" gives a video; every other value is treated as a photo.
        if ("video".equals(rawType)) {
            type = MediaType.VIDEO;
            duration = record.getLongField(record.getFieldIndex("duration"), 0L);

            String videoPath = MediaMetadataUtils.getItemLocalPath(record);
            // For videos only a non-empty path is required; unlike photos, the file's existence is
            // not checked.
            if (StringUtils.isNotNullNorEmpty(videoPath)) {
                uri = localFileUri(videoPath);
            } else {
                return Optional.empty();
            }
        } else {
            type = MediaType.PHOTO;

            // Prefer the local preview file, fall back to the item file itself
            String thumbnailPath = MediaMetadataUtils.getPreviewLocalPath(record);
            String photoPath = MediaMetadataUtils.getItemLocalPath(record);
            // A path is used only when it is non-empty and the file exists on disk.
            if (StringUtils.isNotNullNorEmpty(thumbnailPath) && fileExists(thumbnailPath)) {
                uri = localFileUri(thumbnailPath);
            } else if (StringUtils.isNotNullNorEmpty(photoPath) && fileExists(photoPath)) {
                uri = localFileUri(photoPath);
            } else {
                return Optional.empty();
            }
        }

        MediaItem mediaItem = new MediaItem(type, Uri.parse(uri));
        mediaItem.setAssetUri(Uri.parse(uri));
        mediaItem.setCreationDate(new Date(creationDateInMillis));
        // Duration is set only for videos with a positive value; MediaItemFilter flags videos
        // whose duration is not positive.
        if (type.equals(MediaType.VIDEO) && duration > 0) {
            mediaItem.setDuration(duration);
        }

        CurationInfoProvider.CurationInfoUtils.loadCurationInfo(record)
                .ifPresent(curationJson -> attachLocalCurationInfo(rawType, mediaItem, curationJson));

        return Optional.of(mediaItem);
    }

    /**
     * Returns empty for a null object, a missing "mediatype", an empty URI, or an item whose movie
     * property is true.
     */
    public static Optional<MediaItem> createRemoteMediaItem(JSONObject itemJson) {
        if (itemJson == null) {
            return Optional.empty();
        }

        String rawType = itemJson.optString("mediatype");
        if (StringUtils.isNullOrEmpty(rawType)) {
            return Optional.empty();
        }

        // A missing "creationdate" gives 0, the epoch.
        Long creationDateInMillis = itemJson.optLong("creationdate", 0L);

        String uri;
        Optional<String> thumbnailUri;
        long duration = 0;
        MediaType type;

        JSONArray thumbnailsJson = itemJson.optJSONArray("thumbnails");
        // The first thumbnail's url becomes the item's thumbnail URI, and it is kept separate from
        // the main URI chosen below.
        thumbnailUri = (thumbnailsJson == null) || (thumbnailsJson.length() <= 0)
                ? Optional.empty()
                : Optional.of(thumbnailsJson.optJSONObject(0).optString("url"));

        if ("video".equals(rawType)) {
            type = MediaType.VIDEO;
            if (itemJson.has("metadata")) {
                JSONObject metadataJson = itemJson.optJSONObject("metadata");
                duration = metadataJson.optLong("duration", 0L);
            }

            // "playbackurl" is preferred, and "url" is used when it is missing or empty.
            uri = itemJson.optString("playbackurl");
            if (!StringUtils.isNotNullNorEmpty(uri)) {
                uri = itemJson.optString("url");
            }
        } else {
            type = MediaType.PHOTO;
            // Photos use the second thumbnail when there are at least two, e.g. three thumbnails
            // give thumbnails[1].url, and one thumbnail gives the item's own "url".
            uri = (thumbnailsJson == null) || (thumbnailsJson.length() <= 1)
                    ? itemJson.optString("url")
                    : thumbnailsJson.optJSONObject(1).optString("url");
        }

        if (StringUtils.isNullOrEmpty(uri)) {
            return Optional.empty();
        }

        String curationJson = null;
        JSONArray clientProperties = itemJson.optJSONArray("clientproperties");

        // If several properties carry curation info, the last one wins. A true movie flag returns
        // empty at once, even after curation has been found.
        if (clientProperties != null) {
            for (int i = 0; i < clientProperties.length(); i++) {
                JSONObject prop = clientProperties.optJSONObject(i);
                String name = prop.optString("name");
                if (SupportedClientProperty.CURATION_INFO.getPropertyName().equals(name)) {
                    curationJson = prop.optString("value");
                } else if (SupportedClientProperty.IS_MOVIE.getPropertyName().equals(name)
                        && prop.optBoolean("value")) {
                    // Items flagged as movies are skipped
                    return Optional.empty();
                }
            }
        }

        MediaItem mediaItem = new MediaItem(type, Uri.parse(uri));
        mediaItem.setAssetUri(Uri.parse(uri));
        thumbnailUri.ifPresent(url -> applyThumbnailUri(mediaItem, url));
        mediaItem.setCreationDate(new Date(creationDateInMillis));
        // Only the video branch sets duration, so in practice only videos receive one.
        if (duration > 0) {
            mediaItem.setDuration(duration);
        }

        CurationInfoProvider.CurationInfoUtils.decodeCurationInfo(curationJson)
                .ifPresent(curationInfoJson -> attachRemoteCurationInfo(rawType, mediaItem, curationInfoJson));

        return Optional.of(mediaItem);
    }

    private static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * A name with no extension counts as supported. The check is case-insensitive, so an
     * upper-case form of a listed extension is rejected as well.
     */
    private static boolean isSupportedFile(StorageRecord item) {
        String fileName = MediaMetadataUtils.getStringField("name", item);
        fileName = StringUtils.getFileExtension(fileName);
        if (StringUtils.isNotNullNorEmpty(fileName)) {
            return !UNSUPPORTED_EXTENSIONS.contains(fileName.toLowerCase());
        }

        return true;
    }

    private static String localCurationMessage(String curationJson) {
        return "Found local curation info: " + curationJson;
    }

    private static void applyLocalCurationInfo(MediaItem mediaItem, CurationInfo curationInfo) {
        mediaItem.setCurationInfo(curationInfo);
    }

    /**
     * Logs the raw curation text at debug level before parsing; a parse failure leaves the item
     * without curation.
     */
    private static void attachLocalCurationInfo(String rawType, MediaItem mediaItem, String curationJson) {
        Log.debug(TAG, () -> localCurationMessage(curationJson));
        CurationInfoFactory.parseCurationInfoJson(curationJson, rawType)
                .ifPresent(curationInfo -> applyLocalCurationInfo(mediaItem, curationInfo));
    }

    private static void applyThumbnailUri(MediaItem mediaItem, String thumbnailUri) {
        mediaItem.setThumbnailUri(Uri.parse(thumbnailUri));
    }

    private static String remoteCurationMessage(String curationJson) {
        return "Found remote curation info: " + curationJson;
    }

    private static void applyRemoteCurationInfo(MediaItem mediaItem, CurationInfo curationInfo) {
        mediaItem.setCurationInfo(curationInfo);
    }

    /**
     * Does the same as attachLocalCurationInfo but with a different log label, so the two sources
     * can be told apart in logs.
     */
    private static void attachRemoteCurationInfo(String rawType, MediaItem mediaItem, String curationJson) {
        Log.debug(TAG, () -> remoteCurationMessage(curationJson));
        CurationInfoFactory.parseCurationInfoJson(curationJson, rawType)
                .ifPresent(curationInfo -> applyRemoteCurationInfo(mediaItem, curationInfo));
    }
}
