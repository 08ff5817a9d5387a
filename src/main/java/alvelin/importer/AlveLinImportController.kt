/*
 * Imports the stored picture of the day either into the gallery plugin's active table or through
 * the image importer, and reports the result with toasts and a usage count. Both public entry
 * points first read the stored picture synchronously. If its origin is "omh", they mark it viewed
 * and stop. A non-local picture also needs a connection before any work starts. startImport picks
 * the local-file path or the server path. importOrReturnExisting always uses the server path and
 * hands the gallery id to its callback.
 */
package alvelin.importer

import callbacks.Callback
import com.gallavio.client.controller.Controller
import com.gallavio.client.storage.Table
import com.gallavio.media.model.Item
import com.gallavio.alvelin.FeatureUsageObserver
import com.gallavio.alvelin.ImageImporter
import com.gallavio.alvelin.ImportedAlveLinSource
import com.gallavio.alvelin.AlveLin
import com.gallavio.alvelin.toAlveLin
import com.gallavio.util.LogUtils
import com.gallavio.util.RxUtils
import dratelix.AlveLinManager
import mediametadata.ItemLookup
import java.io.IOException
import app.media.plugin.MediaTypePluginRegistry
import messages.MessageLookup
import app.sync.refresh.RefreshablePlugin
import app.sync.refresh.SourceRegistry
import app.screen.ScreenNavigator
import io.reactivex.schedulers.Schedulers

