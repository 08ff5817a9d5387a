/*
 * Creates a ThumbnailSlots set from a caller-supplied template string.
 */
package ui;

public interface ThumbnailSlotFactory {
    ThumbnailSlots createSlots(String template);
}
