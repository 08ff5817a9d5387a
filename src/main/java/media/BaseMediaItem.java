package media;

import com.gallavio.org.json.me.JsonKeyList;
import com.gallavio.org.json.me.JsonObject;

/**
 * A media item implementation based on a json object.
 * 
 */
public class BaseMediaItem implements MediaItem2 {

    /**
     * Filled once when the class loads. The list is public and can still be changed.
     */
    public static JsonKeyList knownKeys = new JsonKeyList();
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
    
    protected final JsonObject json;

    /**
     * Keeps the json object itself, and every getter reads it on each call, so later changes to it
     * show through.
     */
    public BaseMediaItem(JsonObject jsonObject) {
        this.json = jsonObject;
    }

    public String getMediaType() {
        return json.getString("mediatype");
    }

    public String getUrl() {
        return json.getString("url");
    }

    /**
     * Json items have no preview URL; this always returns null.
     */
    public String getPreviewUrl() {
        return null;
    }
    
    public String getName() {
        return json.getString("name");
    }
    
    public long getSize() {
        return json.getLong("size");
    }
    
    public String getUserId() {
        return json.getString("userid");
    }
    
    public long getCreationDate() {
        return json.getLong("creationdate");
    }

    public long getModificationDate() {
        return json.getLong("modificationdate");
    }

    // picture exclusive
    
    protected JsonObject getExif() {
        // Only picture items read exif.
        return json.getJsonObject("exif");
    }

    // video and audio media types have their metadata
    
    protected JsonObject getMetadata() {
        // Video and audio items read this and check for null before using it.
        return json.getJsonObject("metadata");
    }
}
