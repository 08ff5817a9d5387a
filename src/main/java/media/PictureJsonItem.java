/*
 * Picture item that reads height, width and camera model from the exif object of its JSON, under
 * the keys Exif Image Length, Exif Image Width and Model.
 */
package media;

import org.json.JSONObject;

/**
 * A media item implementation based on a json object.
 * 
 */
public class PictureJsonItem extends BaseMediaItem implements PictureItem {
  
    public PictureJsonItem(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Each getter returns null when there is no exif object or the key is missing; numeric values
     * are converted to their string form by optString.
     */
    public String getImageHeight() {
        String result = null;
        JSONObject exif = getExif();
        if (exif != null) {
            result = exif.optString("Exif Image Length", null);        
        }
        return result;
    }

    public String getImageWidth() {
        String result = null;
        JSONObject exif = getExif();
        if (exif != null) {
            result = exif.optString("Exif Image Width", null);        
        }
        return result;
    }

    public String getCameraModel() {
        String result = null;
        JSONObject exif = getExif();
        if (exif != null) {
            result = exif.optString("Model", null);        
        }
        return result;
    }
}
