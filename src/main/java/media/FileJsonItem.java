/*
 * File item read from JSON, with all of its behaviour inherited from BaseMediaItem.
 */
package media;

import org.json.JSONObject;

public class FileJsonItem extends BaseMediaItem implements FileItem {

    public FileJsonItem(JSONObject jsonObject) {
        super(jsonObject);
    }
}
