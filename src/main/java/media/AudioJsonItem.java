/*
 * Audio item whose album, artist and title come from the nested metadata object of its JSON. The
 * title falls back to the item name with its extension removed, then to an empty string, so
 * getTitle never returns null.
 */
package media;

import org.json.JSONObject;
import com.gallavio.util.StringUtils;

/**
 * A media item implementation based on a json object.
 * 
 */
public class AudioJsonItem extends BaseMediaItem implements AudioItem {
      
    public AudioJsonItem(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Returns null when there is no metadata object or the object lacks the key, so an absent
     * field reads as null.
     */
    private String getString(String key) {
        String result = null;
        JSONObject metadata = getMetadata();
        if (metadata != null) {
            if (metadata.has(key)) {
                result = metadata.optString(key, null);
            }
        }
        return result;        
    }
    
    public String getAlbum() {
        return getString("album");
    }

    public String getArtist() {
        return getString("artist");
    }

    public String getTitle() {
        String title = getString("title");
        if (StringUtils.isEmpty(title)) {
            String name = getName();
            if (StringUtils.isNotEmpty(name)) {
                title = StringUtils.removeExtension(name);
            }
        }
        return (title == null) ? "" : title;
    }

}
