/*
 * Video item that reads its duration from the JSON metadata object, and its playback URL,
 * transcoding status and playback content type from top-level keys. It never reports itself as
 * transcodable.
 */
package media;

import org.json.JSONObject;

/**
 * A media item implementation based on a json object.
 * 
 */
public class VideoJsonItem extends BaseMediaItem implements VideoItem {
  
    public VideoJsonItem(JSONObject jsonObject) {
        super(jsonObject);
    }

    public int getDuration() {
        int result = 0;
        JSONObject metadata = getMetadata();
        if (metadata != null) {
            // optInt gives 0 when duration is missing or not numeric, which matches the
            // 0-for-unknown rule of VideoItem.
            result = metadata.optInt("duration");
        }
        return result;
    }

    @Override
    public String getPlaybackUrl() {
        return json.optString("playbackurl", null);
    }

    @Override
    public String getTranscodingStatus() {
        return json.optString("transcodingstatus", null);
    }

    @Override
    public String getPlaybackContentType() {
        return json.optString("playbackcontenttype", null);
    }
    
    public boolean isTranscodable() {
    	return false;
    }
}
