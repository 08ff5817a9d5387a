/*
 * Base class for an Android media source. It builds the source's sync config, settings and sync
 * source from its name, media types and a lazily created metadata cache, which supplies both the
 * active table and the excluded table. initialize must run before getFilter returns a scanner. It
 * also attaches table listeners, creates the thumbnail and temp directories, registers a blacklist
 * handler and opens both tables. Thumbnails and previews are keyed by record id and decoded
 * through the media-type plugin, by content URI on Android Q and later or by file path before
 * that. The query methods build SQL clauses against the active table and the label tables, and
 * resetSyncState empties the directories and both tables.
 */
package com.gallavio.android.source.media;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.MetadataExtractor;

import app.platform.ServiceLocator;

import app.sync.anchor.AnchorState;
import app.sync.refresh.RefreshablePluginConfig;
import app.sync.refresh.RefreshablePluginResolver;

import app.media.plugin.MediaTypePluginRegistry;

import app.wiring.AppFactory;

import app.screen.ScreenResult;

import com.gallavio.android.ViewUtils;
import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.activities.AndroidSourcePagerView;
import com.gallavio.android.activities.SourceSelectionFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.BlackListedItemMessage;
import com.gallavio.client.engine.BlackListedItemMessageHandler;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.FamilyPostingDecorator;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.PlaybackSpeed;
import com.gallavio.client.source.PlaybackSpeedProvider;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.TableChangeListener;
import com.gallavio.client.source.scanner.ImportMode;
import com.gallavio.client.source.MetadataTracker;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.StringUtils;
import com.gallavio.util.MediaSourceHandler;
import com.gallavio.util.Dimension;
import com.gallavio.util.Folder2;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.LogUtils;

import android.source.AndroidSourcePlugin;

import scanning.SourceScanner;

import storage.SqlCursor;
import storage.SqlTable;

import origin.MultiOriginStore;

import ui.ItemListView;
import ui.SelectionMode;

import messages.MessageLookup;

import org.joda.time.DateTime;

import eventbus.GlobalEventBus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Base android implementation of a media source.
 */
