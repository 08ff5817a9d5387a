package com.altarel.realtimes;

/**
 * What the user did in an editor that the host app is told about.
 */
public enum EditorAction {
    CUSTOM_ACTION
}
