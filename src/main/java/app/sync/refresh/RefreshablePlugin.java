/*
 * Declares what every registered sync source exposes to the rest of the client: its storage
 * tables, cursors and queries over them, sync state flags, UI metadata and the
 * RefreshablePluginConfig that holds its persisted settings. SourceRegistry keeps implementations
 * keyed by getId and orders them by getSourceType. Two default methods derive state from
 * elsewhere: isEnabled reads the config object, and isLocalSource compares against the
 * controller's connector.
 */
package app.sync.refresh;

import app.mediametadata.MetadataExtractor;
import app.mediasource.MediaSourceQuery;

import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.ItemTextFormatter;
import com.gallavio.client.source.TableChangeListener;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.sync.SyncSource;

import app.screen.ScreenResult;

import java.util.Map;
import java.util.Vector;

import scanning.SourceScanner;
import ui.SelectionMode;

public interface RefreshablePlugin {
    SyncSource getSyncSource();

    boolean supportsThumbnails();

    String getDisplayName();

    ScreenResult getSettings();

    Map<String, String> getExtras();

    MediaSourceQuery createCursor(Table table);

    boolean isVisible();

    String getName();

    ThumbnailsGridView.LayoutType getLayoutType();

    /** Whether the items can be played on a cast device; media sources say yes. */
    default boolean isRemotePlaySupported() {
        return false;
    }

    String getUri();

    String getLabelType();

    SelectionMode getTransport();

    /**
     * SourceRegistry's sorted enumerations order sources by this value, lowest type first.
     */
    int getSourceType();

    ItemTextFormatter getSource();

    RefreshablePluginConfig getConfig();

    /**
     * Used as the key in SourceRegistry's id map and as the suffix of every setting key in
     * RefreshablePluginConfig, so it must stay stable for a source.
     */
    int getId();

    String[] getSyncModes();

    boolean isSyncable();

    boolean isRefreshing();

    boolean isMultiSelect();

    ScreenResult getStorage();

    String getSourceFilter();

    String getSourceUri();

    ItemPreviewDownloader createEngine(StorageRecord record);

    TableChangeListener getSourceProvider();

    MediaSourceQuery buildQuery(Table table);

    Vector<String> getAllowedExtensions();

    int getItemStatus(int sortMode);

    Table getMetadataTable();

    Table getActiveTable();

    Table getTable();

    boolean isSyncEnabled();

    default boolean isEnabled() {
        // The enabled flag lives in the config object, so enabling or disabling goes through
        // RefreshablePluginConfig.setEnabled and is persisted with it.
        return getConfig().isEnabled();
    }

    Vector<String> getPendingOrigins();

    boolean isReadOnly();

    /** True for the registry's local (family) source. */
    default boolean isLocalSource() {
        // This is an identity comparison, so it is true only for the exact instance the connector
        // returns, and it needs the Controller singleton and its connector to be set up before it
        // is called.
        return this == com.gallavio.client.controller.Controller.getInstance().getConnector().getLocalSource();
    }

    boolean isPaused();

    boolean isDirty();

    boolean isRunning();

    boolean isSynced();

    MediaSourceQuery createSortedView(Table table, ThumbnailsGridViewController.ViewOrder viewOrder);

    ItemPlayer getItemPlayer();

    SapiSyncTask getSyncHandler();

    boolean isSearchable();

    MetadataExtractor createAdapter(StorageRecord record);

    SourceScanner getFilter();
}
