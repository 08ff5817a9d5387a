package com.altarel.IMP.stickeredphotoeditor;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.Story;

import logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A story that holds a photo with stickers.
 */
public class StickeredPhoto extends Story
{
    // Public constructors
    
    /**
     * Constructs a stickered photo.
     * @param item The representative media item
     */
    public StickeredPhoto(MediaItem item)
    {
        this(item, createLayoutFromItems(Arrays.asList(item)), 16, 0);
    }

    // Public properties

    /**
     * Gets the stickered photo layout.
     * @return The stickered photo layout
     */
    public PhotoLayout getLayout()
    {
        if (m_layout == null) {
            byte[] serializedLayout = getValueForBlobProperty(themeProperty);
            if (serializedLayout != null) {
                try {
                    m_layout = decodeLayout(serializedLayout);
                } catch (Exception ex) {
                    // Clearing the blob stops the same bad bytes from being parsed and logged on
                    // every call. The layout is then rebuilt from the items below, and the next
                    // save writes a new blob.
                    Logger.error(LOG_TAG, "corrupted layout", ex);
                    // prevent repeating parsing exceptions
                    setValueForBlobProperty(themeProperty, null);
                }
            }
        }
        if (m_layout == null) {
            m_layout = createLayoutFromItems(getItems());
        }
        return m_layout;
    }

    /**
     * Gets the stickers.
     * @return Gets the stickers
     */
    public StickerSet getStickers()
    {
        // Decoding the saved layout also fills m_stickers, so the blob is read only while the
        // layout is still unloaded. Once a layout exists, a missing sticker set is replaced with
        // an empty one.
        if (m_stickers == null && m_layout == null) {
            getLayout();
        }
        if (m_stickers == null) {
            m_stickers = new StickerSet();
        }
        return m_stickers;
    }

    // Public methods
    
    /**
     * Resets the stickered photo.
     */
    public void reset()
    {
        clearSavedLayout();
        setSceneCount(1);
    }
    
    /**
     * Clears the layout as it was saved with the stickered photo.
     */
    public void clearSavedLayout()
    {        
        setValueForBlobProperty(themeProperty, null);
    }

    /**
     * Prepares for saving.
     */
    @Override
    public void prepareForSave()
    {
        setOwnerID(AppConfig.getSubscriberId());
        if (m_layout != null) {
            byte[] oldValue = getValueForBlobProperty(themeProperty);
            // Only a cleared or empty blob is rewritten, so in-memory edits are persisted only
            // after reset() or clearSavedLayout(). If encoding fails, the old value stays and the
            // error is only logged.
            if (oldValue == null || oldValue.length == 0) {
                try {
                    byte[] serializedLayout = encodeLayout(m_layout, getStickers());
                    setValueForBlobProperty(themeProperty, serializedLayout);
                } catch (Exception ex) {
                    Logger.error(LOG_TAG, "unable to save layout", ex);
                }
            }
        }
    }

    /**
     * Gets a value that indicates if the story is playable.
     * @return True if the story is playable, false otherwise.
     */
    @Override
    public final boolean isPlayable()
    {
        return true;
    }

    @Override
    public final boolean isStickeredPhoto()
    {
        return true;
    }

    // Protected

    /**
     * Creates a stickered photo.
     * @param item The representative item
     * @param layout The initial layout
     * @param subtype The group subtype, 2 (event) or 16 (ad hoc)
     * @param flags The group flags
     */
    protected StickeredPhoto(MediaItem item, PhotoLayout layout, int subtype, int flags)
    {
        super(null, null, false);
        // Only subtype 2 (event) or 16 (ad hoc) is accepted. The switch below relies on this, so
        // its default case cannot be reached.
        if (subtype != 2 && subtype != 16) {
            throw new IllegalArgumentException();
        }
        setGroupType(32);
        setGroupSubtype(subtype);
        addMediaItem(item);
        m_layout = new PhotoLayout(layout);
        // reset() clears any saved blob and sets the scene count to 1, so the new layout is
        // encoded on the first save.
        reset();
        m_stickers = new StickerSet();
        clearSavedLayout();
        
        // Update the fields we need to update
        Date currentDate = new Date();
        setReleaseDate(currentDate);
        setLastModificationDate(currentDate);
        String persistentID;
        setDeviceID(DeviceManager.getInstance().findDeviceByType(1).getDeviceId());
        
        setFlags(flags);
        switch (subtype) {
            case 2: {
                boolean isTrip = ((flags & 0x800) != 0);
                long groupNumber = MediaItemGroup.getGroupStartDateNumber(this);
                persistentID = (isTrip ? "stickp://trip/" : "stickp://event/") + groupNumber;
                break;
            }
            case 16: {
                // The ad hoc ID is the creation time in milliseconds, so it is only as distinct as
                // that clock.
                persistentID = "stickp://adhoc/" + System.currentTimeMillis();
                break;
            }
            default: {
                throw new AssertionError();
            }
        }
        setPersistentID(persistentID);
        setGlobalPersistentID(persistentID);
        setArtworkURL(ImageManager.createArtworkURL(this, currentDate.getTime()));
    }

