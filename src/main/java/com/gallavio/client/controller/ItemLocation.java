/*
 * Resolves where a media item can be read from by building a FileLocation from the item's stored
 * row in the plugin's active table. The row and the location are both loaded lazily: locations
 * starts as the emptyItem sentinel, and getLocations builds it on first use. refreshUrls asks the
 * plugin's sync source, when it is an ItemMetadataRefresher, for playback info, then reloads the
 * row and rebuilds the location with that info. reset does the same without new playback info.
 */
package com.gallavio.client.controller;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;
import com.gallavio.util.TupleUtils;

///
/// When needed it reloads the item itself and its associated locations
public class ItemLocation {

    // Static representation of all the locations referred to this item
    private FileLocation locations;
    /**
     * Null until first loaded. It stays null when the row is not found, so each getMetadata call
     * tries the lookup again.
     */
    private StorageRecord metadata = null;

    private Long itemId;
    private RefreshablePlugin plugin;
    private Table table;

    //Holder of transcoded state
    private PlaybackInfo transcoded = null;
    /**
     * For EMPTY, reloadMetadata keeps the row null, so its locations never leave the sentinel, and
     * its refresher is null.
     */
    public static final ItemLocation EMPTY = new ItemLocation(null, null);

    /**
     * Initialized with the other fields before the constructor body runs, so plugin is still null
     * when its BaseLocation constructor calls setMediaItem. Identity with this object marks
     * locations as not yet resolved.
     */
    public final DefaultLocation emptyItem = new DefaultLocation(null, null, null, -1l);

    private final ItemMetadataRefresher refresher;

    // Placeholder location used until the real locations are resolved
    protected class DefaultLocation extends BaseLocation {
        public DefaultLocation(String localPath, String localPathUrl, String remoteUrl, Long itemId){
            super(localPath, localPathUrl, remoteUrl, itemId);
        }
    }

    // Location bound to the plugin of this item
    public abstract class BaseLocation extends FileLocation {
        /**
         * Tags the location with the enclosing item's plugin.
         */
        public BaseLocation(String localPath, String localPathUrl, String remoteUrl, long itemId) {
            super(localPath, localPathUrl, remoteUrl, itemId);
            setMediaItem(ItemLocation.this.plugin);
        }
    }

    public ItemLocation(Long itemId, RefreshablePlugin plugin) {
        this.locations = emptyItem;
        this.itemId = itemId;
        this.plugin = plugin;
        if(plugin != null && plugin.getSyncSource() instanceof ItemMetadataRefresher){
            this.refresher = (ItemMetadataRefresher) plugin.getSyncSource();
        } else {
            refresher = null;
        }
    }

    /**
     * Caches the active table on first use. needsRefresh reads the field directly, so a
     * getMetadata call must come before it.
     */
    private Table getTable(){
        if(table==null) {
            table = plugin.getActiveTable();
        }
        return table;
    }

    /**
     * A null stored mime falls back to the transcoded info's valid mime type, which only
     * refreshUrls sets.
     */
    private String getMime(StorageRecord item) {
        String storedMimeType = item.getString(item.getColumnIndex("mime"));
        if(storedMimeType == null && transcoded != null){
            storedMimeType = transcoded.getValidMimeType();
        }
        return storedMimeType;
    }

    /**
     * A row needs refreshing only when its guid column is not null.
     */
    private boolean needsRefresh(StorageRecord item) {
        return !item.isNull(table.getColumnIndex("guid"));
    }

    public FileLocation getLocations() {
        // In case the locations have never been resolved fills them now,
        // otherwise just return the previously resolved value
        if(locations == emptyItem) {
            updateLocations(null);
        }
        return locations;
    }

    public Long getItemId() {
        return itemId;
    }

    public RefreshablePlugin getPlugin() {
        return plugin;
    }

    public StorageRecord getMetadata() {
        // Lazily load metadata first call, again only for existing items
        if(metadata == null) {
            reloadMetadata();
        }
        return metadata;
    }

    public void setLocations(FileLocation locations) {
        this.locations = locations;
    }

    /**
     * For an AbstractSource plugin, availability is checked against the resolved locations; any
     * other non-null plugin counts as remote.
     */
    public boolean hasRemoteItem() {
        return plugin instanceof AbstractSource ? plugin == null ? false : ((AbstractSource) plugin).isAvailableFor(getLocations()) :
                plugin == null ? false : true;
    }

    public void reset() {
        reloadMetadata();
        updateLocations(null);
    }

    public void refreshUrls() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.debug("ItemLocation", "Refreshing urls from server for item "+toString());
        }
        if (refresher != null) {
            if(TupleUtils.isDeleted(getMetadata()) || !needsRefresh(getMetadata())) {
                //Item is deleted or doesn't need refresh no need to push metadata again.
                return;
            }
            transcoded = refresher.getStatusController(getMetadata());
            LogUtils.info("ItemLocation","xcoded is " + transcoded);
            // The row is reloaded after the refresher call, so the rebuilt location reads the row
            // as stored after that call.
            reloadMetadata();
            updateLocations(transcoded);
        } else {
            LogUtils.warn("ItemLocation", "null itemmetadatarefreher, unable to refresh metadata");
        }
    }

    /**
     * With a null argument the current location's transcoding is kept; otherwise the new one
     * replaces it. Returns without change when no row is found.
     */
    protected void updateLocations(PlaybackInfo transcoded) {
        StorageRecord metadata = getMetadata();
        if(metadata == null) {
            return;
        }
        PlaybackInfo xcoded = null;
        if (transcoded == null) {
            xcoded = locations.transcoding;
            LogUtils.info("ItemLocation", "Keeping current xcoded");
        } else {
            xcoded = transcoded;
        }
        if (LogUtils.isLoggable(2)) {
            LogUtils.info("ItemLocation", "refreshLocationsFromTuple with xcoded = " + locations.transcoding);
        }
        String mime = getMime(metadata);

        FileLocation location = FileLocation.fromStorage(metadata)
                .setTranscoding(xcoded)
                .setStoredMimeType(mime)
                .setMediaItem(plugin);
        setLocations(location);
    }

    protected void reloadMetadata() {
        // Compared by identity, so only the shared EMPTY skips the lookup.
        if (this == EMPTY) {
            metadata = null;
        } else{
            metadata = MediaMetadataUtils.getItemByKey(itemId, getTable());
        }
    }

    /**
     * Reads the locations field directly, so printing never triggers resolution.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(" id:        ").append(getItemId()).append('\n');
        sb.append(" full item: ").append(locations).append('\n');
        return sb.toString();
    }
}
