package com.altarel.IMP.ui.text;

/**
 * Where a story's title lines sit across its picture.
 */
public enum TextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
