package com.gallavio.client.engine;

import com.gallavio.client.storage.StorageRecord;

/**
 * Utility class to resolve item names
 */
public class ItemNameResolver {

    /**
     * Builds a name from "creation_date" and the extension of "item_remote_url". If either field
     * is missing, both fall back together, giving "IMG_0.jpeg".
     */
    private static String buildFacebookFileName(StorageRecord item) {
        String item_remote_url = null;
        Long creation_date = 0L;
        try {
            creation_date = item.getLongField(item.getFieldIndex("creation_date"));
            item_remote_url = item.getStringValue(item.getFieldIndex("item_remote_url"));
        } catch (IllegalArgumentException e) {
            creation_date = 0L;
            item_remote_url = null;
        }
        // The default when the url is null or its extension is neither "jpg" nor "mp4". For
        // example, date 1500 gives "IMG_1500.jpeg".
        String name = "IMG_" + creation_date + ".jpeg";
        if (item_remote_url == null) {
            return name;
        }
        if (getFileExtension(item_remote_url).equals("jpg")) {
            name = "IMG_" + creation_date + ".jpg";
        } else if (getFileExtension(item_remote_url).equals("mp4")) {
            name = "VID_" + creation_date + ".mp4";
        }
        return name;
    }

    /**
     * Returns the extension of the file in the given url, ignoring any query
     * string. Returns an empty string if there is no extension.
     */
    public static String getFileExtension(String s) {
        // An encoded "%3F" is looked for before a literal "?" as the end of the path.
        int idx = s.indexOf("%3F");
        if (idx == -1) {
            idx = s.indexOf("?");
            if (idx == -1) {
                idx = s.length();
            }
        }
        int i = s.substring(0, idx).lastIndexOf(".");
        // For "a/b.mp4?x=1", idx is 7 and the dot is at 3, so the result is "mp4". For "a/b." the
        // dot is last, so the result is "".
        return i != -1 && ++i < idx ? s.substring(i, idx) : "";
    }
    
    /**
     * Resolves an item name. This is a deterministic function based on the item
     * information.
     * @param item the metadata item
     * @return the item name. May be null if no information is available.
     */
    public static String resolveItemName(StorageRecord item) {
        // A missing origin field falls through to the plain name. Only "facebook" items get a
        // generated name.
        try {
            String origin = item.getStringField(item.getFieldIndex("origin"));
            if ("facebook".equals(origin)) {
                return buildFacebookFileName(item);
            }
        } catch (IllegalArgumentException e) {
        }
        try {
            // Null when the record has no "name" field.
            return item.getStringField(item.getFieldIndex("name"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
