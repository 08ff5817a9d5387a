package app.sync.refresh;

import app.filter.SourceFilter;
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

/**
 * Contract a media source exposes to the sync, refresh and registry code. SourceRegistry treats
 * these getters as always answering: it calls getConfig().isEnabled() without a null check.
 */
public interface RefreshablePlugin {
    SyncSource getSyncSource();

    boolean supportsUpload();

    String getDisplayName();

    ScreenResult getDetailsScreenResult();

    Map<String, String> getProperties();

    MediaSourceQuery createDefaultQuery(Table table);

    boolean isVisible();

    String getName();

    ThumbnailsGridView.LayoutType getLayoutType();

    String getLabel();

    SelectionMode getSelectionMode();

    Table getMediaTable();

    /**
     * SourceRegistry sorts by this value, and its enumerations return sources in ascending type
     * order.
     */
    int getSourceType();

    ItemTextFormatter getItemTextFormatter();

    RefreshablePluginConfig getConfig();

    /**
     * The id is the suffix of every settings key RefreshablePluginConfig stores for this source,
     * and it is also the key in SourceRegistry.
     */
    int getId();

    String[] getSupportedFormats();

    boolean isSyncable();

    boolean isRefreshable();

    boolean isSharable();

    ScreenResult getScreenResult();

    SourceFilter getSourceFilter();

    String getTag();

    ItemPreviewDownloader createPreviewDownloader(StorageRecord record);

    TableChangeListener getTableChangeListener();

    MediaSourceQuery createFullQuery(Table table);

    Vector<String> getFolderNames();

    int getSortOrder(int sortMode);

    Table getMetadataTable();

    Table getActiveTable();

    Table getTable();

    boolean isSyncEnabled();

    Vector<String> getPendingOrigins();

    boolean isEditable();

    MediaSourceQuery createQuery(Table table, ThumbnailsGridViewController.ViewOrder viewOrder);

    ItemPlayer getItemPlayer();

    SapiSyncTask getSapiSyncTask();

    boolean isSearchable();

    MetadataExtractor createMetadataExtractor(StorageRecord record);

    SourceScanner getFilter();
}
