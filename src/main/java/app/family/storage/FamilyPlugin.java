package app.family.storage;

import app.mediametadata.MetadataExtractor;

import app.platform.PlatformEnvironmentProvider;
import app.platform.ServiceLocator;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DummyItemPlayer;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.ItemTextFormatter;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.TableChangeListener;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilySyncSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Folder2;
import com.gallavio.util.Log;

import app.mediasource.MediaSourceQuery;

import app.screen.ScreenResult;

import app.sync.anchor.AnchorState;

import app.media.plugin.MediaTypePluginRegistry;

import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.RefreshablePluginConfig;

import scanning.SourceScanner;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import messages.MessageLookup;

import sapi.SapiFactory;

import ui.SelectionMode;

/**
 * {@link RefreshablePlugin} for the family source.
 */
public class FamilyPlugin implements RefreshablePlugin {

    /**
     * Widget classes stored by setFilesFragmentClass, setGalleryFragmentClass and
     * setMembersFragmentClass; each stays null until its setter runs, and until then createWidget
     * throws for it.
     */
    private Class widgetClass;
    private Class thumbnailWidgetClass;
    private Class pickerWidgetClass;
    private final FamilyMetadataTable metadataTable;
    private final FamilyItemsMetadata itemsMetadata;
    private final FamilyMembersTable membersTable;
    private final FamilyInvitesTable invitesTable;
    private final SyncSource syncSource;
    private final Configuration configuration;
    private final RefreshablePluginConfig refreshConfig;
    private final MessageLookup messages;
    /**
     * Display name looked up in the constructor from the source manager under the key "type" for
     * this source's name; getDisplayName returns it.
     */
    private String type;

    /**
     * Order matters: configuration must be set before refreshConfig is built, and refreshConfig
     * and itemsMetadata before createSyncSource, which calls refreshConfig.loadConfig and hands
     * itemsMetadata on. createSyncSource also calls the overridable getThumbnailsDirectory and
     * getUri, so a subclass override of them runs before that subclass's own fields are set.
     */
    public FamilyPlugin(Controller controller) {
        metadataTable = new FamilyMetadataTable();
        itemsMetadata = new FamilyItemsMetadata();
        membersTable = new FamilyMembersTable();
        invitesTable = new FamilyInvitesTable();
        configuration = controller.getConfiguration();
        refreshConfig = new RefreshablePluginConfig(this, controller.getCustomization(), configuration, true);
        syncSource = createSyncSource(itemsMetadata, controller);
        type = controller.getSourceManager().lookup("type", getName());
        messages = controller.getSourceManager();
    }


    /**
     * Instantiates widgetClass through its public no-argument constructor and casts it to
     * ScreenResult. A null class, a failing constructor or a class that is not a ScreenResult each
     * end in IllegalStateException, so callers get a widget or an exception, never null.
     */
    private ScreenResult createWidget(Class widgetClass) {

        ScreenResult widget = null;
        if (widgetClass != null) {
            try {
                widget = (ScreenResult)widgetClass.newInstance(); 
            } catch (Exception e) {
                try {
                    Log.error("FamilyPlugin",
                              "Cannot create inputClass family widget", e);

                } catch (Exception ex) {
                    // Logging with the exception failed, log the message alone
                    Log.error("FamilyPlugin",
                              "Cannot instantiate inputClass family widget");

                }
            }
        }

        if (widget == null) {
            throw new IllegalStateException("Cannot create inputClass family widget");
        }
        return widget;
    }

    /**
     * Called to initialize the folders where the plugin will store the data.
     */
    private void initPrivateDataDirectory() {
        if(Log.isLoggable(3)) {
            Log.trace("FamilyPlugin", "initPrivateDataDirectory");
        }
        try {
            // If the thumbnails directory is missing, the metadata may still refer to
            // thumbnail files which are no longer present, so those references are reset.
            String thumbnailsPath = getThumbnailsDirectory();
            Folder2 folder = new Folder2(thumbnailsPath);
            // The reset runs only while the SD card is mounted; when it is not, a missing folder
            // may just be unreachable, so the metadata is left as it is.
            if(ServiceLocator.getFileSystemInfo().isSdCardMounted()) {
                if(!folder.exists()) {
                    resetMetadataThumbnailsPath();
                }
            } else {
                if(Log.isLoggable(1)) {
                    Log.info("FamilyPlugin", "SD Card is currently not available");
                }
            }
        } catch (Throwable t) {
            // Any failure of the check, Errors included, is logged and does not stop the directory
            // creation below.
            Log.error("FamilyPlugin",
                      "Cannot check metadata integrity", t);
        }

        // This block must come after the check above: once the thumbnails folder is created, its
        // absence can no longer reveal stale paths. An IOException while creating the thumbnails
        // or temp folder is only logged and nothing is thrown to the caller.
        try {
            Folder2 folder = new Folder2(getThumbnailsDirectory());
            if(!folder.exists()) {
                if(Log.isLoggable(1)) {
                    Log.info("FamilyPlugin", "Creating data directory " + folder.getPath());
                }
                folder.create();
            }

            Folder2 tempFolder = new Folder2(getUri());
            if(!tempFolder.exists()) {
                if(Log.isLoggable(1)) {
                    Log.info("FamilyPlugin", "Creating temp directory " + tempFolder.getPath());
                }
                tempFolder.create();
            }
        } catch (IOException e) {
            if (Log.isLoggable(1)) {
                Log.info("FamilyPlugin", "Cannot create data or temp directory, will retry later", e);
            }
        }
    }

