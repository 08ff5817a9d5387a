package com.altarel.IMP.medialibrary;

import java.util.List;

/**
 * A group the user made out of items (story, stickered photo, collage): it keeps its theme (a
 * serialized layout) and its number of scenes.
 */
public class Story extends MediaItemGroup {

    public static final MediaProperty themeProperty = new MediaProperty("THEME", 1L);
    public static final MediaProperty sceneCountProperty = new MediaProperty("SCENECOUNT", 1L);
    /** The names the library's group table stores them under. */
    public static final MediaProperty PROPERTY_THEME = themeProperty;
    public static final MediaProperty PROPERTY_SCENE_COUNT = sceneCountProperty;
    public static final MediaProperty PROPERTY_SIGNIFICANT_DATE = new MediaProperty("SIGNIFICANTDATE", 1L);
    public static final MediaProperty PROPERTY_SELECTED_ITEM_INFO = new MediaProperty("SELECTEDITEMINFO", 1L);
    public static final MediaProperty PROPERTY_LAST_GROUP_PLAYED_DATE = new MediaProperty("LASTGROUPPLAYEDDATE", 1L);

    public Story(List<MediaItem> items, PropertyMap properties, boolean valid) {
        super(items, properties, valid);
    }

    public Story(long objectID, boolean valid, PropertyMap valueMap, PropertySet changedKeys) {
        super(objectID, valid, valueMap, changedKeys);
    }

    public int getSceneCount() {
        return getValueForIntProperty(sceneCountProperty);
    }

    public void setSceneCount(int count) {
        setValueForIntProperty(sceneCountProperty, count);
    }
}