    /**
     * Initializes a new stickered photo object with the content from another stickered photo.
     * @param stickeredPhoto - The stickered photo to initialize the new stickered photo with.
     */
    public StickeredPhoto(StickeredPhoto stickeredPhoto)                    
    {
        super(stickeredPhoto.getItems(), stickeredPhoto.getAllProperties(), true);
        
        setGroupType(32);
        setGroupSubtype(stickeredPhoto.getGroupSubtype());
        
        // The layout and stickers are copied, not shared, so edits to this photo do not reach the
        // source. Reading them may make the source decode its own blob.
        m_layout = new PhotoLayout(stickeredPhoto.getLayout());
        m_stickers = new StickerSet(stickeredPhoto.getStickers());
    }

    public StickeredPhoto(PropertyMap map, boolean readOnly)
    {
        super(null, map, readOnly);
    }

    public StickeredPhoto(long id, boolean readOnly, PropertyMap properties, PropertySet childProperties)
    {
        super(id, readOnly, properties, childProperties);
        setGroupType(32);
    }

    // Private methods

    /**
     * Finds a media item by its global persistent id.
     * @param globalPersistentID The item global persistent id
     * @return The item, or null if not found.
     */
    public MediaItem findItemByGlobalID(String globalPersistentID)
    {
        // This is a linear scan that returns the first match or null. Every item must have a
        // non-null global persistent ID.
        for (MediaItem item : getItems()) {
            if (item.getGlobalPersistentID().equals(globalPersistentID)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Updates the layout with current media items.
     * @param layout The layout to update
     * @param stickerPersistentIDs The sticker identifiers
     * @return The updated layout
     */
    private PhotoLayout reconcileLayout(PhotoLayout layout, String[] stickerPersistentIDs)
    {
        PhotoLayout updatedLayout = layout;
        List<MediaItem> currentItems = getItems();
        
        // maps the potential items, starting with all the story items
        HashMap<String, MediaItem> itemsByGlobalID = new HashMap<String, MediaItem>(currentItems.size());
        for (MediaItem item : currentItems) {
            itemsByGlobalID.put(item.getGlobalPersistentID(), item);
        }
        
        // remove the used stickers to recompute which ones are still available after stickers are associated with items
        for (int i = 0; i < stickerPersistentIDs.length; i++) {
            itemsByGlobalID.remove(stickerPersistentIDs[i]);
        }
        
        // associate items to stickers
        boolean layoutReset = false;
        for (int i = 0; i < stickerPersistentIDs.length; i++) {
            // A missing ID takes an arbitrary unused item from the pool, since HashMap order is
            // unspecified. If the pool is empty, the loop stops and the layout is flagged for
            // reset.
            MediaItem item = findItemByGlobalID(stickerPersistentIDs[i]);
            if (item == null) {
                if (itemsByGlobalID.isEmpty()) {
                    // layout reset
                    layoutReset = true;
                    break;
                }
                // sticker has been removed or not found, let's find another item for the layout
                item = itemsByGlobalID.values().iterator().next();
                itemsByGlobalID.remove(item.getGlobalPersistentID());
            }
            // The layout has a single cell, so each pass overwrites the same cell and the last ID
            // wins.
            layout.getCell().item = item;
        }
        
        // A reset rebuilds the layout only when more than one ID was stored. With a single ID, the
        // decoded layout is returned as is.
        if (layoutReset && stickerPersistentIDs.length > 1) {
            // regenerate layout
            ArrayList<MediaItem> stickers = new ArrayList<MediaItem>(stickerPersistentIDs.length);
            for (int i = 0; i < stickerPersistentIDs.length; i++) {
                MediaItem item = findItemByGlobalID(stickerPersistentIDs[i]);
                if (item != null) {
                    stickers.add(item);
                }
            }
            if (stickers.isEmpty()) {
                updatedLayout = createDefaultLayout();
            } else {
                updatedLayout = createLayoutFromItems(currentItems);
            }
        }
        
        return updatedLayout;
    }

    private PhotoLayout createDefaultLayout()
    {
        return new PhotoLayout(1.0f);
    }

    private static PhotoLayout createLayoutFromItems(List<MediaItem> items)
    {
        PhotoLayout layout = new PhotoLayout(1.0f);
        LayoutCell cell = layout.getCell();
        // Throws if items is empty. Only the first item is placed, with all bounds set to zero.
        cell.item = items.get(0);
        cell.setBounds(0.0, 0.0, 0.0, 0.0);
        return layout;
    }

    /**
     * The read order must match encodeLayout exactly: sticker set, layout, ID count, then (index,
     * ID) pairs.
     */
    private PhotoLayout readLayout(ObjectInputStream ois) throws IOException
    {
        // read the stickers and the layout
        m_stickers = new StickerSet(ois);
        
        PhotoLayout photoLayout = new PhotoLayout(ois);
        
        // read the sticker info
        int count = ois.readInt();
        String[] stickerPersistentIDs = new String[count];
        for (int i = 0; i < count; i++) {
            // Each index must be below count, or the array store throws. An index that repeats
            // leaves another slot null.
            int index = ois.readInt();
            stickerPersistentIDs[index] = ois.readUTF();
        }
        return reconcileLayout(photoLayout, stickerPersistentIDs);
    }

    /**
     * Decodes a binary encoded layout.
     * @param serializedLayout The binary encoded layout
     * @return The layout
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private PhotoLayout decodeLayout(byte[] serializedLayout) throws IOException, ClassNotFoundException
    {
        PhotoLayout result = null;
        ObjectInputStream ois = null;
        try {
            // read the layout parameters from a binary stream
            ois = new ObjectInputStream(new ByteArrayInputStream(serializedLayout));
            int version = ois.readInt();
            // Only format version 1 is accepted. Any other value throws, which getLayout treats as
            // a corrupted layout.
            if (version != 1) {
                throw new IOException("unknown photo stickered: " + version);
            }
            // decode the layout, potentially reconcile the layout against an updated set of items
            result = readLayout(ois);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                    // ignored
                }
            }            
        }
        return result;
    }

    private byte[] encodeLayout(PhotoLayout layout, StickerSet stickerSet) throws IOException
    {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        byte[] serializedLayout = null;
        try {
            // flatten the layout parameters in a binary stream
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            int version = 1;
            oos.writeInt(version);
            
            // Write the sticker set
            stickerSet.writeTo(oos);
            
            // Write the layout
            layout.writeTo(oos);
            
            // Write the sticker info, so the layout can be reconciled against the current set of items
            int cellCount = 1;
            oos.writeInt(cellCount);
            for (int i = 0; i < cellCount; i++) {
                LayoutCell cell = layout.getCell();
                MediaEntity item = cell.item;
                String globalPersistentID = item != null ? item.getGlobalPersistentID() : "";
                oos.writeInt(i);
                oos.writeUTF(globalPersistentID);
            }
            // ObjectOutputStream buffers its writes, so it is closed before toByteArray() to push
            // every byte into baos. The close in finally covers the exception path.
            oos.close();
            serializedLayout = baos.toByteArray();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }
        return serializedLayout;
    }


    /**
     * Key of the blob property that holds the encoded sticker set and layout: the story's THEME
     * column (properties match by instance, so a second "THEME" would never be stored).
     */
    public static final MediaProperty themeProperty = Story.themeProperty;

    // fields
    
    private PhotoLayout m_layout;
    private StickerSet m_stickers;

    // constants
    
    private static final String LOG_TAG = "RP-Collage";
}
