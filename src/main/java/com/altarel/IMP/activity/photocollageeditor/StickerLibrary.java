package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;

import java.util.ArrayList;

/**
 * The sticker groups the editors offer, as the cloud stickers manager last built them.
 */
public final class StickerLibrary {

    private static ArrayList<StickerGroup> stickerGroups = new ArrayList<>();

    private StickerLibrary() {
    }

    public static synchronized void setStickerGroups(ArrayList<StickerGroup> groups) {
        stickerGroups = groups;
    }

    public static synchronized ArrayList<StickerGroup> getStickerGroups() {
        return stickerGroups;
    }

    /** The first sticker of that name in the groups, or null (the stickered photo's and the collage's overlays). */
    public static synchronized Sticker findByName(String name) {
        for (StickerGroup group : stickerGroups) {
            for (Sticker sticker : group.getStickers()) {
                if (sticker.getName().equals(name)) {
                    return sticker;
                }
            }
        }
        return null;
    }
}
