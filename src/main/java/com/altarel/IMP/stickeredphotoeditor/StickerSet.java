package com.altarel.IMP.stickeredphotoeditor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The overlays (stickers) put on a stickered photo, bottom first, in the order they are drawn.
 * Written to and read from the story's saved theme: each overlay's type, then its fields.
 */
public class StickerSet {

    private final List<StickeredPhotoOverlay> overlays = new ArrayList<>();

    public StickerSet() {
    }

    public StickerSet(StickerSet other) {
        overlays.addAll(other.overlays);
    }

    public StickerSet(ObjectInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            StickeredPhotoOverlay.Type type = StickeredPhotoOverlay.Type.values()[in.readInt()];
            if (type == StickeredPhotoOverlay.Type.STICKER) {
                overlays.add(new StickerOverlay(in));
            }
        }
    }

    public void writeTo(ObjectOutputStream out) throws IOException {
        out.writeInt(overlays.size());
        for (StickeredPhotoOverlay overlay : overlays) {
            out.writeInt(overlay.getType().ordinal());
            overlay.writeToStream(out);
        }
    }

    public List<StickeredPhotoOverlay> getOverlays() {
        return overlays;
    }

    public void addOverlay(StickeredPhotoOverlay overlay) {
        overlays.add(overlay);
    }

    public void removeOverlay(StickeredPhotoOverlay overlay) {
        overlays.remove(overlay);
    }

    /** Moves the overlay on top of the others; false when it already was. */
    public boolean bringToFront(StickeredPhotoOverlay overlay) {
        int index = overlays.indexOf(overlay);
        if (index < 0 || index == overlays.size() - 1) {
            return false;
        }
        overlays.remove(index);
        overlays.add(overlay);
        return true;
    }
}
