package sapi;

import com.gallavio.media.model.Thumbnail;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Reads the fields of one item of a SAPI answer (as the server's item JSON names them) and keeps
 * the item's etag.
 */
public class ResponseParser {

    /** Metadata an origin (facebook, dropbox, ...) adds to an item: the item's "origin" object. */
    public static class ItemUpdateListener {

        private final JSONObject origin;

        ItemUpdateListener(JSONObject origin) {
            this.origin = origin;
        }

        public String getPublisher() {
            return origin.optString("publisher", null);
        }

        public String getAlbum() {
            return origin.optString("album", null);
        }

        public String getLink() {
            return origin.optString("link", null);
        }

        public String getPath() {
            return origin.optString("path", null);
        }

        public Long getPostingDate() {
            return origin.has("postingdate") ? origin.optLong("postingdate") : null;
        }

        public Long getWidth() {
            return origin.optLong("width", 0L);
        }

        public Long getHeight() {
            return origin.optLong("height", 0L);
        }

        public Boolean getTagged() {
            return origin.has("tagged") ? origin.optBoolean("tagged") : null;
        }
    }

    private final JSONObject json;
    private final String etag;

    public ResponseParser(JSONObject json, String etag) {
        this.json = json == null ? new JSONObject() : json;
        this.etag = etag;
    }

    /** The JSON is read on demand, so there is nothing to parse ahead. */
    public void parse() {
    }

    public JSONObject getJson() {
        return json;
    }

    public String getEtag() {
        return etag != null ? etag : json.optString("etag", null);
    }

    public String getGuid() {
        return json.optString("id", null);
    }

    public String getName() {
        return json.optString("name", null);
    }

    public long getSize() {
        return json.optLong("size", 0L);
    }

    public String getType() {
        return json.optString("mediatype", "");
    }

    public String getMediaType() {
        return getType();
    }

    public String getMimeType() {
        return json.optString("contenttype", null);
    }

    public String getOwner() {
        return json.optString("owner", null);
    }

    /** The name of the service the item comes from ("origin" is a name or an object with one). */
    public String getOrigin() {
        JSONObject origin = json.optJSONObject("origin");
        return origin != null ? origin.optString("name", null) : json.optString("origin", null);
    }

    public String getStatus() {
        return json.optString("status", null);
    }

    public long getPostingDate() {
        return json.optLong("postingdate", 0L);
    }

    public long getRemoteLastUpdate() {
        return json.optLong("modificationdate", 0L);
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    public String getRemoteUrl() {
        return getUrl();
    }

    public String getPlaybackUrl() {
        return json.optString("playbackurl", null);
    }

    public String getImageUrl() {
        return json.optString("viewurl", getUrl());
    }

    /** The url path that follows getUrl for playback; the server sends full urls, so empty. */
    public String getUrlPath() {
        return "";
    }

    private String thumbnailUrl(String type) {
        JSONArray thumbnails = json.optJSONArray("thumbnails");
        if (thumbnails != null) {
            for (int i = 0; i < thumbnails.length(); i++) {
                JSONObject thumbnail = thumbnails.optJSONObject(i);
                if (thumbnail != null && type.equals(thumbnail.optString("type"))) {
                    return thumbnail.optString("url", null);
                }
            }
        }
        return null;
    }

    /** The root the item's urls are relative to; the server sends absolute urls, so empty. */
    public String getBaseUrl() {
        return "";
    }

    /** The item's own url, relative to getBaseUrl. */
    public String getPath() {
        return getUrl();
    }

    /** The url of the item's thumbnails up to the value of their type ("s" or "l"), or null. */
    public String getPrefix() {
        String url = thumbnailUrl("s");
        return url == null ? null : url.substring(0, url.lastIndexOf('=') + 1);
    }

    /** The root of the item's thumbnail urls, for RemoteUrls. */
    public String getUrlRoot() {
        return getBaseUrl();
    }

    /** The item's part of its thumbnail urls, for RemoteUrls. */
    public String getItemPath() {
        return getPrefix();
    }

    public Thumbnail[] getThumbnails() {
        JSONArray thumbnails = json.optJSONArray("thumbnails");
        return thumbnails == null ? new Thumbnail[0] : new Gson().fromJson(thumbnails.toString(), Thumbnail[].class);
    }

    public long getCreationDate() {
        return json.optLong("creationdate", 0L);
    }

    public long getModificationDate() {
        return json.optLong("modificationdate", 0L);
    }

    public long getLastModified() {
        return json.optLong("date", 0L);
    }

    public long getUploadedDate() {
        return json.optLong("uploaded", 0L);
    }

    public String getFolderId() {
        return json.optString("folderid", null);
    }

    public boolean isFavorite() {
        return json.optBoolean("favorite", false);
    }

    /** The services the item was exported to, each with its export time. */
    public Hashtable getExports() {
        return toHashtable(json.optJSONObject("exported"));
    }

    /** Whether the item was shared by email. */
    public boolean getExportDetails() {
        return json.optBoolean("shared", false);
    }

    public JSONArray getClientProperties() {
        return json.optJSONArray("clientproperties");
    }

    /** The audio (or video) metadata of the item, or null. */
    public Hashtable getMediaMetadata() {
        JSONObject metadata = json.optJSONObject("audiometadata");
        return toHashtable(metadata != null ? metadata : json.optJSONObject("videometadata"));
    }

    private static Hashtable toHashtable(JSONObject object) {
        if (object == null) {
            return null;
        }
        Hashtable table = new Hashtable();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.opt(key);
            table.put(key, value instanceof Number && !(value instanceof Long) ? Long.valueOf(((Number) value).longValue()) : value);
        }
        return table;
    }

    /** The origin's metadata of the item, or null when the item has none. */
    public ItemUpdateListener getUpdateListener() {
        JSONObject origin = json.optJSONObject("origin");
        return origin == null ? null : new ItemUpdateListener(origin);
    }
}
