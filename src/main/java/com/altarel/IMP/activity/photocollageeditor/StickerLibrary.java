package com.altarel.IMP.activity.photocollageeditor;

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
}
