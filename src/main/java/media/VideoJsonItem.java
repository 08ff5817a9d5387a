package media;

import com.gallavio.org.json.me.JsonObject;

/**
 * A media item implementation based on a json object.
 * 
 */
public class VideoJsonItem extends BaseMediaItem implements VideoItem {
  
    public VideoJsonItem(JsonObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Returns 0 when the item has no metadata object.
     */
    public int getDuration() {
        int result = 0;
        JsonObject metadata = getMetadata();
        if (metadata != null) {
            result = metadata.getInt("duration");
        }
        return result;
    }

    @Override
    public String getPlaybackUrl() {
        // Playback fields are read from the top-level json, not from metadata.
        return json.getString("playbackurl");
    }

    @Override
    public String getTranscodingStatus() {
        return json.getString("transcodingstatus");
    }

    @Override
    public String getPlaybackContentType() {
        return json.getString("playbackcontenttype");
    }
    
    /**
     * Json items are never transcodable, whatever their content.
     */
    public boolean isTranscodable() {
    	return false;
    }
}
