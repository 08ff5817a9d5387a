package com.altarel.IMP.medialibrary;

/**
 * A group of the library of group type 2: an album.
 */
public class AlbumGroup extends MediaItemGroup {

    public AlbumGroup(long objectID, boolean valid, PropertyMap valueMap, PropertySet changedKeys) {
        super(objectID, valid, valueMap, changedKeys);
    }

    @Override
    public boolean isAlbum() {
        return true;
    }
}
