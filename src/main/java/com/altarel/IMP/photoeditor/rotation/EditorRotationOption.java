package com.altarel.IMP.photoeditor.rotation;

/** The rotate tool's buttons; NONE re-renders the current transform. */
public enum EditorRotationOption {
    NONE,
    ROTATE_LEFT,
    ROTATE_RIGHT,
    FLIP_VERTICAL,
    FLIP_HORIZONTAL
}
