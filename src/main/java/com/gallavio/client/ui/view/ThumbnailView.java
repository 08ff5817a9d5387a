/*
 * Contract for a thumbnail cell that shows one StorageRecord. It covers image bounds and content,
 * selection state, download marks and click listeners. Image-setting calls take a ThumbnailHandle,
 * which ties a binding to an item id. The handle stays active until deactivate is called, and
 * callers can check isActive to tell whether that binding still applies.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.label.model.Point;

import media.MediaItem;

import app.sync.refresh.RefreshablePlugin;

import ui.ThumbnailClickListener;
import ui.ThumbnailLongClickListener;

public interface ThumbnailView {

    /**
     * Holder object that associates a specific item id with a specific binding. The handle starts active and can be
     * deactivated.
     */
    public static class ThumbnailHandle {
        
        /**
         * volatile so that a deactivate call on one thread is seen by isActive on another thread
         * without extra locking.
         */
        private volatile boolean active;
        
        /**
         * A boxed Long, so it can hold null. It is set only in the constructor.
         */
        private Long itemId;
        
        public ThumbnailHandle(Long itemId) {
            this.itemId = itemId;
            active = true;
        }

        public Long getItemId() {
            return itemId;
        }

        public void deactivate() {
            active = false;
        }
        
        public boolean isActive() {
            return active;
        }
        
    }
    
    public enum DownloadMarkStatus {
        NONE,
        SCHEDULED_FOR_DOWNLOAD,
        DOWNLOADING
    }

    void setThumbBounds(Point topLeft, Point bottomRight);

    boolean hasThumbnail(String path);

    @Deprecated
    void setLegacyThumbnail(StorageRecord item, RefreshablePlugin plugin);


    void attachThumbnail(String path, ThumbnailHandle handle);

    void setThumbnailImage(MediaItem item, ThumbnailHandle handle);
    
    StorageRecord getItem();
    
    Long getItemId();
    
    int getThumbHeight();
    
    int getThumbWidth();
    
    Object getThumbnailView();
    
    /**
     * Hands out a handle for the given item id, to be passed to attachThumbnail or
     * setThumbnailImage.
     */
    ThumbnailHandle acquireHandle(Long itemId);
    
    /**
     * NONE, SCHEDULED_FOR_DOWNLOAD and DOWNLOADING are the only mark states.
     */
    void setMarkStatus(DownloadMarkStatus markStatus);
    
    boolean isItemSelected();
    
    void setItemSelected(boolean selected);
    
    void setMarksEnabled(boolean enabled);
    
    void setOnClickListener(ThumbnailClickListener listener);
    
    void setOnLongClickListener(ThumbnailLongClickListener listener);
}
