/*
 * Stand-in for the RealTimes SDK's sticker group (the SDK can't be had): a named category of
 * stickers with the image path of its icon.
 */
package com.altarel.realtimes;

import java.util.ArrayList;

public class StickerGroup {
    private final String name;
    private final String iconPath;
    private final ArrayList<Sticker> stickers;

    public StickerGroup(String name, String iconPath, ArrayList<Sticker> stickers) {
        this.name = name;
        this.iconPath = iconPath;
        this.stickers = stickers;
    }

    public ArrayList<Sticker> getStickers() {
        return stickers;
    }
}