class AlveLinImportController(
    private val displayManager: ScreenNavigator,
    private val localization: MessageLookup,
    private val refreshablePluginManager: SourceRegistry,
    private val alveLinManager: AlveLinManager,
    private val importGenerator: ImportedAlveLinSource,
    private val imageImporter: ImageImporter
) {

    /**
     * Builds a new record in the gallery table, lets the media-type source for the item's media
     * type fill it, inserts it, and returns the record's key as a Long. Constraint and IO
     * exceptions propagate to handleImportedItem.
     */
    @Throws(Table.ConstraintViolationException::class, IOException::class)
    private fun importItemToTable(item: Item) = item.mediatype
        .run { value }
        .let { mediaTypeValue ->
            getGalleryPlugin().activeTable
                .run {
                    // Binding runs before insert, so the stored row already carries the item's
                    // fields.
                    newRecord()
                        .also {
                            MediaTypePluginRegistry.createSource(
                                mediaTypeValue,
                                null,
                                Controller.getInstance().utils
                            ).bindItem(it, item)
                        }
                        .also { insert(it) }
                }
        }
        .getKey() as Long

    private fun getGalleryPlugin(): RefreshablePlugin = refreshablePluginManager.getSyncSource(
        PLUGIN_ID_GALLERY
    )

    /**
     * Runs when the server import fails. It rereads the picture from getAlveLin and shows the
     * error toast only if that picture is not an "omh" one. For an "omh" picture, skipIfFromServer
     * marks it viewed and, when fromServer is true, shows the already-imported toast instead.
     */
    private fun importLatestAlveLin(fromServer: Boolean) {
        LogUtils.info(TAG) { "Fail to import pic of the day: does it already exist?" }
        alveLinManager.getAlveLin()
            .filter { !skipIfFromServer(it, fromServer) }
            .subscribe({ showImportError() }, RxUtils.LOG_ERROR)
    }

    /**
     * Any exception from the insert or the callback is logged and swallowed, with no toast. On
     * failure the usage is not recorded, and if the insert throws the callback is never called.
     */
    private fun handleImportedItem(item: Item, callback: Callback<Long>?) {
        try {
            importItemToTable(item)
                .also { callback?.accept(it) }
                .also { LogUtils.info(TAG) { "Pic of the day imported" } }
                .also { recordFeatureUsage() }
        } catch (e: Exception) {
            LogUtils.error(TAG, { "Error handle post import pic of the day" }, e)
        }
    }

    /**
     * markAsViewed runs only after the image file import completes. An error in reading, file
     * lookup or import shows the error toast, and usage is counted only on success.
     */
    private fun importLocalAlveLin() {
        alveLinManager.getStoredAlveLin3()
            .flatMapCompletable { day ->
                alveLinManager.getPictureFile(day)
                    .flatMapCompletable { imageImporter.importImageFile(it, day.dateTaken) }
                    .doOnComplete { alveLinManager.markAsViewed(day) }
            }
            .subscribeOn(Schedulers.io())
            .subscribe({ recordFeatureUsage() }, { showImportError() })
    }

    /**
     * The picture is marked viewed before handleImportedItem tries the insert. Errors go to
     * importLatestAlveLin with the same fromServer flag.
     */
    private fun importFromServer(callback: Callback<Long>?, fromServer: Boolean) {
        importGenerator.observeImportedAlveLin()
            .doOnSuccess { alveLinManager.markAsViewed(it.toAlveLin()) }
            .subscribeOn(Schedulers.io())
            .subscribe(
                { item -> handleImportedItem(item, callback) },
                { importLatestAlveLin(fromServer) }
            )
    }

    // A picture whose origin is "omh" is already in the user's library
    private fun skipIfFromServer(day: AlveLin?, fromServer: Boolean): Boolean {
        // For example, an "omh" picture with fromServer true gets the toast, is marked viewed and
        // returns true. A null picture returns false.
        if (day != null && "omh" == day.origin) {
            if (fromServer) {
                showAlreadyImported()
            }
            alveLinManager.markAsViewed(day)
            return true
        }

        return false
    }

    private fun showAlreadyImported() {
        displayManager.postToast(
            localization.getMessage("pic_of_the_day_already_imported")
        )
    }

    private fun showImportError() {
        displayManager.postToast(
            localization.getMessage("pic_of_the_day_import_error")
        )
    }

    private fun showImportInProgress() {
        displayManager.postToast(
            localization.getMessage("pic_of_the_day_import_in_progress")
        )
    }

    private fun recordFeatureUsage() {
        FeatureUsageObserver.getInstance().emitUsage(1)
    }

    fun startImport() {
        // Blocks the calling thread until the stored picture is read. The result may be null,
        // which the checks below handle.
        val localItem = alveLinManager.getStoredAlveLin3().blockingGet()

        if (skipIfFromServer(localItem, true)) {
            LogUtils.info(TAG) { "Pic of the day already exists in the DL of the user" }
            return
        }

        // A null picture counts as non-local, so it takes the server path and needs a connection.
        val isLocalImage = localItem?.isLocal() == true

        // A non-local import needs isConnectedOrToast() to be true. Otherwise it returns before the
        // progress message is shown.
        if (!isLocalImage && displayManager.isConnectedOrToast().not()) {
            LogUtils.info(TAG) { "No connection: cannot import the pic of the day" }
            return
        }

        showImportInProgress()

        if (isLocalImage) {
            importLocalAlveLin()
        } else {
            importFromServer(null, true)
        }
    }

    /**
     * Passes fromServer false, so an existing "omh" picture gives no toast. Its gallery id, found
     * by provider guid, goes to the callback. If no id is found, the callback is not called.
     */
    fun importOrReturnExisting(callBackOnImported: Callback<Long>) {
        val localItem = alveLinManager.getStoredAlveLin3().blockingGet()

        if (skipIfFromServer(localItem, false)) {
            LogUtils.info(TAG) { "Pic of the day already exists in the DL of the user" }

            // localItem is non-null here because skipIfFromServer returns true only for a non-null
            // picture.
            val pictureGuid = "${localItem!!.provider.guid}"
            val existingPictureId: Long? = ItemLookup.findIdByGuid(
                pictureGuid,
                getGalleryPlugin().activeTable
            )

            if (existingPictureId != null) {
                callBackOnImported.accept(existingPictureId)
            }

            return
        }

        val isLocalImage = localItem?.isLocal() == true

        if (!isLocalImage && displayManager.isConnectedOrToast().not()) {
            LogUtils.info(TAG) { "No connection: cannot import the pic of the day" }
            return
        }

        showImportInProgress()
        importFromServer(callBackOnImported, false)
    }

    companion object {
        private const val TAG = "AlveLinImportController"
        private const val PLUGIN_ID_GALLERY = 2048
    }
}
