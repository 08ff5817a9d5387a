package com.altarel.realtimes;

/**
 * A cursor over the media items a story is made from: moveToFirst, then moveToNext until it
 * returns false, reading getMediaItem at each position.
 */
public interface MediaItemProvider {

    MediaItem getMediaItem();

    boolean moveToFirst();

    boolean moveToNext();
}
