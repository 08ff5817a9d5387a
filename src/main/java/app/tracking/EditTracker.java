/*
 * Collects one collage editing session's activity in a single Bundle. The record methods add one
 * to an int counter under a fixed key, and the mark methods overwrite a boolean flag.
 * recordPhotoCount and the sticker name overwrite their values. getValues returns the live Bundle,
 * so later calls keep changing what a caller already holds. toString lists every stored key and
 * value.
 */
package app.tracking;

import android.os.Bundle;

import com.altarel.realtimes.Sticker;

/**
 * What the user did in one collage editor session: which tools were opened, what was changed,
 * saved or published. Counts and flags are kept in a Bundle by name.
 */
public class EditTracker {

    private final Bundle values = new Bundle();

    private void count(String key) {
        // getInt returns 0 for a missing key, so the first call stores 1 and the second stores 2.
        values.putInt(key, values.getInt(key) + 1);
    }

    public Bundle getValues() {
        return values;
    }

    public void recordTransformReset() {
        count("transform_reset");
    }

    public void recordStickerPickerOpened() {
        count("sticker_picker");
    }

    public void recordStickerAdded(Sticker sticker) {
        count("sticker_added");
        // Only the latest sticker's name is kept: each add overwrites it, while sticker_added
        // keeps counting.
        values.putString("last_sticker", sticker.getName());
    }

    public void recordBorderEditorOpened() {
        count("border_editor");
    }

    public void markBorderWidthChanged(boolean changed) {
        values.putBoolean("border_width_changed", changed);
    }

    public void markBorderCornerChanged(boolean changed) {
        values.putBoolean("border_corner_changed", changed);
    }

    public void markBorderColorChanged(boolean changed) {
        values.putBoolean("border_color_changed", changed);
    }

    public void markSpacingChanged(boolean changed) {
        values.putBoolean("spacing_changed", changed);
    }

    public void recordPhotoPickerOpened() {
        count("photo_picker");
    }

    public void markPagesChanged(boolean changed) {
        // The flag is stored under the key layout_changed, which is the name readers of the Bundle
        // see.
        values.putBoolean("layout_changed", changed);
    }

    public void recordCellReplaced() {
        count("cell_replaced");
    }

    public void recordMediaEditorOpened() {
        count("media_editor");
    }

    public void recordSaved() {
        count("save");
    }

    public void recordPublished() {
        count("publish");
    }

    public void recordPhotoCount(int count) {
        // This overwrites rather than counts, so only the last count reported stays.
        values.putInt("photo_count", count);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("collage edits");
        // The pairs follow the Bundle's key set order, not the order in which the calls were made.
        for (String key : values.keySet()) {
            text.append(' ').append(key).append('=').append(values.get(key));
        }
        return text.toString();
    }
}
