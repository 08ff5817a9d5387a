package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.Story;

import java.util.Date;
import java.util.List;

/**
 * A photo collage the user made: a group of the media library of group type 16, with the layout
 * its items are arranged in and the stickers laid over it.
 */
public class PhotoCollage extends Story {

    private InfoListener layout;
    private FileDeleteHandler overlays = new FileDeleteHandler();

    public PhotoCollage(long objectID, boolean valid, PropertyMap valueMap, PropertySet changedKeys) {
        super(objectID, valid, valueMap, changedKeys);
        setGroupType(16);
    }

    /** A new collage of the items, in the first layout StoryFactory makes for them. */
    public PhotoCollage(List<MediaItem> items, int groupSubtype) {
        super(items, null, true);
        setGroupType(16);
        setGroupSubtype(groupSubtype);
        layout = StoryFactory.getInstance().createLayout(items);
    }

    /** A copy: same values and items, its own layout and overlays. */
    public PhotoCollage(PhotoCollage other) {
        super(other.getObjectID(), other.isValid(), new PropertyMap(other.getValues()), null);
        for (MediaItem item : other.getItems()) {
            addMediaItem(item);
        }
        layout = new InfoListener(other.layout);
        overlays = new FileDeleteHandler(other.overlays);
    }

    public InfoListener getLayout() {
        return layout;
    }

    public void setLayout(InfoListener layout) {
        this.layout = layout;
    }

    public FileDeleteHandler getOverlays() {
        return overlays;
    }

    /** Adds the items the collage doesn't hold yet. */
    public void addMediaItems(List<MediaItem> items) {
        for (MediaItem item : items) {
            if (!getItems().contains(item)) {
                addMediaItem(item);
            }
        }
    }

    public void markChanged() {
        setLastModificationDate(new Date());
    }

    public int getPhotoCount() {
        int count = 0;
        for (MediaItem item : getItems()) {
            if (item.isPhoto()) {
                count++;
            }
        }
        return count;
    }
}
