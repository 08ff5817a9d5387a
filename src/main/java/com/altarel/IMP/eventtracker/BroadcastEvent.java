/*
 * Collects one editor session's usage in one Bundle. setOrigin, the report methods and dispatch's
 * flags and filter overwrite earlier values, while the track methods and the rotation and
 * auto-enhance counts add to integer counters through add. getExtras returns the live Bundle, not
 * a copy, so later calls still change what a caller already holds.
 */
package com.altarel.IMP.eventtracker;

import android.os.Bundle;

/**
 * The photo editor session's usage event: where the editor was opened from, which tools were used
 * and the values they applied. Kept as a Bundle so it can be broadcast as intent extras.
 */
public class BroadcastEvent {

    private final Bundle extras = new Bundle();

    public void setOrigin(String origin) {
        extras.putString("origin", origin);
    }

    public Bundle getExtras() {
        return extras;
    }

    public void reportBrightness(String vignette) {
        extras.putString("vignette", vignette);
    }

    public void reportAspectRatio(String ratio) {
        extras.putString("crop_ratio", ratio);
    }

    /**
     * Adds to any counts already stored, so several uses of the rotate tool sum up; e.g. 2 left
     * turns, then a tracker with 1 more, gives rotate_left 3.
     */
    public void reportRotation(EditorEvents.RotationTracker tracker) {
        add("rotate_left", tracker.rotateLeft);
        add("rotate_right", tracker.rotateRight);
        add("flip_vertical", tracker.flipVertical);
        add("flip_horizontal", tracker.flipHorizontal);
    }

    /**
     * The three adjust flags are overwritten, so a later tracker with false clears an earlier
     * true; the filter is stored by its enum constant name, NONE when never set.
     */
    public void dispatch(EditorEvents.EditEventTracker tracker) {
        extras.putBoolean("adjust_brightness", tracker.brightnessChanged);
        extras.putBoolean("adjust_sharpness", tracker.sharpnessChanged);
        extras.putBoolean("adjust_saturation", tracker.saturationChanged);
        add("adjust_auto_enhance", tracker.autoEnhanceToggles);
        extras.putString("adjust_color_filter", tracker.colorFilter.name());
    }

    public void trackSave() {
        add("save", 1);
    }

    public void trackShare() {
        add("share", 1);
    }

    public void trackCustomAction() {
        add("custom_action", 1);
    }

    public void trackCrop() {
        add("tool_crop", 1);
    }

    public void trackRotation() {
        add("tool_rotation", 1);
    }

    public void trackText() {
        add("tool_text", 1);
    }

    public void trackAdjust() {
        add("tool_adjust", 1);
    }

    public void trackImageFilters() {
        add("tool_image_filters", 1);
    }

    public void trackStickers() {
        add("tool_stickers", 1);
    }

    public void trackVignette() {
        add("tool_vignette", 1);
    }

    public void trackAutoEnhance() {
        add("tool_auto_enhance", 1);
    }

    public void trackMarkup() {
        add("tool_markup", 1);
    }

    public void trackTransform() {
        add("tool_transform", 1);
    }

    /**
     * Bundle.getInt gives 0 for a missing key, so the first call stores count itself and later
     * calls accumulate.
     */
    private void add(String key, int count) {
        extras.putInt(key, extras.getInt(key) + count);
    }
}
