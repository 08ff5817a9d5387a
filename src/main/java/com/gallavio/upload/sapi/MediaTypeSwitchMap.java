package com.gallavio.upload.sapi;

import com.gallavio.media.model.Item;

public final class MediaTypeSwitchMap {
    // Case number of each media type, indexed by the type's ordinal
    public static final int[] MEDIA_TYPE_CASES = new int[Item.MediaType.values().length];

    static {
        MEDIA_TYPE_CASES[Item.MediaType.Picture.ordinal()] = 1;
        MEDIA_TYPE_CASES[Item.MediaType.Video.ordinal()] = 2;
        MEDIA_TYPE_CASES[Item.MediaType.File.ordinal()] = 3;
        MEDIA_TYPE_CASES[Item.MediaType.Music.ordinal()] = 4;
    }
}
