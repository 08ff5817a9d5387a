package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.Story;

/**
 * A photo collage the user made: a group of the media library of group type 16.
 */
public class PhotoCollage extends Story {

    public PhotoCollage(long objectID, boolean valid, PropertyMap valueMap, PropertySet changedKeys) {
        super(objectID, valid, valueMap, changedKeys);
        setGroupType(16);
    }
}
