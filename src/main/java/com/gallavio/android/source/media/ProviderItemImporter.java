/*
 * Imports media items from a provider cursor into the source's storage, one page at a time. Each
 * row becomes an ImportedItem: on Android Q and later it carries a content URI, display name and
 * size, and before Q a file path with its name and on-disk length. Items pass through a byte
 * budget, are grouped into pages of 200 and checked against the source's active and excluded
 * tables. Items already in the excluded table are deleted from it in one transaction, and items
 * missing from the active table are handed to LocalItemHandler by URI or by file. importCursor
 * blocks until every page is done and reports whether any import succeeded.
 */
package com.gallavio.android.source.media;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import app.mediametadata.MediaMetadataUtils;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.RxUtils;
import com.gallavio.util.SetUtils;
import com.gallavio.util.SupplierUtils;
import com.gallavio.util.LogUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

/**
 * Helper class to import media items.
 */
public class ProviderItemImporter {

    /**
     * The plugin whose active and excluded tables are read again for every page.
     */
    private final RefreshablePlugin source;
    private final LocalItemHandler itemHandler;

    /**
     * Builds the import handler.
     *
     * @param source the media source.
     * @param itemHandler the handler to perform the import.
     */
    public ProviderItemImporter(final RefreshablePlugin source,
                                final LocalItemHandler itemHandler) {
        this.source = source;
        this.itemHandler = itemHandler;
    }

    /**
     * Process the cursor extracting the items to be imported into the storage.
     */
    public boolean importCursor(final Uri itemCollectionUri, final Cursor cursor, final ByteBudget budget) {
        // takeWhile ends the stream at the first item the budget refuses rather than skipping it.
        // The reduce starts at false, so an empty cursor returns false; 450 accepted items become
        // pages of 200, 200 and 50.
        return createItemStream(itemCollectionUri, cursor)
            .takeWhile(item -> withinBudget(budget, item))
            .buffer(200)
            .serialize()
            .flatMapSingle(this::processPage)
            .reduce(false, ProviderItemImporter::orBooleans)
            .blockingGet();
    }

