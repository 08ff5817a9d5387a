/*
 * Lets the user pick documents in the system document picker and passes the chosen URIs to an
 * ImportViewModel for import. On API 29 and above the upload menu item starts an
 * ACTION_OPEN_DOCUMENT request with code 1. onActivityResult passes that result to
 * handleResultIntent, which reads either one URI or a ClipData of several. publishUris then keeps
 * read access and emits an ImportIntent.Import into the subject the view model is bound to. View
 * model states and one-off effects are observed on the main thread, and each effect becomes a
 * toast.
 */
package com.gallavio.android.activities

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.client.controller.ToastHelper
import com.gallavio.search.DocsSearchHintsRepository
import com.gallavio.search.SearchHintsRepository
import app.analytics.AnalyticsHolder
import com.gallavio.util.Log
import com.gallavio.util.RxUtils
import com.gallavio.zefiro.R
import app.wiring.AppFactory
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import app.localimport.ImportIntent
import app.localimport.ImportViewModel
import app.localimport.ImportViewModel.ImportEffect
import app.localimport.ImportViewState
import schedulers.MainThreadScheduler
import analytics.monitor.AnalyticsExtras as EventExtras
import app.mvi.ViewModelFactories

class DocsScreen : SourcePagerActivity() {

    override fun getPluginId(): Int = 256

    override fun getScreenId(): com.gallavio.client.controller.Controller.ScreenID =
        com.gallavio.client.controller.Controller.ScreenID.DOCS_SCREEN

    /**
     * Holds the state and effect subscriptions made in onCreate so onDestroy can release them
     * together.
     */
    private val disposables2 = CompositeDisposable()
    private lateinit var viewModel: ImportViewModel
    private lateinit var intents: PublishSubject<ImportIntent>

    private val mimeTypes = arrayOf(
        "application/pdf",
        "application/msword",
        "application/x-abiword",
        "application/x-freearc",
        "application/vnd.amazon.ebook",
        "application/octet-stream",
        "application/x-bzip",
        "application/x-bzip2",
        "application/x-csh",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-fontobject",
        "application/epub+zip",
        "application/gzip",
        "application/java-archive",
        "application/json",
        "application/ld+json",
        "application/vnd.apple.installer+xml",
        "application/vnd.oasis.opendocument.presentation",
        "application/vnd.oasis.opendocument.spreadsheet",
        "application/vnd.oasis.opendocument.text",
        "application/php",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.rar",
        "application/rtf",
        "application/x-sh",
        "application/x-shockwave-flash",
        "application/x-tar",
        "application/vnd.visio",
        "application/xhtml+xml",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/xml",
        "application/vnd.mozilla.xul+xml",
        "application/zip",
        "application/x-7z-compressed",
        "font/*",
        "message/*",
        "model/*",
        "multipart/*",
        "text/*"
    )

    override fun createSearchHintHandler(): SearchHintsRepository = DocsSearchHintsRepository()

    /**
     * Only request code 1, the one launchFilePicker uses, is handled; a result without a data
     * intent is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && data != null) {
            handleResultIntent(data)
        }
    }

    companion object {
        private const val TAG = "DocsScreen"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must exist before bind below and before any picker result, since publishUris emits into
        // it.
        intents = PublishSubject.create()

        // The factory lambda supplies the local item store the view model is built with;
        // ViewModelProvider hands back the same instance across configuration changes.
        viewModel = ViewModelProvider(this, ViewModelFactories.create {
            AppFactory.createLocalItemStore(this@DocsScreen)
        }).get(ImportViewModel::class.java)

        // distinctUntilChanged drops a state equal to the one before, so handleState runs only on
        // real changes; an error is logged and ends this subscription.
        disposables2.add(viewModel.states
            .distinctUntilChanged()
            .observeOn(MainThreadScheduler.mainThread())
            .subscribe({ handleState(it) }, { Log.error(TAG, { "Error!" }, it) }))

        // Effects are not deduplicated, so every effect emitted produces its own toast.
        disposables2.add(viewModel.events
            .observeOn(MainThreadScheduler.mainThread())
            .subscribe({ showEventMessage(it) }, { Log.error(TAG, { "Error!" }, it) }))

        viewModel.bind(intents) {}
    }

    private fun handleState(state: ImportViewState) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completing the subject ends the intent stream the view model was bound to, before the
        // subscriptions are disposed.
        intents.onComplete()
        RxUtils.disposeAndNull(disposables2)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuid_fullsource_upload -> {
                // Below API 29 the upload item is left to the superclass instead of opening the
                // picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    launchFilePicker()
                    true
                } else {
                    super.onOptionsItemSelected(item)
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun handleResultIntent(intent: Intent) {
        // A single selection comes back in data; several leave data null and arrive as ClipData,
        // e.g. three picked files give itemCount 3 and one Import of three URIs.
        val clipData = intent.data
        if (clipData != null) {
            publishUris(listOf(clipData))
        } else {
            handleClipData(intent.clipData)
        }
    }

    private fun handleClipData(data: ClipData?) {
        if (data != null) {
            val uris = ArrayList<Uri>()
            for (i in 0 until data.itemCount) {
                val item = data.getItemAt(i)
                uris.add(item.uri)
            }
            publishUris(uris)
        }
    }

    private fun launchFilePicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"
            this.addCategory(Intent.CATEGORY_OPENABLE);
            this.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            // Because several files may be picked, handleResultIntent must also read ClipData.
            this.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            // The persistable grant flag is what lets publishUris take a persistable permission on
            // the returned URIs.
            this.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            this.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            this.putExtra("android.content.extra.SHOW_ADVANCED", true)
        }

        startActivityForResult(intent, 1)
        // The analytics event is sent as soon as the picker starts, whether or not the user then
        // picks anything.
        AnalyticsHolder.monitor.trackEvent(Event.SELECTIVE_UPLOAD_SCREEN, EventExtras().apply {
            putValue(ExtraKey.ITEM, ExtraValue.NAME_FILES)
        })
    }

    private fun showEventMessage(effect: ImportEffect) {
        when (effect) {
            is ImportEffect.Finished ->
                ToastHelper.showToast(getString(R.string.docs_screen_some_twins_found_message))
            is ImportEffect.Dismissed ->
                ToastHelper.showToast(getString(R.string.docs_screen_some_empty_items_found_message))
            is ImportEffect.GenericError ->
                ToastHelper.showToast(getString(R.string.docs_screen_generic_error_message))
        }
    }

    private fun publishUris(listUris: List<Uri>) {
        // A persistable read grant keeps access to each URI after this activity and process end,
        // so the import can still open them later; all URIs of one batch go out in a single Import
        // intent.
        listUris.forEach {
            contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val intent = ImportIntent.Import(listUris)
        intents.onNext(intent)
    }
}
