package com.altarel.IMP.medialibrary;

import java.util.List;

/**
 * A RealTimes video story: the items it is made of.
 */
public class RealTimesGroup extends Story {

    public RealTimesGroup(List<MediaItem> items, PropertyMap properties, boolean valid) {
        super(items, properties, valid);
    }

    @Override
    public boolean isVideoStory() {
        return true;
    }
}
