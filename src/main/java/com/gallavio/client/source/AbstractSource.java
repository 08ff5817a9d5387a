/*
 * Serves as the base for media sources plugged into the refresh framework: a subclass supplies the
 * query cursor, root folder, sync timestamps and the three factory hooks for sync config, plugin
 * config and sync source. The constructor stores only the id and name, so initialize must run
 * next. It pulls the controller's services into the protected fields and then builds config, sync
 * source and player, in that order. Most RefreshablePlugin methods return fixed defaults (null,
 * false or an empty result) for subclasses to override. The filtered and time-based queries funnel
 * into query, whose base version returns a new EmptyStorageCursor.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DummyItemPlayer;
import com.gallavio.client.controller.EmptyStorageCursor;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;

import scanning.SourceScanner;
import app.mediasource.MediaSourceQuery;
import messages.MessageLookup;
import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.RefreshablePluginConfig;
import sapi.SapiFactory;
import app.screen.ScreenResult;
import sync.SyncAnchor;
import ui.ItemListView;
import ui.SelectionMode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.joda.time.DateTime;

public abstract class AbstractSource implements RefreshablePlugin {

    private String type;
    private int pos;
    private SyncSource syncSource;
    private RefreshablePluginConfig config;
    private ItemPlayer player;

    @Override
    public abstract TableChangeListener getSourceProvider();

    public abstract ScreenResult getRootFolder();

    @Override
    public ScreenResult getSettings() {
        // Settings reuse the root folder screen, so overriding getRootFolder changes both.
        return getRootFolder();
    }

    public abstract HashMap<String, Long> getLastSyncTimes();

    protected Controller controller;
    protected MessageLookup storage;
    protected Customization customization;
    protected Configuration configuration;

    private int sourceId;
    private String name;

    public AbstractSource(int sourceId, String name) {
        this.sourceId = sourceId;
        this.name = name;
    }

    @Override
    public SyncSource getSyncSource() {
        return syncSource;
    }

    @Override
    public abstract MediaSourceQuery createCursor(Table table);

    @Override
    public MediaSourceQuery buildQuery(Table table) {
        return createCursor(table);
    }

    protected ItemPlayer createPlayer() {
        // Reads the configuration field, so it only gets a value after initialize has set it.
        return new DummyItemPlayer(this, configuration);
    }

    public Collection<ExtensionsFilter> getExtensionsFilters() {
        // Returns the shared immutable empty list, so callers cannot add filters to it and
        // subclasses with filters must override.
        return Collections.EMPTY_LIST;
    }

    protected FolderTable getSettings2() {
        // Dereferences controller, which only initialize sets; calling this earlier throws a
        // NullPointerException.
        return controller.getConnector().getFileSource().getFolderTable();
    }

    public RecordCursor queryByTime(DateTime dateTime) {
        return new EmptyStorageCursor();
    }

    public RecordCursor queryWithFilter(String[] columns, String order, boolean ascending, String keywordFilter, boolean matchAny) {
        // Wraps the single sort column in an ordered map and passes -1L as the limit; for example,
        // order "_id" with ascending true gives {"_id"=true}.
        LinkedHashMap<String, Boolean> sortMap = new LinkedHashMap<>();
        sortMap.put(order, ascending);
        return query(columns, sortMap, keywordFilter, matchAny, -1L);
    }

    public RecordCursor query(String[] columns, LinkedHashMap<String, Boolean> orderMap, String keywordFilter, boolean matchAny, long limit) {
        // Ignores every argument; subclasses with stored items override this so that
        // queryWithFilter and hasItems can return rows.
        return new EmptyStorageCursor();
    }

    protected int indexOfSource(String str, Customization customization) {
        // Finds the position of str in the customized UI order and falls back to sourceId when no
        // order is configured. When str is absent, the loop runs off the end and returns
        // sources.length, for example 3 for a three-entry order.
        String[] sources = customization.getRefreshablesUiOrder();
        if (sources == null) {
            return this.sourceId;
        }

        int index;
        // The loop has an empty body and only advances index until it finds a match or reaches the
        // end.
        for (index = 0; index < sources.length && !sources[index].equals(str); index++);

        return index;
    }

    public boolean hasItems(Labels.Origin origin) {
        // Asks for one origin column ordered by _id with keyword "1"; only whether any row comes
        // back matters, and the cursor is closed before returning.
        RecordCursor cursor = queryWithFilter(new String[]{origin.toString()}, "_id", true, "1", false);
        boolean hasElements = cursor.hasMoreElements();
        cursor.close();
        return hasElements;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Order matters here. storage and customization must be set before type and pos are read. One
     * SourceConfig feeds both createConfig and createSyncSource. createPlayer runs last because the
     * default player takes configuration.
     */
    public void initialize(Controller controller) {
        this.controller = controller;
        this.storage = controller.getSourceManager();
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
        this.configuration.getCachedSource();

        // The display name is looked up in the source manager under the "type" key for this
        // source's name, and getDisplayName returns it unchanged.
        this.type = this.storage.getPairMessage("type", getName());
        // pos is what getSourceType reports, so the source type follows the UI order rather than
        // the id when an order is configured.
        this.pos = indexOfSource(getName(), customization);

        SourceConfig syncConfig = createSyncConfig();
        this.config = createConfig(syncConfig);
        this.syncSource = createSyncSource(syncConfig);
        this.player = createPlayer();
    }

    @Override
    public String getDisplayName() {
        return type;
    }

    public boolean isAvailableFor(FileLocation fileLocation) {
        // Ignores the location, so availability depends only on isSelectable, which is false
        // unless overridden.
        return isSelectable();
    }

    public boolean hasSyncSource() {
        // syncSource stays null until initialize runs, and also whenever createSyncSource returns
        // null, so isSyncable is false in both cases.
        return syncSource != null;
    }

    @Override
    public boolean isSyncable() {
        return hasSyncSource();
    }

    @Override
    public boolean isSynced() {
        // Follows isSyncEnabled, which is true by default, so every source reports itself as
        // synced unless it overrides either method.
        return isSyncEnabled();
    }

    @Override
    public int getSourceType() {
        return pos;
    }

    public void resetSyncState() {
        // The sync anchor and the config may each be null, so each step is skipped on its own; the
        // status is set and stored only when a config exists.
        SyncSource source = getSyncSource();
        if (source != null) {
            SyncAnchor sourceStatus = source.getSyncAnchor();
            if (sourceStatus != null) {
                sourceStatus.reset();
            }
        }
        RefreshablePluginConfig _config = getConfig();
        if (_config != null) {
            _config.setStatus(128);
            _config.storeConfig();
        }
    }

    @Override
    public ItemTextFormatter getSource() {
        // Only a sync source that is a SapiFactory is exposed as the formatter; any other sync
        // source, or none, yields null.
        return syncSource instanceof SapiFactory ? (SapiFactory) syncSource : null;
    }

    // RefreshablePlugin
    @Override
    public SelectionMode getTransport() {
        return null;
    }

    public boolean isSelectable() {
        return false;
    }

    @Override
    public Table getTable() {
        return null;
    }

    // RefreshablePlugin
    @Override
    public RefreshablePluginConfig getConfig() {
        return config;
    }

    @Override
    public int getId() {
        return sourceId;
    }

    @Override
    public int getItemStatus(int direction) {
        // Only directions 0 and 1 are accepted; any other value throws IllegalArgumentException.
        switch (direction) {
            case 0:
                return 205;

            case 1:
                return 203;
                
            default:
                throw new IllegalArgumentException("Invalid refresh direction " + direction);
        }
    }

    @Override
    public MediaSourceQuery createSortedView(Table table, ThumbnailsGridViewController.ViewOrder order) {
        // Ignores the requested order and returns the same result as createCursor unless a
        // subclass overrides it.
        return createCursor(table);
    }

    @Override
    public ItemPlayer getItemPlayer() {
        return this.player;
    }

    protected abstract SourceConfig createSyncConfig();

    protected abstract RefreshablePluginConfig createConfig(SourceConfig syncConfig);

    protected abstract SyncSource createSyncSource(SourceConfig syncConfig);

    public ItemListView getCustomSettings() {
        return null;
    }

    /** The source's own view, shown in its tab of the main screen; none unless a source has one. */
    public Object getSourceView() {
        return null;
    }

    @Override
    public SapiSyncTask getSyncHandler() {
        if (syncSource instanceof SapiFactory) {
            // Builds a new SapiSyncClient on every call, taking its configuration from the
            // controller singleton instead of from the configuration field.
            return ((SapiFactory) syncSource).createSyncTask(new SapiSyncClient(Controller.getInstance().getConfiguration()));
        } else {
            return null;
        }
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    public boolean isRunning() {
        return false;
    }

    public abstract boolean isRefreshing();

    public abstract boolean isReadOnly();

    public abstract boolean isDirty();

    public abstract String getPath();

    @Override
    public boolean isPaused() {
        return false;
    }

    public abstract Vector<String> getAllowedExtensions();

    @Override
    public ScreenResult getStorage() {
        return null;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public SourceScanner getFilter() {
        return null;
    }

    @Override
    public Table getActiveTable() {
        return null;
    }

    @Override
    public Table getMetadataTable() {
        // Follows getActiveTable, so a subclass that overrides only that method gets the same
        // table here too.
        return getActiveTable();
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public boolean supportsThumbnails() {
        return false;
    }

    @Override
    public String[] getSyncModes() {
        return null;
    }

    @Override
    public Map<String, String> getExtras() {
        return null;
    }

    @Override
    public boolean isSyncEnabled() {
        return true;
    }

}
