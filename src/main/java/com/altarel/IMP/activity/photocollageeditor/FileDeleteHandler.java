/*
 * Keeps overlays in an ArrayList in the order they were added, so the last added is drawn on top;
 * removal and lookup go by equals.
 */
package com.altarel.IMP.activity.photocollageeditor;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlays (stickers) laid over a collage, bottom first.
 */
public final class FileDeleteHandler {
    private final List<PhotoCollageOverlay> overlays;

    public FileDeleteHandler() {
        overlays = new ArrayList<>();
    }

    /**
     * Copies the list but not the overlays, which both lists then share.
     */
    public FileDeleteHandler(FileDeleteHandler other) {
        overlays = new ArrayList<>(other.overlays);
    }

    public void addOverlay(PhotoCollageOverlay overlay) {
        overlays.add(overlay);
    }

    public void removeOverlay(PhotoCollageOverlay overlay) {
        overlays.remove(overlay);
    }

    public boolean containsOverlay(PhotoCollageOverlay overlay) {
        return overlays.contains(overlay);
    }

    /**
     * The live list: changes made through it change this object.
     */
    public List<PhotoCollageOverlay> getOverlays() {
        return overlays;
    }
}
