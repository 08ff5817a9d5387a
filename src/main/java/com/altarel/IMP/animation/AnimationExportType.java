package com.altarel.IMP.animation;

/**
 * What the animation editor exports: an animated GIF or a video.
 */
public enum AnimationExportType {
    GIF,
    VIDEO
}
