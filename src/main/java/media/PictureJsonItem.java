package media;

import com.gallavio.org.json.me.JsonObject;

/**
 * A media item implementation based on a json object.
 * 
 */
public class PictureJsonItem extends BaseMediaItem implements PictureItem {
  
    public PictureJsonItem(JsonObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Returns the exif value as the string it was stored as. It is null when there is no exif
     * object, and null is passed as the fallback for a missing key.
     */
    public String getImageHeight() {
        String result = null;
        JsonObject exif = getExif();
        if (exif != null) {
            result = exif.getString("Exif Image Length", null);        
        }
        return result;
    }

    /**
     * Uses the exif "Exif Image Width" entry; null on the same conditions as the height.
     */
    public String getImageWidth() {
        String result = null;
        JsonObject exif = getExif();
        if (exif != null) {
            result = exif.getString("Exif Image Width", null);        
        }
        return result;
    }

    /**
     * The camera model comes from the exif "Model" entry, or is null.
     */
    public String getCameraModel() {
        String result = null;
        JsonObject exif = getExif();
        if (exif != null) {
            result = exif.getString("Model", null);        
        }
        return result;
    }
}
