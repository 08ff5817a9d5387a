/*
 * Reads the fields common to all media types from a JSON object kept for the item's lifetime.
 * Subclasses add type-specific getters on top of the protected json field and the exif and
 * metadata helpers.
 */
package media;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A media item implementation based on a json object.
 * 
 */
public class BaseMediaItem implements MediaItem {

    /**
     * Shared mutable list of top-level JSON keys, filled once when the class loads.
     */
    public static List<String> knownKeys = new ArrayList<>();
    static {
        knownKeys.add("name");
        knownKeys.add("size");
        knownKeys.add("modificationdate");
        knownKeys.add("creationdate");
        knownKeys.add("origin");
        knownKeys.add("url");
        knownKeys.add("exif");
        knownKeys.add("videometadata");
        knownKeys.add("playbackurl");
        knownKeys.add("transcodingstatus");
        knownKeys.add("audiometadata");
    }
    
    protected final JSONObject json;

    public BaseMediaItem(JSONObject jsonObject) {
        this.json = jsonObject;
    }

    /**
     * String getters return null when the key is absent, because optString is given a null
     * fallback.
     */
    public String getMediaType() {
        return json.optString("mediatype", null);
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    /**
     * Json items have no native folder name; this always returns null.
     */
    public String getNativeFolderName() {
        return null;
    }
    
    public String getName() {
        return json.optString("name", null);
    }
    
    /**
     * Numeric getters return 0 when the key is absent or not a number, as optLong does.
     */
    public long getSize() {
        return json.optLong("size");
    }
    
    public String getUserId() {
        return json.optString("userid", null);
    }
    
    public long getCreationDate() {
        return json.optLong("creationdate");
    }

    public long getModificationDate() {
        return json.optLong("modificationdate");
    }

    // picture exclusive
    
    protected JSONObject getExif() {
        return json.optJSONObject("exif");
    }

    // video and audio media types have their metadata
    
    protected JSONObject getMetadata() {
        // Returns null when metadata is missing or is not an object, so callers check for null
        // before reading fields.
        return json.optJSONObject("metadata");
    }
}
