package com.altarel.realtimes;

/**
 * The editor a custom action comes from.
 */
public enum EditorType {
    PHOTO_EDITOR,
    COLLAGES_EDITOR
}