    private Observable<ImportedItem> createItemStream(final Uri itemCollectionUri,
                                                      final Cursor cursor) {
        // This uses the same SDK split as the metadata side: content URIs from Q on, file paths
        // before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return createUriStream(itemCollectionUri, cursor);
        } else {
            return createFileStream(cursor);
        }
    }

    private Observable<ImportedItem> createUriStream(final Uri itemCollectionUri,
                                                     final Cursor cursor) {
        return RxUtils.fromCursor(
            cursor,
            c -> cursorToImportedItem(itemCollectionUri, cursor, c)
        );
    }

    private ImportedItem cursorToImportedItem(final Uri itemCollectionUri, final Cursor cursor, final Cursor cursor1) {
        // The content URI is the collection URI with the row's _ID appended; a failed lookup gives
        // null, and name and size fall back to "" and 0.
        final Uri contentUri = getUriOrNull(itemCollectionUri, cursor);
        final String name = getDisplayNameOrEmpty(cursor);
        final long itemSize = getSizeOrZero(cursor);
        return new ImportedItem(null, contentUri, null,  name, itemSize);
    }

    private ImportedItem fileToImportedItem(final Cursor cursor, final Cursor cursor1) {
        // Column 1 is read as the file path; size is the on-disk length, which File.length reports
        // as 0 for a missing file.
        final var path = cursor.getString(1);
        final var file = new File(path);
        return new ImportedItem(null, null, path, file.getName(), file.length());
    }

    private long getSizeOrZero(final Cursor cursor) {
        return SupplierUtils.getOrDefault(() -> getFileSize(cursor), 0L);
    }

    private String getDisplayNameOrEmpty(final Cursor cursor) {
        return SupplierUtils.getOrDefault(() -> getDisplayName(cursor), "");
    }

    private Observable<ImportedItem> createFileStream(final Cursor cursor) {
        final var fileStream = RxUtils.fromCursor(
            cursor,
            c -> fileToImportedItem(cursor, c)
        );
        return fileStream;
    }

    private Single<Boolean> processPage(final List<ImportedItem> pageSize) throws Exception {
        LogUtils.debug(
            "ProviderOperationsHandler",
            () -> getImportPageMessage(pageSize)
        );

        var pageItems = new HashSet<>(pageSize);
        // A failed table read yields an empty set, so every page item then counts as new.
        var itemTableItems = SupplierUtils.getOrDefault(
            this::getItemTableItems,
            new HashSet<ImportedItem>()
        );
        var excludedItems = SupplierUtils.getOrDefault(
            this::getExcludedTableItems,
            new HashSet<ImportedItem>()
        );

        // What isn't already in the main table.
        Set<ImportedItem> newItems = SetUtils.difference(
            pageItems,
            itemTableItems
        );
        // equals also matches by URI alone, which the name and size hash cannot see.
        var tableUris = new HashSet<Uri>();
        for (final var item : itemTableItems) {
            if (item.uri != null) tableUris.add(item.uri);
        }
        newItems.removeIf(item -> item.uri != null && tableUris.contains(item.uri));

        // These are items seen both in this page and in the excluded table; they are deleted from
        // the excluded table below.
        Set<ImportedItem> itemsToRemove = SetUtils.intersection(
            excludedItems,
            pageItems
        );

        var excludedTable = source.getTable();

        var excludedTableOperations = buildExcludedRows(
            itemsToRemove,
            excludedTable
        );

        LogUtils.debug(
            "ProviderOperationsHandler",
            () -> getRemovedItemsMessage(itemsToRemove)
        );

        // endTransaction always runs and its own errors are swallowed, but errors from begin,
        // execute or commit leave processPage and fail the stream.
        try {
            excludedTable.beginTransaction();
            excludedTable.executeBatchOperations(excludedTableOperations);
            excludedTable.commitTransaction();
        } finally {
            try {
                excludedTable.endTransaction();
            } catch (Exception e) {
                // failures while ending the transaction are ignored
            }
        }

        // From Q on, only new items that have a URI are passed to deleteUris, which imports them;
        // before Q, only those with a path, as File objects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Observable.fromIterable(newItems)
                .flatMap(ProviderItemImporter::getUriSource)
                .toList()
                .flatMap(this::deleteUris)
                .map(ProviderItemImporter::hasDeletedItems);
        } else {
            return Observable.fromIterable(newItems)
                .flatMap(ProviderItemImporter::getPathSource)
                .map(File::new)
                .toList()
                .flatMap(this::importItems)
                .map(ProviderItemImporter::hasInsertedItems);
        }
    }

    /**
     * Builds one operation per item from its id; an item whose operation cannot be built is logged
     * and left out, while the rest of the batch stays.
     */
    private Vector<Table.TableOperation> buildExcludedRows(
        final Set<ImportedItem> itemsToRemove,
        final Table excludedTable
    ) {
        final var excludedTableOperations = new Vector<Table.TableOperation>();
        for (final var item : itemsToRemove) {
            try {
                excludedTableOperations.add(
                    excludedTable.new TableOperation(
                        2,
                        item.getId()
                    )
                );
            } catch (Exception e) {
                // If we have to handle any exception we just skip it
                LogUtils.warn(
                    "ProviderOperationsHandler",
                    () -> getExcludeFailureMessage(item)
                );
            }
        }
        return excludedTableOperations;
    }

    private static String getExcludeFailureMessage(final ImportedItem item) {
        return "Failed to import item to excluded with path: " + item.getPath();
    }

    private HashSet<ImportedItem> getExcludedTableItems() throws Exception {
        return collectTableItems(source.getTable());
    }

    private HashSet<ImportedItem> getItemTableItems() throws Exception {
        return collectTableItems(source.getActiveTable());
    }

    /**
     * Reads every record and converts each one; records equal under ImportedItem.equals collapse
     * into one set entry.
     */
    private HashSet<ImportedItem> collectTableItems(final Table tableNew)
        throws Exception {
        var sourceItems = tableNew.getAllRecords();
        return Observable.fromIterable(sourceItems)
            .map(ProviderItemImporter::toImportedItem)
            .collectInto(new HashSet<ImportedItem>(), HashSet::add)
            .blockingGet();
    }

    private static ImportedItem toImportedItem(final StorageRecord item)
        throws Exception {
        // The id comes from the record key, so table items can be targeted by id; a URI that fails
        // to parse becomes null, and the item then compares by name and size alone.
        long itemSize = item.getLong(item.indexOf("size"));
        String itemName = MediaMetadataUtils.getName(item);
        String itemPath = MediaMetadataUtils.getItemLocalPath(item);
        var itemUri = SupplierUtils.getOrDefault(
            () -> getItemUri(item),
            null
        );
        return new ImportedItem(
            (Long) item.getKey(), itemUri, itemPath, itemName, itemSize
        );
    }

    private static Uri getItemUri(final StorageRecord item) throws Exception {
        return Uri.parse(MediaMetadataUtils.getItemUri(item));
    }

    /**
     * Imports the {@link Uri} items into the storage.
     *
     * @param importedUris the URIs to be imported.
     * @return a {@link Single} with the import results.
     */
    private Single<List<LocalItemHandler.ImportResult>> deleteUris(final List<Uri> importedUris) throws Exception {
        // Passes the URIs to LocalItemHandler.importUris at low priority with the default
        // transformer.
        final Single<List<LocalItemHandler.ImportResult>> importResult = itemHandler.importUris(
            importedUris,
            LocalItemHandler.OperationType.LowPriority,
            LocalItemHandler.getDefaultTransformer()
        );
        return importResult;
    }

    private Single<List<LocalItemHandler.ImportResult>> importItems(
        final List<File> pageMap) throws Exception {
        return itemHandler.importFiles(
            pageMap,
            LocalItemHandler.OperationType.LowPriority,
            LocalItemHandler.getDefaultTransformer()
        );
    }

    /**
     * Returns true at the first Success result; an empty list gives false.
     */
    private static Boolean hasInsertedItems(final List<LocalItemHandler.ImportResult> val)
        throws Exception {
        for (final var next : val) {
            if (next instanceof LocalItemHandler.ImportResult.Success) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as hasInsertedItems, applied to the results of the URI import.
     */
    private static Boolean hasDeletedItems(final List<LocalItemHandler.ImportResult> deleteResult)
        throws Exception {
        for (final var next : deleteResult) {
            if (next instanceof LocalItemHandler.ImportResult.Success) {
                return true;
            }
        }
        return false;
    }

    private static ObservableSource<Uri> getUriSource(final ImportedItem importedItem)
        throws Exception {
        // Items without a URI are dropped from the page instead of failing it.
        return importedItem.uri != null
            ? Observable.just(importedItem.uri)
            : Observable.empty();
    }

    private static ObservableSource<String> getPathSource(final ImportedItem importedItem)
        throws Exception {
        return importedItem.path != null
            ? Observable.just(importedItem.path)
            : Observable.empty();
    }

    private static String getDisplayName(final Cursor c) throws Exception {
        return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
    }

    private static Long getFileSize(final Cursor c) throws Exception {
        return c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
    }

    private Uri getUriOrNull(final Uri itemCollectionUri, final Cursor c) {
        return SupplierUtils.getOrDefault(
            () -> getContentUri(c, itemCollectionUri),
            null
        );
    }

    private static Uri getContentUri(final Cursor c, final Uri itemCollectionUri) throws Exception {
        return ContentUris.withAppendedId(
            itemCollectionUri,
            c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID))
        );
    }

    private static boolean withinBudget(ByteBudget budget, ImportedItem item) throws Exception {
        // Called once per item in cursor order; items whose size lookup failed count as 0 bytes.
        return budget.tryConsume(item.size);
    }

    private static Boolean orBooleans(final Boolean a, final Boolean b)
        throws Exception {
        return a || b;
    }

    private static String getRemovedItemsMessage(final Set<ImportedItem> itemsToRemove) {
        return "Items to be removed from excluded: " + itemsToRemove.size();
    }

    private static String getImportPageMessage(final List<ImportedItem> pageSize) {
        return "Importing item page of size: " + pageSize.size();
    }

    /**
     * Wrapper for item data.
     */
    private static class ImportedItem {
        Uri uri;
        Long id;
        String path;
        String name;
        long size;

        public ImportedItem(final Long id, final Uri uri, final String path,
                final String name, final long size) {
            this.uri = uri;
            this.id = id;
            this.path = path;
            this.name = name;
            this.size = size;
        }

        public Long getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        /**
         * When both items have URIs, only the URIs are compared; otherwise size and name decide.
         * For example, two items with the same URI but different names are equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || ImportedItem.class != o.getClass()) return false;
            final ImportedItem that = (ImportedItem) o;
            if (that.uri != null && uri != null) {
                return Objects.equals(that.uri, uri);
            }
            if (this.size != that.size) return false;
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            // Combines the name hash with the 64-bit size folded to an int, using the multiplier
            // 31.
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (int) (size ^ (size >>> 32));
            return result;
        }
    }
}
