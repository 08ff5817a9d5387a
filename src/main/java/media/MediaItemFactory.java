/*
 * Creates the MediaItem subclass that matches an item's media type, from either a JSON object or a
 * storage record. Both entry points read the type string and look up a small per-type factory in a
 * static map; each factory can build its type from either source. Unrecognised, null or empty
 * types get base items that expose only the common fields.
 */
package media;

import com.gallavio.client.storage.StorageRecord;
import org.json.JSONObject;
import com.gallavio.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class MediaItemFactory {

    private interface ItemFactory {
        MediaItem createFromStorage(StorageRecord record);
        MediaItem createFromJson(JSONObject json);
    }

    private static class PictureItemFactory implements ItemFactory {
        public MediaItem createFromStorage(StorageRecord record) {
            return new PictureStorageItem(record);
        }

        public MediaItem createFromJson(JSONObject json) {
            return new PictureJsonItem(json);
        }
    }

    private static class VideoItemFactory implements ItemFactory {
        public MediaItem createFromStorage(StorageRecord record) {
            return new VideoStorageItem(record);
        }

        public MediaItem createFromJson(JSONObject json) {
            return new VideoJsonItem(json);
        }
    }

    private static class AudioItemFactory implements ItemFactory {
        public MediaItem createFromStorage(StorageRecord record) {
            return new AudioStorageItem(record);
        }

        public MediaItem createFromJson(JSONObject json) {
            return new AudioJsonItem(json);
        }
    }

    private static class FileItemFactory implements ItemFactory {
        public MediaItem createFromStorage(StorageRecord record) {
            return new FileStorageItem(record);
        }

        public MediaItem createFromJson(JSONObject json) {
            return new FileJsonItem(json);
        }
    }

    private static class DefaultItemFactory implements ItemFactory {
        public MediaItem createFromStorage(StorageRecord record) {
            return new BaseStorageItem(record);
        }

        public MediaItem createFromJson(JSONObject json) {
            return new BaseMediaItem(json);
        }
    }

    /**
     * Keys must match the exact lowercase type strings; a lookup for Picture or audio/mp3 misses
     * and falls back to the default factory.
     */
    private static Map<String, ItemFactory> factories = new HashMap<String, ItemFactory>(4);
    static {
        factories.put("picture", new PictureItemFactory());
        factories.put("video", new VideoItemFactory());
        factories.put("audio", new AudioItemFactory());
        factories.put("file", new FileItemFactory());
    }

    public static MediaItem fromJson(JSONObject json) {
        // JSON items store the type under mediatype, while storage records use the media_type
        // column; for example, mediatype audio yields an AudioJsonItem.
        String type = json.optString("mediatype", null);
        ItemFactory factory = getFactory(type);
        return factory.createFromJson(json);
    }

    public static MediaItem fromStorage(StorageRecord record) {
        int index = record.getColumnIndex("media_type");
        String type = record.getString(index);
        ItemFactory factory = getFactory(type);
        return factory.createFromStorage(record);
    }

    private static ItemFactory getFactory(String type) {
        ItemFactory factory = null;
        if (StringUtils.isNotEmpty(type)) {
            factory = factories.get(type);
        }
        if (factory == null) {
            // A new default factory is created on each miss, and it builds a BaseMediaItem or a
            // BaseStorageItem.
            factory = new DefaultItemFactory();
        }
        return factory;
    }
}