    /**
     * Creates the sync source.
     *
     * @param itemsMetadata the metadata for the family source items
     * @param controller the controller
     */
    private SyncSource createSyncSource(FamilyItemsMetadata itemsMetadata, Controller controller) {
        // Defaults for the family source: sync mode 204 and a new AnchorState are set before
        // refreshConfig.loadConfig runs, so any value loadConfig writes replaces them.
        SourceConfig config = new SourceConfig("family", "application/*", "family");
        config.setEncoding("none");
        config.setSyncMode(204);
        config.setSyncAnchor(new AnchorState());
        refreshConfig.loadConfig(config);

        // The sync source gets the same itemsMetadata instance whose table getMetadataTable,
        // getActiveTable and initialize use.
        FamilySyncSource syncSource = new FamilySyncSource(config,
                itemsMetadata, getThumbnailsDirectory(), getUri(), controller);

        return syncSource;
    }

    @Override
    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * Returns a widget of the class set with {@link #setFilesFragmentClass(Class)}.
     */
    public ScreenResult getDocsSource() {
        return createWidget(widgetClass);
    }

    /**
     * Create a view for the files
     */
    public FamilyOrderedView createFileView() {
        // Each call builds a new view over the shared items metadata and members table; nothing is
        // cached.
        return new FileMediaFilter(itemsMetadata, membersTable);
    }

    /**
     * Create a view for the not files
     */
    public FamilyOrderedView createNotFileView() {
        return new NotFileMediaFilter(itemsMetadata, membersTable);
    }

    /**
     * Create a view for all the items (both files and not files)
     */
    public FamilyOrderedView createOrderedView() {
        return new FamilyOrderedView(itemsMetadata, membersTable);
    }

    /**
     * Builds a new gallery widget on each call from the class set by setGalleryFragmentClass;
     * throws IllegalStateException if none was set or it cannot be created.
     */
    public ScreenResult getGallerySource() {
        return createWidget(thumbnailWidgetClass);
    }

    /**
     * Same as getGallerySource, but with the class from setMembersFragmentClass.
     */
    public ScreenResult getMembersSource() {
        return createWidget(pickerWidgetClass);
    }

    public FamilyMetadataTable getFamilyStore() {
        return metadataTable;
    }

    public FamilyInvitesTable getInvitesTable() {
        return invitesTable;
    }

    public FamilyItemsMetadata getItemsMetadata() {
        return itemsMetadata;
    }

    public FamilyMembersTable getMembersTable() {
        return membersTable;
    }

    /**
     * Returns the table behind itemsMetadata, the same one getActiveTable returns, not the family
     * metadata table from getFamilyStore.
     */
    public Table getMetadataTable() {
        return itemsMetadata.getTable();
    }

    /**
     * Cache directory plus the source name; with "/" as separator and cache path "App" this is
     * "App/family", and getThumbnailsDirectory appends "/.thumbnails" to give
     * "App/family/.thumbnails".
     */
    protected String getDataDirectory() {
        return PlatformEnvironmentProvider.getCacheDirPath() + Folder2.getSeparator() + getName();
    }

    protected String getThumbnailsDirectory() {
        return new StringBuffer(getDataDirectory())
                .append(Folder2.getSeparator())
                .append(".thumbnails").toString();
    }

    /**
     * Runs the directory setup and stale-path cleanup first, then attaches a MetadataBusProxy
     * built with this plugin and the items table as that table's listener.
     */
    public void initialize() {
        initPrivateDataDirectory();

        // Registering a proxy listener to the items table
        Table table = getItemsMetadata().getTable();
        table.addListener(new MetadataBusProxy(this, table));
    }

    public boolean isEnabled() {
        return getConfig().isEnabled();
    }

    /**
     * Full reset: rewinds the sync anchor, zeroes the last sync end time, clears item metadata and
     * then the three family tables. resetTables alone keeps sync state and items.
     */
    public void resetAll() {
        getSyncSource().getSyncAnchor().reset();
        getConfig().setLastSyncEndTime(0L);
        itemsMetadata.reset();
        resetTables();
    }

    public void resetTables() {
        metadataTable.resetMetadata();
        membersTable.resetMembers();
        invitesTable.resetInvites();
    }

    /**
     * Clears the thumbnail and preview paths in the items metadata which point to files
     * ("file://"). Used when the thumbnails directory is missing, so that the metadata
     * no longer refers to files which are gone.
     */
    protected void resetMetadataThumbnailsPath() {
        if (Log.isLoggable(3)) {
            Log.trace("FamilyPlugin", "resetMetadataThumbnailsPath");
        }
        StorageRecord record;
        Table table = itemsMetadata.getTable();
        RecordCursor items = null;
        try {
            // The table is opened before querying and closed in finally after the cursor; failures
            // while closing either are swallowed.
            table.open();
            // Reads only the key and the two path fields, through the view from createOrderedView.
            items = createOrderedView().query(
                    new String[] {"_id","thumbnail_path", "preview_path"});

            while(items.hasMoreElements()) {
                record = items.nextElement();
                String thumbPath = record.getString(
                        record.getFieldIndex("thumbnail_path"));
                String previewPath = record.getString(
                        record.getFieldIndex("preview_path"));
                StorageRecord update = null;
                if (thumbPath != null && thumbPath.startsWith("file://")) {
                    update = table.newRecordWithKey((Long)record.getKey());
                    update.setString(update.getFieldIndex("thumbnail_path"),"");
                }
                if (previewPath != null && previewPath.startsWith("file://")) {
                    if (update == null) {
                        update = table.newRecordWithKey((Long)record.getKey());
                    }
                    update.setString(update.getFieldIndex("preview_path"),"");
                }
                if (update != null) {
                    table.update(update);
                }
            }
        } catch (Exception e) {
            // The loop ends at the first error, so the remaining items are not visited.
            Log.error("FamilyPlugin",
                      "cannot reset metadata thumbnails path", e);
        } finally {
            if(items != null) {
                try {
                    items.close();
                } catch (Exception e) {}
            }
            try {
                table.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Only stores the class; the widget is built later, on each getDocsSource call.
     */
    public void setFilesFragmentClass(Class widgetClass) {
        this.widgetClass = widgetClass;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    public void setGalleryFragmentClass(Class cls) {
        thumbnailWidgetClass = cls;
    }

    @Override
    public String getDisplayName() {
        return type;
    }

    public void setMembersFragmentClass(Class cls) {
        pickerWidgetClass = cls;
    }

    /**
     * Replaces the members through membersTable.setMembers; applyFamilyModel calls it last.
     */
    public void setMembers(Vector<FamilyModel.Member> members) {
        membersTable.setMembers(members);
    }

    public void setInvites(Vector<FamilyModel.Invite> invites) {
        invitesTable.setInvites(invites);
    }

    /**
     * Exposes the sync source as an ItemTextFormatter only when it implements SapiFactory;
     * otherwise returns null.
     */
    @Override
    public ItemTextFormatter getSource() {
        SyncSource source = syncSource;
        if (source instanceof SapiFactory) {
            return (SapiFactory)source;
        }
        return null;
    }

    /**
     * A model with no members clears the family, member and invite tables while items metadata is
     * kept; otherwise family info, invites and members are written in that order. A null model
     * throws NullPointerException.
     */
    public void applyFamilyModel(FamilyModel model) {
        if (model.hasNoMembers()) {
            resetTables();
        } else {
            setFamilyInfo(model.getFamily());
            setInvites(model.getInvites());
            setMembers(model.getMembers());
        }
    }

    @Override
    public RefreshablePluginConfig getConfig() {
        return refreshConfig;
    }

    /**
     * Wraps the single family in a one-element Vector because metadataTable.setFamilies takes a
     * list; a null familyInfo is added as a null element.
     */
    public void setFamilyInfo(FamilyModel.FamilyInfo familyInfo) {
        Vector<FamilyModel.FamilyInfo> list = new Vector<FamilyModel.FamilyInfo>();
        list.add(familyInfo);
        metadataTable.setFamilies(list);
    }

    @Override
    public ScreenResult getSettings() {
        // Not supported for this source: every call throws, so callers must not ask this plugin
        // for a settings screen.
        throw new RuntimeException("Unsupported method");
    }

    @Override
    public String getUri() {
        // With "/" as separator and cache path "App" this gives "App/.tmp/family".
        return PlatformEnvironmentProvider.getCacheDirPath() +
                Folder2.getSeparator() + ".tmp" + Folder2.getSeparator() + getName();
    }

    @Override
    public ItemPreviewDownloader createEngine(StorageRecord record) {
        // The cast holds for the FamilySyncSource built in the constructor; a subclass whose
        // getSyncSource returns another kind of SyncSource would get a ClassCastException.
        return ((FamilySyncSource) getSyncSource()).createItemSource(record);
    }

    @Override
    public Vector<String> getPendingOrigins() {
        // A fresh one-element list on each call, holding the same "family" string that getName
        // returns.
        Vector<String> origins = new Vector<String>(1);
        origins.add("family");

        return origins;
    }

    @Override
    public Table getActiveTable() {
        return getItemsMetadata().getTable();
    }   
    
    @Override
    public MediaSourceQuery createSortedView(Table table, 
                                       ThumbnailsGridViewController.ViewOrder order) {
        // The requested order is ignored and the work goes to createCursor, which returns null
        // here, so the result is null.
        return createCursor(table);
    }

    @Override
    public ItemPlayer getItemPlayer() {
        // A new DummyItemPlayer on each call, built with the configuration captured in the
        // constructor.
        return new DummyItemPlayer(this, configuration);
    }
    
    @Override
    public boolean isPaused() {
        return false;
    }
    
    @Override
    public boolean isReadOnly() {
        return false;
    }
    
    @Override
    public boolean isVisible() {
        return true;
    }
    
    @Override
    public boolean isSyncEnabled() {
        return false;
    }
    
    @Override
    public int getSourceType() {
        return Integer.MAX_VALUE;
    }
    
    @Override
    public String getName() {
        return "family";
    }    

    @Override
    public int getId() {
       // Equals 1024, a single set bit.
       return 1 << 10;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSynced() {
        return false;
    }

    @Override
    public MediaSourceQuery createCursor(Table itemsMetadata) {
        return null;
    }

    @Override
    public SapiSyncTask getSyncHandler() {
        SyncSource source = syncSource;
        if (source instanceof SapiFactory) {
            // Creates a new sync task on each call, with a SapiSyncClient built from the global
            // Controller instance's configuration rather than the configuration field; returns
            // null when the sync source is not a SapiFactory.
            return ((SapiFactory)source).createSyncTask(new SapiSyncClient(Controller.getInstance().getConfiguration()));
        }
        return null;
    }


    @Override
    public MetadataExtractor createAdapter(StorageRecord record) {
        // Looks up the media-type handler for the record and wraps it in a FamilyFieldsDecorator
        // together with the members table, so each call returns a new decorator.
        MetadataExtractor adapter = MediaTypePluginRegistry.getHandler(record);
        return new FamilyFieldsDecorator(adapter, getMembersTable());
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public String getSourceUri() {
        return null;
    }

    @Override
    public int getItemStatus(int pathId) {
        return 0;
    }

    @Override
    public TableChangeListener getSourceProvider() {
        return null;
    }

    @Override
    public MediaSourceQuery buildQuery(Table itemsMetadata) {
        return null;
    }

    @Override
    public ScreenResult getStorage() {
        return null;
    }

    @Override
    public Map<String, String> getExtras() {
        return null;
    }

    @Override
    public SelectionMode getTransport() {
        return null;
    }

    @Override
    public Table getTable() {
        // Returns null, unlike getActiveTable and getMetadataTable, which both return the items
        // table.
        return null;
    }

    @Override
    public String[] getSyncModes() {
        return null;
    }

    @Override
    public SourceScanner getFilter() {
        return null;
    }

    @Override
    public boolean supportsThumbnails() {
        return false;
    }

    @Override
    public String getLabelType() {
        return null;
    }

    /**
     * Family items sync through the FamilySyncSource built in the constructor.
     */
    @Override
    public boolean isSyncable() {
        return syncSource != null;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public String getSourceFilter() {
        return null;
    }

    /**
     * No external service imports into the family.
     */
    @Override
    public Vector<String> getAllowedExtensions() {
        // A new, empty list on each call.
        return new Vector<>();
    }

    @Override
    public boolean isSearchable() {
        return false;
    }
}
