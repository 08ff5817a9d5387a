package com.gallavio.storage

import android.content.Context
import android.net.Uri
import analytics.monitor.AnalyticsMonitor
import app.analytics.AnalyticsHolder
import app.analytics.events.ImportEventLogger
import app.mediametadata.MediaMetadataUtils
import app.sync.refresh.RefreshablePlugin
import com.gallavio.client.controller.Controller
import com.gallavio.client.customization.Customization
import com.gallavio.client.storage.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.transfer.upload.PendingUpload
import com.gallavio.transfer.upload.PendingUploadFactory
import com.gallavio.transfer.upload.PendingUploadRepository
import com.gallavio.util.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.rxkotlin.toObservable
import java.io.File

/**
 * Represents a class that holds references to items enqueued for import operations or manually
 * excluded through "UPDATE" SQL statements on the selected table plus its metadata table.
 *
 * @property localItemFactory The factory used to create local items from files/URIs.
 * @property refreshablePlugin The refreshable plugin associated with the handler.
 * @property pendingUploadRepository The repository used to manage pending uploads.
 * @property localItemValidator The validator function for local items.
 * @property bufferSize The size of the buffer for processing items.
 * @property monitor The analytics monitor for import event logging.
 */
class LocalItemHandler(
    private val localItemFactory: LocalItemFactory,
    private val refreshablePlugin: RefreshablePlugin,
    private val pendingUploadRepository: PendingUploadRepository,
    private val localItemValidator: (LocalItem) -> Boolean,
    private val bufferSize: Int,
    private val monitor: AnalyticsMonitor
) {

    /**
     * By default local items are processed in buffers of 100, and each buffer gets its own batch
     * writes.
     */
    constructor(refreshablePlugin: RefreshablePlugin, context: Context) : this(
        LocalItemProvider(Controller.getInstance().platform),
        refreshablePlugin,
        PendingUploadRepository.getInstance(context),
        defaultValidator(Controller.getInstance().customization),
        100,
        AnalyticsHolder.monitor
    )

    companion object {
        /**
         * The default tuple transformer, which leaves the tuple untouched.
         */
        @JvmStatic
        val DefaultTransformer: (StorageRecord) -> Unit = {}

        /**
         * Creates a default local item validator
         * @param customization The customization configuration.
         * @return A function that validates LocalItem objects.
         */
        fun defaultValidator(customization: Customization): (LocalItem) -> Boolean {
            // A worked case: a 0-byte file, a file named "~draft.txt" and a file named ".nomedia"
            // are all rejected. The size test is strict, so an item whose size equals
            // customization.uploadMaxFileSize is rejected too.
            return { localItem: LocalItem ->
                // Filter the ones whose name starts with a period(.) or tilde(~)
                // Filter the ones with zero size or not smaller than the customization's size limit
                localItem.size > 0 && localItem.size < customization.uploadMaxFileSize &&
                        !localItem.name.startsWith('.') && !localItem.name.startsWith('~')
            }
        }
    }

    /**
     * Enumeration of operation types that can be performed.
     */
    enum class OperationType {
        Auto,
        Manual,
        Forced,
        LowPriority;

        fun isManual(): Boolean {
            // Auto and LowPriority count as non-manual, and that flag is what the import logger
            // receives once an import stream completes.
            return this == Manual || this == Forced
        }
    }

    /**
     * Sealed class for classifying local items during import/exclude operations.
     */
    sealed class ItemClassification {
        /**
         * Only exclude classification produces this type. Import classification reports the same
         * situations as TwinItem.
         */
        data class AlreadyImportedItem(val localItem: LocalItem) : ItemClassification()
        data class NotSupportedItem(val localItem: LocalItem) : ItemClassification()
        data class TwinItem(val localItem: LocalItem) : ItemClassification()
        data class ValidItem(val localItem: LocalItem) : ItemClassification()
    }

    /**
     * The tag used for logging.
     */
    private val tag = "LocalItemHandler"

    /**
     * The metadata table associated with the refreshable plugin.
     */
    private val metadata: Table by lazy {
        // The table is opened on first access and then reused for the life of this handler.
        refreshablePlugin.activeTable.apply { open() }
    }

    /**
     * The metadata table associated with the excluded items.
     */
    private val excludedMetadata: Table by lazy {
        // The table is opened on first access and then reused for the life of this handler.
        refreshablePlugin.table.apply { open() }
    }

    /**
     * The ID of the refreshable plugin.
     */
    private val refreshableId: Int by lazy {
        // The plugin id is read once, on first use, so later changes to the plugin's id are not
        // seen.
        refreshablePlugin.id
    }

    /**
     * Import reporter for logging import events.
     */
    private val importReporter: ImportEventLogger by lazy {
        ImportEventLogger(monitor)
    }

    /**
     * Whether a new tuple may be inserted for a local item that has no matching tuple yet.
     */
    var newItemsAllowed = true

    /**
     * This replaceable lookup only affects retrieveTuple, which decides between an update and an
     * insert. The classification helpers call lookupTuple directly, so replacing this does not
     * change how an item is classified.
     */
    var localItemTupleRetrieval: (LocalItem, Table) -> StorageRecord? = { localItem, table ->
        localItem.lookupTuple(table)
    }

    /**
     * Creates an automatic upload for the given tuple
     * @param tuple The tuple
     * @param refreshableId The refreshable plugin ID
     * @return The pending upload
     */
    private fun createAutoUpload(tuple: StorageRecord, refreshableId: Int): PendingUpload {
        return PendingUploadFactory.create(tuple, refreshableId)
    }

    private fun createLowPriorityUpload(tuple: StorageRecord, refreshableId: Int): PendingUpload {
        return PendingUploadFactory.createLowPriority(tuple, refreshableId)
    }

    /**
     * Creates a manual upload for the given tuple
     * @param tuple The tuple
     * @param refreshableId The refreshable plugin ID
     * @param force Whether the upload should be forced
     * @return The pending upload
     */
    private fun createManualUpload(
        tuple: StorageRecord,
        refreshableId: Int,
        force: Boolean
    ): PendingUpload {
        return PendingUploadFactory.createManual(tuple, refreshableId, force)
    }

    private fun createPendingUpload(
        tuple: StorageRecord,
        refreshableId: Int,
        operationType: OperationType
    ): PendingUpload {
        // The when covers every enum constant, so adding an OperationType forces a branch here.
        // Forced differs from Manual only in the force flag.
        return when (operationType) {
            OperationType.Auto -> createAutoUpload(tuple, refreshableId)
            OperationType.Manual -> createManualUpload(tuple, refreshableId, false)
            OperationType.Forced -> createManualUpload(tuple, refreshableId, true)
            OperationType.LowPriority -> createLowPriorityUpload(tuple, refreshableId)
        }
    }

    /**
     * Enqueues the given pending uploads.
     * @param uploads The list of pending uploads to enqueue
     */
    private fun enqueueUploads(uploads: List<PendingUpload>) {
        // A buffer without uploads makes no repository call.
        if (uploads.isNotEmpty()) {
            // Enqueue uploads using the injected repository
            pendingUploadRepository.insertAll(uploads)
        }
    }

    /**
     * Enqueues the uploads of items the plugin's table already holds (picked for upload), as an
     * import enqueues those of new items.
     * @param tuples The items
     * @param operationType The type of operation to perform
     */
    fun uploadItems(tuples: List<StorageRecord>, operationType: OperationType): Completable =
        Completable.fromAction {
            enqueueUploads(tuples.map { createPendingUpload(it, refreshableId, operationType) })
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io())

    /**
     * This transformer performs a check on the given table for the existence of a similar tuple to the one
     * corresponding to the local item. If a similar tuple is detected, then this operation updates its content.
     * However, if it is NOT detected, then the transformer will insert a new tuple.
     * @param table The table that needs to be updated
     * @return A transformed local item used to enqueue an UPDATE or INSERT operation
     */
    private fun createExcludedTransformer(table: Table): ObservableTransformer<LocalItem, Table.TableOperation> {
        return ObservableTransformer { upstream ->
            // Flat map the upstream by retrieving the appropriate tuple
            upstream.flatMap { localItem ->
                // Retrieve the tuple at first
                val tuple = retrieveTuple(localItem, table)
                // An existing tuple yields an update operation only when the item differs from it.
                // Otherwise nothing is emitted, so that item gets no table operation and no
                // Success result downstream.
                if (tuple != null) {
                    // Start from the local item
                    Observable.just(localItem)
                        // Check if the tuple was modified
                        .flatMap { lcItem ->
                            if (lcItem.isModified(tuple)) {
                                lcItem.fillTuple(
                                    tuple,
                                    false
                                )
                                Observable.just(tuple)
                            } else {
                                Log.log(tag) { "Tuple found but not updated" }
                                Observable.empty<StorageRecord>()
                            }
                        }
                        // Transform into a table operation
                        .map { t ->
                            createUpdateOperation(
                                t,
                                table
                            )
                        }
                } else {
                    // With new items disallowed, an item that has no tuple is dropped silently
                    // apart from this log line, and it produces no result.
                    if (newItemsAllowed) {
                        // Start from the local item
                        Observable.just(localItem)
                            // Transform the local item into a tuple
                            .map { lcItem ->
                                val record = table.newRecord()
                                lcItem.fillTuple(
                                    record,
                                    true
                                )
                                record
                            }
                            // Transform into a table operation
                            .map { record -> createInsertOp(record, table) }
                    } else {
                        Log.log(tag) { "Tuple not found and new items not supported" }
                        Observable.empty<Table.TableOperation>()
                    }
                }
            }
        }
    }

    /**
     * Retrieves then LocalItem identified by its path and performs the appropriate "INSERT/UPDATE" statement
     * to ensure that the item is excluded from the sync.
     * @param source The source of the LocalItem (file, Uri, etc.)
     * @param tupleTransformer A consumer that is called to transform the tuple before it is written.
     * @param itemElement Creates the local item for an element of the source.
     * @return A single that emits the list of results.
     */
    private fun <T> excludeItems(
        source: List<T>,
        tupleTransformer: (StorageRecord) -> Unit,
        itemElement: (T) -> Single<LocalItem>
    ): Single<List<ExcludeResult>> {
        // If itemElement fails, the error ends the whole stream before it reaches the
        // transformer's onErrorReturn, so the Single fails instead of producing a GenericError.
        // Items whose Maybe completes empty are dropped and yield no result. Results are not in
        // source order: twin and unsupported results are emitted at once, while valid results wait
        // for their buffer's batch writes.
        return Observable.fromIterable(source)
            // Flat map the file to a local item
            .flatMapMaybe { t -> itemElement(t).toMaybe().onErrorComplete() }
            // Buffer the local items before processing
            .buffer(bufferSize)
            // Flat map each buffer
            .flatMap { localItems ->
                // Convert the buffer to an observable
                localItems.toObservable()
                    // Compose it using the proper transformer
                    .compose(createExcludeTransformer(tupleTransformer))
            }
            // Set the scheduler
            .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
            // Collect the results into a list
            .toList()
    }

    /**
     * Excludes the file passed as argument by enqueuing the necessary database operations to exclude its metadata.
     * @param file The file that needs to be excluded
     * @param tupleTransformer A consumer that is called to transform the tuple before it is written.
     * @return A single that represents the exclude result.
     */
    fun excludeFile(
        file: File,
        tupleTransformer: (StorageRecord) -> Unit
    ): Single<ExcludeResult> {
        // first() throws NoSuchElementException when the list is empty, so the Single fails
        // whenever the file produced no result. That happens when it resolved to no local item, or
        // when its tuple existed but was unmodified.
        return excludeItems(
            listOf(file),
            tupleTransformer
        ) { t -> localItemFactory.createFromFile(t, refreshablePlugin) }
            .map { pendingUploads -> pendingUploads.first() }
    }

    /**
     * Excludes the uri passed as argument by enqueuing the necessary database operations to exclude its metadata.
     * @param uri The uri that needs to be excluded
     * @param tupleTransformer A consumer that is called to transform the tuple before it is written.
     * @return A single that represents the exclude result.
     */
    fun excludeUri(
        uri: Uri,
        tupleTransformer: (StorageRecord) -> Unit
    ): Single<ExcludeResult> {
        // This behaves like excludeFile: an empty result list makes first() throw and the Single
        // fail.
        return excludeItems(
            listOf(uri),
            tupleTransformer
        ) { t -> localItemFactory.createFromUri(t, refreshablePlugin) }
            .map { pendingUploads -> pendingUploads.first() }
    }

    /**
     * This transformer performs a check on the excluded metadata table for the existence of a similar tuple to the one
     * corresponding to the local item. If a similar tuple is detected, then this operation updates its content.
     * However, if it is NOT detected, then the transformer will insert a new tuple.
     * @return A transformed local item used to enqueue an UPDATE or INSERT operation
     */
    private fun createExcludedMetadataTransformer(): ObservableTransformer<LocalItem, Table.TableOperation> {
        return createExcludedTransformer(excludedMetadata)
    }

    private fun retrieveTuple(localItem: LocalItem, table: Table): StorageRecord? {
        return localItemTupleRetrieval.invoke(localItem, table)
    }

    /**
     * Twins are matched on name and size only. Two different files, both named "IMG_1.jpg" and
     * 2048 bytes long, match each other. The field names and the values are paired by position, so
     * both arrays must keep the same order.
     */
    private fun findTupleByNameAndSize(localItem: LocalItem, table: Table): StorageRecord? {
        return MediaMetadataUtils.findFirstItemByFields(
            arrayOf("name", "size"),
            arrayOf(localItem.name, localItem.size),
            table
        )
    }

    /**
     * This calls lookupTuple directly, not localItemTupleRetrieval.
     */
    private fun hasTuple(localItem: LocalItem, table: Table): Boolean {
        return localItem.lookupTuple(table) != null
    }

    /**
     * A tuple counts as stale only when it exists and the item is not modified relative to it. A
     * modified item with a tuple is not stale.
     */
    private fun hasStaleTuple(localItem: LocalItem, table: Table): Boolean {
        val tuple = localItem.lookupTuple(table)

        return tuple != null && !localItem.isModified(tuple)
    }

    private fun hasTupleByNameAndSize(localItem: LocalItem, table: Table): Boolean {
        return findTupleByNameAndSize(localItem, table) != null
    }

    /**
     * Retrieves then LocalItem identified by its path and performs the appropriate "INSERT/UPDATE" statement
     * to ensure that the item is enqueued for import.
     * @param source The source of the LocalItem (file, Uri, etc.)
     * @param operationType The type of operation to perform
     * @param tupleTransformer A consumer that is called to transform the tuple before it is written.
     * @param itemElement Creates the local item for an element of the source.
     * @return A single that emits the list of results.
     */
    private fun <T> importItems(
        source: List<T>,
        operationType: OperationType,
        tupleTransformer: (StorageRecord) -> Unit,
        itemElement: (T) -> Single<LocalItem>
    ): Single<List<ImportResult>> {
        // Buffering groups the items so that each group of up to bufferSize items gets its own
        // batch writes. For example, 250 uris with bufferSize 100 give groups of 100, 100 and 50.
        // The import log is written once on completion; a stream that errors, such as one ended by
        // an itemElement failure, skips it.
        return Observable.fromIterable(source)
            // Flat map the file to a local item
            .flatMapMaybe { t -> itemElement(t).toMaybe().onErrorComplete() }
            // Buffer the local items before processing
            .buffer(bufferSize)
            // Flat map each buffer
            .flatMap { localItems ->
                // Convert the buffer to an observable
                localItems.toObservable()
                    // Compose it using the proper transformer
                    .compose(
                        createImportTransformer(
                            tupleTransformer,
                            operationType
                        )
                    )
            }
            // Set the scheduler
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            // Report the import using the appropriate method
            .doOnComplete { importReporter.logImport(operationType.isManual(), refreshablePlugin) }
            // Collect the results into a list
            .toList()
    }

    /**
     * Imports the file passed as argument and enqueue the operation on the backend.
     * @param file The file that needs to be imported
     * @param operationType The type of operation to perform
     * @param tupleTransformer A consumer that is called to transform the tuple before it is written.
     * @return A single that emits a single result.
     */
    fun importFile(
        file: File,
        operationType: OperationType,
        tupleTransformer: (StorageRecord) -> Unit
    ): Single<ImportResult> {
        // An empty result list makes first() throw and the Single fail. It is empty when the file
        // resolved to no local item, or when it matched an existing tuple that needed no update.
        return importItems(
            listOf(file),
            operationType,
            tupleTransformer
        ) { t -> localItemFactory.createFromFile(t, refreshablePlugin) }
            .map { pendingUploads -> pendingUploads.first() }
    }

    /**
     * Imports the files passed as argument and enqueue them on the backend.
     * @param files The files that need to be imported.
     * @param operationType The type of operation to perform
     * @param tupleTransformer A consumer that is called to transform the tuple before it is written.
     * @return A single that emits the list of results.
     */
    fun importFiles(
        files: List<File>,
        operationType: OperationType,
        tupleTransformer: (StorageRecord) -> Unit = DefaultTransformer
    ): Single<List<ImportResult>> {
        return importItems(
            files,
            operationType,
            tupleTransformer
        ) { t -> localItemFactory.createFromFile(t, refreshablePlugin) }
    }

    /**
     * Imports the file passed as argument and enqueue the operation on the backend.
     * @param uri The uri that needs to be imported
     * @param operationType The type of operation to perform
     * @param tupleTransformer A consumer that is called to transform the tuple before it is written.
     * @return A single that represents the import result.
     */
    fun importUri(
        uri: Uri,
        operationType: OperationType,
        tupleTransformer: (StorageRecord) -> Unit
    ): Single<ImportResult> {
        // This behaves like importFile: an empty result list makes first() throw and the Single
        // fail.
        return importItems(
            listOf(uri),
            operationType,
            tupleTransformer
        ) { t -> localItemFactory.createFromUri(t, refreshablePlugin) }
            .map { pendingUploads -> pendingUploads.first() }
    }

    /**
     * Imports the files passed as argument and enqueue them on the backend.
     * @param uris The uris that need to be imported.
     * @param operationType The type of operation to perform
     * @param tupleTransformer A consumer that is called to transform the tuple before it is written.
     * @return A single that emits the list of results.
     */
    fun importUris(
        uris: List<Uri>,
        operationType: OperationType,
        tupleTransformer: (StorageRecord) -> Unit = DefaultTransformer
    ): Single<List<ImportResult>> {
        return importItems(
            uris,
            operationType,
            tupleTransformer
        ) { t -> localItemFactory.createFromUri(t, refreshablePlugin) }
    }

    /**
     * This transformer performs a check on the metadata table for the existence of a similar tuple to the one
     * corresponding to the local item. If a similar tuple is detected, then this operation updates its content.
     * However, if it is NOT detected, then the transformer will insert a new tuple.
     * @return A transformed local item used to enqueue an UPDATE or INSERT operation
     */
    private fun createMetadataTransformer(): ObservableTransformer<LocalItem, Table.TableOperation> {
        // This applies the same insert-or-update logic as the excluded path, aimed at the active
        // table instead.
        return createExcludedTransformer(metadata)
    }

    private fun isInvalid(localItem: LocalItem): Boolean {
        return !localItemValidator.invoke(localItem)
    }

    /**
     * The result is null when no tuple matches on name and size. Otherwise it is the result of
     * passing the match's key to MediaMetadataUtils.removeItemFromTable.
     */
    private fun checkTupleSynced(localItem: LocalItem, table: Table): Boolean? {
        return findTupleByNameAndSize(localItem, table)?.let {
            hasMatchingTuple(it, table)
        }
    }

    private fun hasMatchingTuple(tuple: StorageRecord, table: Table): Boolean {
        return MediaMetadataUtils.removeItemFromTable(tuple.key, table)
    }

    private fun createInsertOp(tuple: StorageRecord, table: Table): Table.TableOperation {
        return table.TableOperation(0, tuple)
    }

    /**
     * The table argument is not used. The table an operation affects is decided only by whose
     * executeBatch receives it.
     */
    private fun createUpdateOperation(tuple: StorageRecord, table: Table): Table.TableOperation {
        return table.TableOperation(1, tuple)
    }

    /**
     * Represents a sealed class for classifying the result of the application of the exclude
     * transform using [createExcludeTransformer].
     *
     * Subclasses:
     * - Success: Represents a successfully excluded item.
     * - GenericError: Represents a generic error with an associated throwable.
     * - LcAlreadyImportedItem: Represents an item that has already been imported.
     * - LcNotSupportedItem: Represents an item that is not supported.
     * - LcTwinItem: Represents a twin item detected during exclusion.
     * - LcNotSupportedBySource: Represents an item that is not supported by its source.
     */
    sealed class ExcludeResult(description: String) {
        /**
         * description is a plain constructor parameter, not a property, so callers cannot read it
         * back.
         */
        data class GenericError(val throwable: Throwable) : ExcludeResult("Generic error")
        object LcAlreadyImportedItem : ExcludeResult("Item is already imported")
        data class Success(val tuple: StorageRecord) : ExcludeResult("Item excluded")
        object LcNotSupportedItem : ExcludeResult("Item is not supported")
        object LcTwinItem : ExcludeResult("Twin detected")
        object LcNotSupportedBySource : ExcludeResult("Excluded items not supported by the source")
    }

    /**
     * Represents a sealed class for classifying the result of the application of the import transform using [createImportTransformer].
     *
     * Subclasses:
     * - GenericError: Contains a generic error with an associated throwable.
     * - TwinDetected: Detected a twin item during the import process.
     * - NotSupported: The item is not supported for import.
     * - Success: The item was imported successfully, containing an associated pending upload.
     */
    sealed class ImportResult(description: String) {
        /**
         * Import has no already-imported result; such items come back as TwinDetected.
         */
        data class GenericError(val throwable: Throwable) : ImportResult("Generic error")
        object NotSupported : ImportResult("Item is not supported")
        object TwinDetected : ImportResult("Twin detected")
        data class Success(val pendingUpload: PendingUpload) : ImportResult("Item imported")
    }

    /**
     * This transformer classifies the local items for the application of the exclusion operation.
     * LocalItems are classified into categories like already imported, twins, not supported, or valid.
     *
     * The transformer then applies specific transformations to the classified items:
     * - Valid items are transformed into exclude results using the createBulkExcludeTransformer.
     * - Twin items are mapped to ExcludeResult.LcTwinItem.
     * - Already imported items are mapped to ExcludeResult.LcAlreadyImportedItem.
     * - Not supported items are mapped to ExcludeResult.LcNotSupportedItem.
     *
     * If no sync is enabled, the transformer emits a single result indicating that the item is not supported by the source.
     *
     * @param tupleTransformer A consumer used to transform tuples during the exclusion process.
     * @return A transformed flow of local items based on their classification.
     */
    private fun createExcludeTransformer(tupleTransformer: (StorageRecord) -> Unit): ObservableTransformer<LocalItem, ExcludeResult> {
        // publish shares the classified stream, so each item is classified once even though four
        // ofType branches read it.
        return ObservableTransformer { upstream ->
            upstream
                // Classify the local items
                .map { localItem -> classifyForExclude(localItem) }
                // Assemble the transformers
                .publish { sharedUpstream ->
                    if (refreshablePlugin.isSyncEnabled) {
                        Observable.merge(
                            // Handle valid items
                            sharedUpstream
                                .ofType(
                                    ItemClassification.ValidItem::class.java
                                )
                                .compose(createBulkExcludeTransformer(tupleTransformer)),
                            // Handle twin items
                            sharedUpstream
                                .ofType(
                                    ItemClassification.TwinItem::class.java
                                )
                                .map { ExcludeResult.LcTwinItem },
                            // Handle already imported and excluded items
                            sharedUpstream
                                .ofType(
                                    ItemClassification.AlreadyImportedItem::class.java
                                )
                                .map { ExcludeResult.LcAlreadyImportedItem },
                            // Handle non-supported items
                            sharedUpstream
                                .ofType(
                                    ItemClassification.NotSupportedItem::class.java
                                )
                                .map { ExcludeResult.LcNotSupportedItem }
                        )
                    } else Observable.just(
                        ExcludeResult.LcNotSupportedBySource
                    )
                }
                // Handle errors meaning that if an error is encountered it should map to a GenericError
                .onErrorReturn { throwable -> ExcludeResult.GenericError(throwable) }
        }
    }

    /**
     * The order of checks decides the outcome. A name-and-size match in the excluded table wins
     * first, then any match in the active table, and validity is tested last. An invalid item that
     * already sits in either table is therefore reported as a twin or as already imported, not as
     * unsupported.
     */
    private fun classifyForExclude(localItem: LocalItem): ItemClassification {
        return when {
            hasTupleByNameAndSize(localItem, excludedMetadata) -> ItemClassification.TwinItem(localItem)
            hasTupleByNameAndSize(localItem, metadata) || hasTuple(localItem, metadata) -> ItemClassification.AlreadyImportedItem(localItem)
            isInvalid(localItem) -> ItemClassification.NotSupportedItem(localItem)
            else -> ItemClassification.ValidItem(localItem)
        }
    }

    /**
     * Creates a transformer for bulk exclusion operations to update the excluded metadata table.
     * The transformer processes the source stream through several steps:
     * 1. Converts classified valid local items to table operations.
     * 2. Executes these operations in bulk on the excluded metadata table.
     * 3. Applies the tuple transformer and writes the updated tuples in bulk.
     * 4. Maps the tuples to a "Success" flow of exclude results.
     */
    private fun createBulkExcludeTransformer(tupleTransformer: (StorageRecord) -> Unit): ObservableTransformer<ItemClassification.ValidItem, ExcludeResult> {
        // toList waits for every valid item in the buffer before anything is written.
        // tupleTransformer runs after the first batch, and its changes reach the excluded table
        // only through the second update batch, so dropping that batch would lose them.
        return ObservableTransformer { upstream ->
            upstream
                // Map to a regular stream of local items
                .map { classifiedItem -> classifiedItem.localItem }
                // Apply the insert or update operations if necessary
                .compose(createExcludedMetadataTransformer())
                // Collect the operations into one list
                .toList()
                // Execute the operations in bulk
                .map { operations ->
                    excludedMetadata.executeBatch(operations)
                    operations
                }
                // Retrieve the updated tuples again
                .map { operations ->
                    operations.map { operation -> operation.record }
                }
                // Apply the transformer to the tuples
                .map { tuples ->
                    tuples.forEach(tupleTransformer)
                    tuples
                }
                // Build the update operations and execute them in bulk
                .map { tuples ->
                    excludedMetadata.executeBatch(tuples.map { tuple ->
                        createUpdateOperation(
                            tuple,
                            metadata
                        )
                    })
                    tuples
                }
                // Finally emit the updated tuples one by one
                .flatMapObservable { tuples -> tuples.toObservable() }
                // Map to the success item type of exclude result
                .map { tuple -> ExcludeResult.Success(tuple) }
        }
    }

    /**
     * Transforms the given source flow to apply a series of operations required for
     * LocalItem "INSERT/UPDATE" transactions.
     *
     * The transformer includes the following steps:
     * 1. Add a self-check observer that runs checkTupleSynced against the excluded metadata table.
     * 2. Classify the local objects into valid items, twins and not supported items.
     * 3. Apply the correct transformation to each item category and merge the outcomes.
     * 4. Map any error to a GenericError.
     *
     * @param tupleTransformer A function that allows customization of the tuple during the import process.
     * @param operationType The type of operation to perform
     * @return A transformed flow of local items
     */
    private fun createImportTransformer(
        tupleTransformer: (StorageRecord) -> Unit,
        operationType: OperationType
    ): ObservableTransformer<LocalItem, ImportResult> {
        // The value returned by checkTupleSynced is discarded; only its effect on excludedMetadata
        // matters. It runs for each item before classification.
        return ObservableTransformer { upstream ->
            upstream
                // Add a self check observer
                .doOnNext { localItem -> checkTupleSynced(localItem, excludedMetadata) }
                // Classify the local items
                .map { localItem -> classifyForImport(localItem) }
                // Assemble the transformers
                .publish { sharedUpstream ->
                    Observable.merge(
                        // Handle valid items
                        sharedUpstream
                            .ofType(
                                ItemClassification.ValidItem::class.java
                            )
                            .compose(createBulkImportTransformer(tupleTransformer, operationType)),
                        // Handle twin items
                        sharedUpstream
                            .ofType(
                                ItemClassification.TwinItem::class.java
                            )
                            .map { ImportResult.TwinDetected },
                        // Handle non-supported items
                        sharedUpstream
                            .ofType(
                                ItemClassification.NotSupportedItem::class.java
                            )
                            .map { ImportResult.NotSupported }
                    )
                }
                // Handle errors meaning that if an error is encountered it should map to a GenericError
                .onErrorReturn { throwable -> ImportResult.GenericError(throwable) }
        }
    }

    /**
     * An item is a twin when the active table holds a tuple with the same name and size, or when
     * its own tuple exists and it is unmodified. A modified item with an existing tuple passes as
     * valid and later becomes an update. Validity is only tested once the twin checks have passed.
     */
    private fun classifyForImport(localItem: LocalItem): ItemClassification {
        return when {
            hasTupleByNameAndSize(localItem, metadata) || hasStaleTuple(
                localItem,
                metadata
            ) -> ItemClassification.TwinItem(localItem)

            isInvalid(localItem) -> ItemClassification.NotSupportedItem(localItem)
            else -> ItemClassification.ValidItem(localItem)
        }
    }

    /**
     * Transforms the given upstream flow of classified local items into a stream of import results.
     *
     * The transformation steps include:
     * 1. Mapping classified items to local items.
     * 2. Applying insert and update transformations to the metadata table for the valid items.
     * 3. Collecting and executing the operations through batch processing.
     * 4. Retrieving the tuples again.
     * 5. Applying a tuple transformer to customize the tuples if required.
     * 6. Applying update transactions to the metadata table.
     * 7. Creating pending uploads for import based on the finalized tuples.
     * 8. Enqueuing the uploads.
     * 9. Returning a flow of import results reflecting the successful outcome.
     *
     * @param tupleTransformer A function used to customize tuples during processing.
     * @param operationType The type of operation to perform
     * @return A flow of import results representing the final state of the items after transformation.
     */
    private fun createBulkImportTransformer(
        tupleTransformer: (StorageRecord) -> Unit,
        operationType: OperationType
    ): ObservableTransformer<ItemClassification.ValidItem, ImportResult> {
        // The pending uploads are built only after the second batch, so they carry the tuples as
        // changed by tupleTransformer. The uploads of a buffer are enqueued with a single
        // insertAll.
        return ObservableTransformer { upstream ->
            upstream
                // Map to a regular stream of local items
                .map<LocalItem> { it.localItem }
                // Apply the insert or update transactions for the metadata table
                .compose(createMetadataTransformer())
                // Collect the operations into one list
                .toList()
                // Execute the operations in bulk
                .map { operations ->
                    metadata.executeBatch(operations)
                    operations
                }
                // Retrieve the updated tuples again
                .map { operations -> operations.map { it.record } }
                // Apply the transformer to the tuples
                .map { tuples ->
                    tuples.forEach(tupleTransformer)
                    tuples
                }
                // Apply update transactions to the metadata table for all valid items
                .map { tuples ->
                    tuples.map { tuple ->
                        createUpdateOperation(
                            tuple,
                            metadata
                        )
                    }
                }
                // Execute the operations in bulk
                .map { operations ->
                    metadata.executeBatch(operations)
                    operations
                }
                // Finally retrieve the updated tuples again
                .map { operations -> operations.map { it.record } }
                // Create the pending uploads from the table operations
                .flatMap { tuples ->
                    Observable.fromIterable(tuples)
                        .map { tuple ->
                            createPendingUpload(
                                tuple,
                                refreshableId,
                                operationType
                            )
                        }
                        .map { pendingUpload -> ImportResult.Success(pendingUpload) }
                        .toList()
                }
                // Enqueue the pending uploads
                .flatMapObservable { importResult ->
                    val pendingUploads =
                        importResult.filterIsInstance<ImportResult.Success>()
                    // Every element here is a Success, so the filter keeps them all. The uploads
                    // are enqueued before any result is emitted. If insertAll throws, the metadata
                    // batches have already been written and the buffer ends in one GenericError.
                    enqueueUploads(
                        pendingUploads.map {
                                pendingUpload -> pendingUpload.pendingUpload
                        }
                    )
                    importResult.toObservable()
                }
        }
    }
}
