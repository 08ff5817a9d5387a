package com.altarel.IMP.stickers.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A sticker category of the sticker service: its id, name, last change and the ids of its
 * stickers. Cached in Preferences, so it is serializable.
 */
public class StickerCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int id;
    public final String name;
    public final long modDate;
    public final ArrayList<Integer> stickerIds;

    public StickerCategory(int id, String name, long modDate, ArrayList<Integer> stickerIds) {
        this.id = id;
        this.name = name;
        this.modDate = modDate;
        this.stickerIds = stickerIds;
    }
}
