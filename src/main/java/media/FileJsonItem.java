package media;

import com.gallavio.org.json.me.JsonObject;

/**
 * A generic file read from json; adds nothing beyond the base item.
 */
public class FileJsonItem extends BaseMediaItem implements FileItem {

    public FileJsonItem(JsonObject jsonObject) {
        super(jsonObject);
    }
}