public abstract class AbstractMediaSource extends AndroidSourcePlugin
        implements PlaybackSpeedProvider, MetadataExtractor {

    /**
     * Created in initialize and returned by getFilter, so getFilter returns null until initialize
     * has run.
     */
    private MediaSourceScanner itemObserver;

    /**
     * Created and registered on the global event bus for BlackListedItemMessage during initialize.
     */
    private BlackListedItemMessageHandler blackListObserver;

    /**
     * Created on first use by getCache; getActiveTable and getTable both read their tables from
     * it, so every table access goes through getCache.
     */
    private app.mediametadata.MediaMetadata cache;
    /**
     * Built once by getSyncHelper from the value getOrigins returns at that moment; later results
     * of getOrigins are not picked up.
     */
    private MultiOriginStore syncHelper;

    /**
     * The message builders below are handed to LogUtils as lambdas or method references rather
     * than as ready-made strings.
     */
    private String getOtherUsersLoadMessage(final long label) {
        return "Get items of other users for label " + label + " and source " + getName();
    }

    private static String getCreationDateLoadMessage(final DateTime date) {
        return "Loading items with creation date around same day: " + date.getMillis();
    }

    private String getLabelsLoadMessage() {
        return "Loading labels for source " + getName();
    }

    private static String getDataDirectoryMessage(final Folder2 dataDir) {
        return "Creating data directory " + dataDir.getPath();
    }

    private static String getTempDirectoryMessage(final Folder2 tempDir) {
        return "Creating temp directory " + tempDir.getPath();
    }

    private static String getResetDirectoryMessage(final String path) {
        return "Cannot reset directory: " + path;
    }

    private static String getResetTableMessage(final Table table) {
        return "Cannot reset table: " + table.getTableName();
    }

    /**
     * @return a string message to indicate that the file cannot be removed.
     */
    private static String getRemoveFileMessage() {
        return "Cannot remove file ";
    }

    /**
     * The name given here drives the sync config, the cache name and both the data and temp
     * directory paths.
     */
    public AbstractMediaSource(final int id, final String name) {
        super(id, name);
    }

    public abstract String getMediaTypeName();

    /**
     * The media types this source holds, e.g. "picture" and "video".
     */
    public abstract Vector<String> getMediaTypes();

    @Override
    public boolean isRemotePlaySupported() {
        return true;
    }

    /**
     * A media source's pending origins are its media types.
     */
    @Override
    public Vector<String> getPendingOrigins() {
        // getPath also reads this list, so subclasses define both through getMediaTypes.
        return getMediaTypes();
    }

    /**
     * The foreign origins (e.g. "dropbox") whose items this source also shows; none by default.
     */
    public Vector<String> getOrigins() {
        return new Vector<>();
    }

    /**
     * Walks the path one component at a time, rebuilding prefixes with the separator; for example
     * "a/b/c" is checked as "a", "a/b", then "a/b/c". Each missing prefix is created. Only the
     * last component, when it already exists, has its contents emptied, while the directory itself
     * stays. Prefixes of one character or less, such as a lone separator, are skipped.
     */
    private void removeStaleFiles(final String path) {
        try {
            final String[] subPaths = StringUtils.split(path, Folder2.getSeparator() + "");
            // change starts from root

            final StringBuilder currentPath = new StringBuilder();

            for (int iterator = 0; iterator < subPaths.length; iterator++) {
                final String entry = subPaths[iterator];
                if (iterator > 0) {
                    currentPath.append(Folder2.getSeparator());
                }
                currentPath.append(entry);

                final String pathEntry = currentPath.toString();
                if (pathEntry.length() > 1) {
                    final Folder2 file = new Folder2(pathEntry);
                    if (!file.exists()) {
                        // The last component existed, so each entry listed with list(false) is
                        // cleared and then removed.
                        file.makeDirs();
                    } else if (iterator == subPaths.length - 1) {
                        //remove files but not directory
                        final var files = file.list(false);
                        while (files.hasMoreElements()) {
                            final var sub = files.nextElement();
                            final Folder2 toRemove = new Folder2(
                                    pathEntry + Folder2.getSeparator() + sub);
                            //then remove them all
                            try {
                                toRemove.clear();
                                toRemove.remove();
                            } catch (IOException e) {
                                LogUtils.error(
                                        "MediaSourcePlugin",
                                        AbstractMediaSource::getRemoveFileMessage,
                                        e
                                        );
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from creating or listing a component ends the whole walk, and only
            // the path is logged.
            LogUtils.error(
                    "MediaSourcePlugin",
                    () -> getResetDirectoryMessage(path),
                    e
                    );
        }
    }

    /**
     * Opens the table before clearing it; failures are logged, not thrown, so resetSyncState still
     * goes on to the next table.
     */
    private void resetTable(final Table table) {
        try {
            table.open(); // reopen the table
            table.clearTable();
        } catch (IOException e) {
            LogUtils.error("MediaSourcePlugin", () -> getResetTableMessage(table), e);
        }
    }

    @Override
    public Map<String, String> getExtras() {
        // Aliasing id as _id exposes the row id under the column name that Android cursor adapters
        // require.
        final Map<String, String> extras = new HashMap<>();
        extras.put("_id", "id AS _id");
        extras.put("media_type", "media_type");
        return extras;
    }

    @Override
    public List<MetadataExtractor.ColumnDef> extractMetadata(
            final StorageRecord item,
            final String syncItemKey,
            final MessageLookup msgLookup
    ) {
        return TupleUtils.getCommonDetails(item, msgLookup);
    }

    @Override
    public PlaybackSpeed getThumbnail(
            final StorageRecord item, final boolean active, final PlaybackSpeed playbackSpeed
    ) {
        // The cache key is the record id, with "_excluded" added for inactive items; for example
        // id 42 inactive gives "42_excluded".
        long id = item.getLong(item.getColumnIndex("id"));

        StringBuilder stripText = new StringBuilder();
        stripText.append(id);
        if (!active) {
            stripText.append("_excluded");
        }
        String videoThmbPath = ((GallavioMediaSyncSource) getSyncSource())
                .getSmallThumbPath(stripText.toString());
        Dimension videoSize = controller.getUtils().getThumbnailSize();

        playbackSpeed.setName(videoThmbPath);
        return finishItem(item, playbackSpeed, videoThmbPath, videoSize);
    }

    @Override
    public PlaybackSpeed getPreview(
            final StorageRecord item, final boolean active, final PlaybackSpeed playbackSpeed
    ) {
        // Uses the same key scheme as getThumbnail, so an inactive item's preview and thumbnail
        // both carry the "_excluded" suffix.
        long id = item.getLong(item.getColumnIndex("id"));
        StringBuilder stripText = new StringBuilder();
        stripText.append(id);
        if (!active) {
            stripText.append("_excluded");
        }

        String audioThmbPath = ((GallavioMediaSyncSource) getSyncSource())
                .getPreviewPath(stripText.toString());
        // The preview uses the preview path and size, not the small thumbnail ones.
        Dimension audioSize = controller.getUtils().getPreviewSize();

        playbackSpeed.setName(audioThmbPath);
        return finishItem(item, playbackSpeed, audioThmbPath, audioSize);
    }

    /**
     * ensureDirectory is applied to the given file itself, so the returned path is one that exists
     * as, or was just made as, a directory; null means no file was given or creation failed.
     */
    protected String getFilePath(final File file) {
        if (file != null) {
            if (ensureDirectory(file)) {
                return file.getPath();
            }
            return null; // cannot prepare the directory
        }
        return null;
    }

    @Override
    protected SourceConfig createSyncConfig() {
        // A new AnchorState is attached each time a config is created here.
        final SourceConfig syncConfig = new SourceConfig(
                getName(), "application/*", getName()
        );
        // Encoding "none" and sync mode 200 are defaults only. Loaded settings may replace them.
        syncConfig.setEncoding("none");
        syncConfig.setSyncMode(200);
        syncConfig.setSyncAnchor(new AnchorState());
        return syncConfig;
    }

    /**
     * Overridable factory; getCache calls it only while the field is still null.
     */
    protected app.mediametadata.MediaMetadata createCache() {
        return new app.mediametadata.MediaMetadata(getName());
    }

    /** The pager of this source's items that the main screen shows in the source's tab. */
    @Override
    public Object getSourceView() {
        final Bundle parameter = new Bundle();
        // The fragment reads REFRESHABLE_PLUGIN_ID_PARAM to find this source by id, and
        // getCustomSettings and getTransport pass the same key.
        parameter.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());
        final AndroidSourcePagerView pagerView = new AndroidSourcePagerView();
        pagerView.setArguments(parameter);
        return pagerView;
    }

    @Override
    public ItemListView getCustomSettings() {
        final Bundle parameter = new Bundle();
        parameter.putInt(
                "REFRESHABLE_PLUGIN_ID_PARAM",
                getId()
        );
        final SourceSelectionFragment sourcesFragment = new SourceSelectionFragment();
        sourcesFragment.setArguments(parameter);
        return sourcesFragment;
    }


    /**
     * Used by finishItem on Android Q and later: the plugin registered for the media type decodes
     * the content URI at the given size into playbackSpeed.
     */
    protected boolean importFromUri(
            final String mediaType,
            final Uri uri,
            final int width,
            final int height,
            final PlaybackSpeed playbackSpeed
    ) {
        final MediaSourceHandler msh = ServiceLocator.getUtils();
        return MediaTypePluginRegistry.findPlugin(mediaType)
                .importFromUri(msh, uri, width, height, playbackSpeed);
    }

    /**
     * Used by finishItem before Android Q: the same plugin lookup, but it decodes from a local
     * file path and also gets the context.
     */
    protected boolean importFromPath(
            final String mediaType,
            final String itemPath,
            final int width,
            final int height,
            final PlaybackSpeed playbackSpeed
    ) {
        final MediaSourceHandler msh = ServiceLocator.getUtils();
        return MediaTypePluginRegistry.findPlugin(mediaType).importFromPath(
                msh,
                itemPath,
                width,
                height,
                playbackSpeed,
                getContext()
        );
    }

    protected PlaybackSpeed finishItem(
            final StorageRecord item,
            final PlaybackSpeed playbackSpeed,
            final String cacheFileName,
            final Dimension dimensions
    ) {
        final String mediaType = item.getString(item.getColumnIndex("media_type"));
        boolean uriImport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        final boolean success;
        if (uriImport) {
            String uriString = item.getNullableString(item.getColumnIndex("item_uri"));
            Uri uri = uriString != null ? Uri.parse(uriString) : null;
            success = uri != null && importFromUri(
                    mediaType,
                    uri,
                    dimensions.getWidth(),
                    dimensions.getHeight(),
                    playbackSpeed
            );
        } else {
            String localPath = MediaMetadataUtils.getItemLocalPath(item);
            success = importFromPath(
                    mediaType,
                    localPath,
                    dimensions.getWidth(),
                    dimensions.getHeight(),
                    playbackSpeed
            );
        }

        if (success) {
            String videoThmbPath = "file://" + cacheFileName;
            playbackSpeed.setName(videoThmbPath);
        }
        return playbackSpeed;
    }

    /**
     * Returns true when the path already exists; otherwise returns mkdirs' result, which also
     * creates missing parent directories.
     */
    protected boolean ensureDirectory(final File directory) {
        if (!directory.exists()) {
            return directory.mkdirs();
        }
        return true;
    }

    /**
     * Maps guid to local id for each active-table row that has a guid; rows without one are left
     * out, and a repeated guid keeps the last row read.
     */
    @Override
    public HashMap<String, Long> getLastSyncTimes() {
        final HashMap<String, Long> syncList = new HashMap<>();
        Table table = getActiveTable();
        com.gallavio.client.storage.RecordCursor cursor = null;
        try {
            table.open();
            FilterCriteria criteria = table.newCriteria();
            // we need to select only the columns that we need
            criteria.setColumns(new String[]{"id", "guid"});
            cursor = table.select(criteria);
            if (cursor != null) {
                while (cursor.hasMoreElements()) {
                    StorageRecord row = cursor.nextElement();
                    String guid = row.getNullableString(row.getColumnIndex("guid"));
                    if (guid != null) {
                        long localId = row.getLong(row.getColumnIndex("id"));
                        syncList.put(guid, localId);
                    }
                }
            }
        } catch (IOException e) {
            LogUtils.error("MediaSourcePlugin", AbstractMediaSource::getItemIdErrorMessage, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return syncList;
    }

    public ImportMode getImportMode() {
        // Reads the mode from the loaded config, which createConfig builds as MediaSourceSettings.
        return this.getConfig().getImportMode();
    }

    @Override
    public String getPath() {
        // Returns the first media type, or null when the list is null or empty.
        String path = null;
        if ((getMediaTypes() != null) && !getMediaTypes().isEmpty()) {
            path = getMediaTypes().firstElement();
        }
        return path;
    }

    /**
     * Returns the ids of active-table rows whose guid is listed in the label_items table for
     * labelId. Unlike queryByTime, it returns null on any exception.
     */
    public SqlCursor queryItemsByLabel(final long labelId) {
        LogUtils.debug(
                "MediaSourcePlugin",
                () -> getOtherUsersLoadMessage(labelId)
                );
        final ProfileHelper profileHelper = new ProfileHelper(controller);
        final String owner = profileHelper.getStoredProfile().getUserId();
        String[] columnsToSelect = new String[] {"id"};
        try {
            SqlTable table = (SqlTable) getActiveTable();
            table.open();
            SqlTable labelItemsTable =
                    (SqlTable) controller.getLabels().getLabelItemsTable();
            labelItemsTable.open();
            // The owner value is the stored profile's user id, escaped through quoteOwner; labelId
            // is formatted into the subquery as a plain number.
            String clauseLeft = "(" +
                String.format("%s.%s", table.getTableName(), "owner") +
                " <> NULL " +
                " OR " +
                String.format("%s.%s", table.getTableName(), "owner") +
                " <> " + quoteOwner(owner) + ") " +
                " AND " +
                String.format("%s.%s", table.getTableName(), "guid") +
                " IN " +
                "(SELECT " +
                String.format("%s.%s", labelItemsTable.getTableName(), "item_guid") +
                " FROM " +
                String.format(" %s ", labelItemsTable.getTableName()) +
                " WHERE " +
                String.format("%s.%s", labelItemsTable.getTableName(), "label_id") +
                String.format(" = %s) ", labelId);

            final String orderBy = null;
            final String limit = null;
            final String groupBy = null;

            final Cursor sqlCur = table.queryCursor(
                    new String[]{table.getTableName() + ".id"},
                    null,
                    clauseLeft,
                    null,
                    table.getTableName(),
                    groupBy,
                    null,
                    orderBy,
                    limit,
                    true
            );

            // The schema is projected to the single id column so that it matches the one column
            // selected.
            return new SqlCursor(sqlCur, table.getSchema().projectColumns(columnsToSelect));
        } catch (Exception e) {
            LogUtils.error(
                    "MediaSourcePlugin",
                    AbstractMediaSource::getOtherUsersErrorMessage,
                    e
                    );
            return null;
        }
    }

    /**
     * Selects rows that are unowned or owned by the current user and whose creation_date lies
     * strictly within one day of the given date, nearest first.
     */
    @Override
    public SqlCursor queryByTime(final DateTime creationDate) {
        LogUtils.debug(
                "MediaSourcePlugin",
                () -> getCreationDateLoadMessage(creationDate)
                );

        final ProfileHelper profileHelper = new ProfileHelper(controller);
        final String owner = profileHelper.getStoredProfile().getUserId();
        SqlTable table = (SqlTable) getActiveTable();
        String tblName = table.getTableName();
        StringBuilder clauseLeft = new StringBuilder("(" +
                String.format("%s.%s", tblName, "owner") +
                " IS NULL " +
                " OR " +
                String.format("%s.%s", tblName, "owner") +
                " = " + quoteOwner(owner) + ") " +
                " AND " +
                String.format("%s.%s", tblName, "creation_date") +
                " > " +
                (creationDate.getMillis() - 1000 * 60 * 60 * 24) +
                " AND " +
                String.format("%s.%s", tblName, "creation_date") +
                " < " +
                (creationDate.getMillis() + 1000 * 60 * 60 * 24));

        // Ordering by the absolute difference from the given millis puts the closest creation
        // dates first in either direction.
        StringBuilder orderBy = new StringBuilder(String.format(
                " abs(%s.%s -" + creationDate.getMillis() + ") ASC",
                tblName,
                "creation_date"
        ));

        // Null columns selects every column, which matches wrapping the result with the table's
        // full schema.
        String[] columnsToSelect = null;
        String limit = null;
        String groupBy = null;
        Cursor sqlCur = null;
        // If the query throws, the cursor stays null and SqlCursor is still built around it.
        // This method never returns null.
        try {
            table.open();
            sqlCur = table.queryCursor(
                    columnsToSelect,
                    null,
                    clauseLeft.toString(),
                    null,
                    tblName,
                    groupBy,
                    null,
                    orderBy.toString(),
                    limit,
                    true
            );
        } catch (Exception e) {
            LogUtils.error(
                    "MediaSourcePlugin",
                    () -> getItemTableAttachErrorMessage(),
                    e
                    );
        }
        return new SqlCursor(sqlCur, table.getSchema());
    }

    @Override
    public SqlCursor query(
            final String[] columns,
            final LinkedHashMap<String, Boolean> orderBy,
            final String limit,
            final boolean labelsFlag,
            final long labelId
    ) {
        // The columns argument feeds only the filter clause that Labels builds; the query itself
        // passes null columns and reads the labels table together with label_items.
        LogUtils.debug(
                "MediaSourcePlugin",
                () -> getLabelsLoadMessage()
                );
        Labels labels = controller.getLabels();
        SqlTable labelsTable = (SqlTable) labels.getLabelsTable();
        SqlTable labelItemsTable = (SqlTable) labels.getLabelItemsTable();

        String tblName = labelsTable.getTableName();
        final var clauseLeft = labels.buildFilterClause(
                columns,
                getLabelType(),
                labelsFlag,
                labelId
        );
        Cursor sqlCur = null;

        try {
            labelsTable.open();
            labelItemsTable.open();

            final var orderClause = Labels.buildOrderBy(tblName, orderBy);
            final String tables = tblName + ", " + labelItemsTable.getTableName();
            final String joinColumn = labelItemsTable.getTableName() +
                    "." +
                    "label_id";
            final String groupBy = null;

            sqlCur = labelsTable.queryCursor(
                    null,
                    null,
                    clauseLeft,
                    null,
                    tables,
                    joinColumn,
                    groupBy,
                    orderClause,
                    limit,
                    true
            );
            // If opening or querying throws, sqlCur stays null and a SqlCursor is still returned
            // around it, the same as in queryByTime.
            sqlCur.moveToFirst();
        } catch (Exception e) {
            LogUtils.error(
                    "MediaSourcePlugin",
                    AbstractMediaSource::getLabelTableAttachErrorMessage,
                    e
                    );
        }
        return new SqlCursor(sqlCur, labelsTable.getSchema());
    }

    private static String getItemIdErrorMessage() {
        return "Cannot retrieve item id";
    }

    private static String quoteOwner(final String owner) {
        // String.valueOf turns a null owner into the text "null", and sqlEscapeString wraps the
        // value in single quotes with any inner quotes doubled.
        return DatabaseUtils.sqlEscapeString(String.valueOf(owner));
    }

    private static String getOtherUsersErrorMessage() {
        return "Error querying the DB to get the items of the other users for a specific label";
    }

    private static String getItemTableAttachErrorMessage() {
        return "Failed to attach table";
    }

    private static String getLabelTableAttachErrorMessage() {
        return "Failed to attach table";
    }

    /**
     * Built once by createCache and reused; both tables and the sync source share this one
     * instance.
     */
    public app.mediametadata.MediaMetadata getCache() {
        if (cache == null) {
            cache = createCache();
        }
        return cache;
    }

    @Override
    public TableChangeListener getSourceProvider() {
        // A new resolver is built on every call.
        return new RefreshablePluginResolver(this, controller, getContext());
    }

    @Override
    public Table getActiveTable() {
        return getCache().getMetadataTable();
    }

    @Override
    public Table getTable() {
        return getCache().getExcludedTable();
    }

    @Override
    public MetadataExtractor createAdapter(final StorageRecord item) {
        // Wraps this source together with the local source's items metadata.
        return new FamilyPostingDecorator(
                this,
                controller.getConnector().getLocalSource().getItemsMetadata()
        );
    }

    /**
     * Built on first call and reused, including by createSyncSource.
     */
    protected MultiOriginStore getSyncHelper() {
        if (syncHelper == null) {
            syncHelper = new MultiOriginStore(this, getOrigins());
        }
        return syncHelper;
    }

    public String getDataDirectory() {
        // For a source named "photos" this is <cache>/photos; getThumbnailDirectory nests
        // .thumbnails under it, while getUri's temp directory sits in a separate <cache>/.tmp
        // tree.
        return ViewUtils.getCacheDirPath(getContext()) + Folder2.getSeparator() + getName();
    }

    public Vector<Uri> getThumbnailUris() {
        Vector<Uri> thumbs = new Vector<>();

        // Collects one URI for each media type whose plugin's createExtras returns one; null
        // results are skipped.
        for (String mediaType: getMediaTypes()) {
            Uri uri = (Uri) MediaTypePluginRegistry.findPlugin(mediaType).createExtras();
            if (uri != null) {
                thumbs.add(uri);
            }
        }
        return thumbs;
    }

    /**
     * Returns the name of the directory where the thumbnails are stored.
     */
    public String getThumbnailDirectory() {
        return getDataDirectory() + Folder2.getSeparator() + ".thumbnails";
    }

    @Override
    public void initialize(final Controller controller) {
        // The base initialize runs first, before anything that uses controller.
        super.initialize(controller);

        itemObserver = new MediaSourceScanner(this, controller, getContext());
        // This is the first table access, so it creates the cache if it does not exist yet.
        Table activeTable = getActiveTable();
        Table excludedTable = getTable();
        // The active table's proxy is added with addListenerFirst, while the excluded table's
        // proxy is simply appended.
        activeTable.addListenerFirst(new MetadataBusProxy(this, activeTable));
        excludedTable.addListener(new MetadataBusProxy(this, excludedTable));
        initDataDirectories();
        blackListObserver = new BlackListedItemMessageHandler(this, controller);
        GlobalEventBus.register(BlackListedItemMessage.class, blackListObserver);

        // Tables are opened last; a failure is logged and initialize still returns normally.
        try {
            activeTable.open();
            excludedTable.open();
        } catch (Exception e) {
            LogUtils.error(
                    "MediaSourcePlugin",
                    AbstractMediaSource::getMetadataErrorMessage, e
                    );
        }
    }

    /**
     * Creating the thumbnail directory also creates the data directory above it. If that step
     * throws, the temp directory step is skipped, and the warning says a later retry is expected.
     */
    public void initDataDirectories() {
        LogUtils.verbose(
                "MediaSourcePlugin", AbstractMediaSource::getInitDirectoriesTag
                );
        try {
            Folder2 dataDir = new Folder2(getThumbnailDirectory());
            if (!dataDir.exists()) {
                LogUtils.info(
                        "MediaSourcePlugin",
                        () -> getDataDirectoryMessage(dataDir)
                        );
                dataDir.makeDirs();
            }
            Folder2 tempDir = new Folder2(getUri());
            if (!tempDir.exists()) {
                LogUtils.info(
                        "MediaSourcePlugin",
                        () -> getTempDirectoryMessage(tempDir)
                        );
                tempDir.makeDirs();
            }
        } catch (IOException e) {
            LogUtils.warnWithError(
                    "MediaSourcePlugin",
                    AbstractMediaSource::getDirectoryErrorMessage,
                    e
                    );
        }
    }

    /**
     * @return true if visible
     */
    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Defaults to no filter; getSourceUri and createSyncSource pass this value on, so subclasses
     * override it to restrict the source.
     */
    public String getSourceFilter() {
        return null;
    }

    /** The URI the source's sync source is built with: its filter string. */
    @Override
    public String getSourceUri() {
        return getSourceFilter();
    }

    @Override
    public ScreenResult getStorage() {
        return null;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    private static String getInitDirectoriesTag() {
        return "initPrivateDataDirectory";
    }

    private static String getMetadataErrorMessage() {
        return "Failed to create metadata tables";
    }

    @Override
    public SelectionMode getTransport() {
        final Bundle parameter = new Bundle();
        parameter.putInt(
                "REFRESHABLE_PLUGIN_ID_PARAM",
                getId()
        );
        // The labels view is limited to the DEFAULT and SHARED label origins.
        parameter.putStringArray(
                "EXTRA_LABELS_VIEW_ORIGINS",
                new String[] {
                        Labels.Origin.DEFAULT.toString(),
                        Labels.Origin.SHARED.toString()
                }
        );
        final LabelsFragment labelsFragment = new LabelsFragment();
        labelsFragment.setArguments(parameter);
        return labelsFragment;
    }

    private static String getDirectoryErrorMessage() {
        return "Cannot create data or temp directory, will retry later";
    }

    @Override
    protected SyncSource createSyncSource(final SourceConfig syncConfig) {
        // The tracker watches both the active and the excluded table.
        MetadataTracker metadataTracker = new MetadataTracker(
                getActiveTable(), getTable()
        );

        // getThumbnail, getPreview and createEngine cast getSyncSource to GallavioMediaSyncSource,
        // which matches the type built here.
        return new GallavioMediaSyncSource(syncConfig, metadataTracker,
                getThumbnailDirectory(), getUri(), getMediaTypes(),
                getSourceFilter(), getCache(),
                getSettings2(),
                getSyncHelper(),
                AppFactory.createLocalTwinStore(getContext(), this),
                ServiceLocator.getMetadataSaver(),
                controller
        );
    }

    @Override
    protected RefreshablePluginConfig createConfig(final SourceConfig syncConfig) {
        final MediaSourceSettings sourceConfig = new MediaSourceSettings(
                this, customization, configuration
        );
        // The max item size is set after loadConfig, so getDefaultLastSync always replaces any
        // loaded value.
        sourceConfig.loadConfig(syncConfig);
        sourceConfig.setMaxItemSize(getDefaultLastSync());
        return sourceConfig;
    }

    @Override
    public SourceScanner getFilter() {
        return itemObserver;
    }

    @Override
    public String getUri() {
        // For a source named "photos" this gives <cache>/.tmp/photos; it is used as both the temp
        // directory and the sync source's URI.
        return ViewUtils.getCacheDirPath(getContext()) + Folder2.getSeparator() + ".tmp"
                + Folder2.getSeparator() + getName();
    }

    @Override
    public String[] getSyncModes() {
        // These are the same two names as the keys returned by getExtras.
        return new String[] {"_id", "media_type"};
    }

    @Override
    public void resetSyncState() {
        // The base reset runs first. Then the thumbnail and temp directory contents are emptied
        // (with missing directories recreated) and both tables are cleared; each step logs its own
        // failure and lets the next one run.
        super.resetSyncState();
        removeStaleFiles(getThumbnailDirectory());
        removeStaleFiles(getUri());
        resetTable(getActiveTable());
        resetTable(getTable());
    }

    protected long getDefaultLastSync() {
        // Default value that createConfig stores as the max item size.
        return 0;
    }

    @Override
    public ItemPreviewDownloader createEngine(StorageRecord item) {
        // Delegates download task creation to the sync source built in createSyncSource.
        return ((GallavioMediaSyncSource) getSyncSource()).createFileTask(item);
    }
}
