/*
 * Runs the free-up-space screen: it renders each state that FreeUpSpacePresenter emits and sends
 * the user's choices back as Intents through a PublishSubject. When the presenter emits
 * SendDeleteRequests, each batch of URIs becomes its own MediaStore delete request, and only one
 * system consent dialog is open at a time. Each consent comes back through onActivityResult into
 * the deletionResults relay. That relay collects a SpaceSummary and then asks for the next batch;
 * once no batch is left, the collected summaries are merged and reported. The intents subject and
 * all subscriptions are created in onStart, and views are reachable only between onCreateView and
 * onDestroyView.
 */
package com.gallavio.android.activities

import io.reactivex.android.schedulers.AndroidSchedulers

import io.reactivex.schedulers.Schedulers

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.lifecycle.ViewModelProvider
import app.analytics.AnalyticsHolder
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.SourcePluginStats
import com.gallavio.client.controller.SpaceSummary
import com.gallavio.util.Log
import com.gallavio.util.SizeFormatter
import com.gallavio.util.RxUtils
import com.gallavio.util.StringUtils
import com.jakewharton.rxrelay2.PublishRelay
import functional.Supplier
import app.ui.binding.CleanupFailedBinding
import app.ui.binding.CleanupPerformedBinding
import app.ui.binding.ClearLayoutBinding
import app.ui.binding.ExpandPhoneBinding
import app.ui.binding.ProgressLayoutBinding
import welleza.FreeUpSpacePresenter
import io.reactivex.subjects.PublishSubject
import messages.MessageLookup
import app.mvi.ViewModelFactories
import app.platform.ServiceLocator
import app.screen.ScreenView
import app.screen.ScreenNavigator

class ExpandPhoneFragment : BaseFragment() {

    companion object {
        /**
         * Tag passed to every Log call in this class.
         */
        private const val TAG_LOG = "WelleZa"
    }

    /**
     * Both are assigned in onStart, so any send* helper or renderState path used before onStart
     * fails with UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: FreeUpSpacePresenter
    private lateinit var intents: PublishSubject<FreeUpSpacePresenter.Intent>

    /**
     * Holds the binding only while the view exists; the binding getter throws when this is null.
     */
    private var _binding: ExpandPhoneBinding? = null

    /**
     * Each dependency is resolved on first use. screenLazy casts the host activity, so a host that
     * is not a ScreenView fails at that first use.
     */
    private val localizationLazy = lazy { Controller.getInstance().localization }
    private val displayManagerLazy = lazy { Controller.getInstance().syncManager }
    private val configurationLazy = lazy { Controller.getInstance().configuration }
    private val screenLazy = lazy { hostActivity as ScreenView }
    /**
     * True only when the device runs R or later and the app also targets R or later;
     * bindClearButton uses this to choose the system-consent path over the in-app confirmation
     * dialog.
     */
    private val isAndroidRWithTargetRLazy = lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                requireContext().applicationInfo.targetSdkVersion >= Build.VERSION_CODES.R
    }

    // Relay to access the activity results
    private val deletionResults: PublishRelay<Supplier<SpaceSummary>> = PublishRelay.create()
    /**
     * Maps request codes 1..n, assigned in handleDeletionResult, to the batch each code stands
     * for. An entry is removed once its consent arrives, so the map holds the batches still
     * waiting.
     */
    private val pendingDeletions = HashMap<Int, FreeUpSpacePresenter.BatchDeleteRequest>()

    //Instances that hold the items the user agreed to delete
    private val spaceSaverInfos = ArrayList<SpaceSummary>()

    private val localizationService: MessageLookup
        get() = localizationLazy.value

    private val displayManager: ScreenNavigator
        get() = displayManagerLazy.value

    private val configuration: Configuration
        get() = configurationLazy.value

    private val screenInstance: ScreenView
        get() = screenLazy.value

    private val isAndroidRWithTargetR: Boolean
        get() = isAndroidRWithTargetRLazy.value

    /**
     * The backslash makes "${APP_NAME}" a literal placeholder rather than a Kotlin template. For
     * example, "Welcome to ${APP_NAME}" becomes "Welcome to " followed by the localized app_name.
     */
    private fun applyAppName(message: String): String {
        val appName = localizationService.getLanguage("app_name")
        return StringUtils.replaceAll(message, "\${APP_NAME}", appName)
    }

    /**
     * Fills ${SIZE} and ${N_ITEMS} in the template, then the app name. For example, items of type
     * 2048 with count 3 plus items of another type with count 5 give N_ITEMS = 3.
     */
    private fun formatFreeSpaceMessage(info: SpaceSummary, template: String): String {

        var nItems = 0

        for (stats in info.items) {
            nItems += countItems(stats)
        }

        // The size is read from info.totalSize and is not summed from the items, so it can cover
        // sources that countItems skips.
        val totalSize = info.totalSize
        val sizeText = SizeFormatter.format(
            totalSize,
            Controller.getInstance().localization
        )
        var msg = template.replace("\${SIZE}", sizeText)
        msg = msg.replace("\${N_ITEMS}", nItems.toString())
        return applyAppName(msg)
    }

    // Only sources of plugin type 2048 count towards the number of items
    private fun countItems(stats: SourcePluginStats): Int {
        return if (stats.sourcePluginType == 2048) {
            stats.count
        } else {
            0
        }
    }

    /**
     * Each helper pushes one Intent into the subject bound to the presenter in onStart.
     */
    private fun sendConfirmed() {
        intents.onNext(FreeUpSpacePresenter.Intent.StartDeleting)
    }

    private fun sendDeleteItems(spaceSummary: SpaceSummary) {
        intents.onNext(FreeUpSpacePresenter.Intent.ItemsDeletedCallback(spaceSummary))
    }

    private fun sendDismiss() {
        intents.onNext(FreeUpSpacePresenter.Intent.CancelDeletion)
    }

    private fun sendNothingSelected() {
        intents.onNext(FreeUpSpacePresenter.Intent.ItemsNotDeletedCallback)
    }

    private fun sendCleanupRequested() {
        intents.onNext(FreeUpSpacePresenter.Intent.StartDeletingWithConsent)
    }

    /**
     * resetViews hides every panel first, so after each state only the panel chosen by its branch
     * is visible. This method runs on the main thread, so runOnUiThread inside setViewVisible
     * applies changes at once and in order.
     */
    private fun renderState(state: FreeUpSpacePresenter.State) {
        resetViews()

        when (state) {
            is FreeUpSpacePresenter.State.Idle -> {
                // The Idle state only syncs the checkbox with the stored alert setting; no panel
                // is shown.
                setAlertChecked(configuration.isExpandPhoneAlertEnabled)
            }
            is FreeUpSpacePresenter.State.NoConnection -> {
                displayManager.isConnectedOrToast()
            }
            is FreeUpSpacePresenter.State.ComputingSpace -> {
                setProgressVisible(true)

                val progressText = localizationService.getLanguage(
                    "expandphone_progress_message_computing"
                )
                setProgressMessage(progressText)
            }
            is FreeUpSpacePresenter.State.DeletingItems -> {
                setProgressVisible(true)
                val progressText = localizationService.getLanguage(
                    "expandphone_progress_message_deleting"
                )
                setProgressMessage(progressText)
            }
            is FreeUpSpacePresenter.State.SpaceComputed -> {
                // Shows the freeable-space message and binds the clear button to this exact
                // summary, so the confirmation dialog quotes the same numbers.
                val screenInfo = state.info

                val template = localizationService.getLanguage(
                    "expand_phone_screen_freeable_space"
                )
                val msg = formatFreeSpaceMessage(screenInfo, template)

                setClearVisible(true)
                setClearMessage(msg)
                bindClearButton(state.info)
            }
            is FreeUpSpacePresenter.State.ItemsDeleted -> {
                // A completed deletion that freed 0 bytes shows the same text as ItemsNotDeleted
                // instead of a "0 freed" message.
                val msg = if (state.info.totalSize == 0L) {
                    localizationService.getLanguage(
                        "expand_phone_screen_freeable_space_is_zero"
                    )
                } else {
                    val template = localizationService.getLanguage(
                        "expand_phone_free_space_completed_message"
                    )
                    formatFreeSpaceMessage(state.info, template)
                }

                setCleanupPerformedVisible(true)
                showCleanupPerformedMessage(msg)
            }
            is FreeUpSpacePresenter.State.ItemsNotDeleted -> {
                val msg = localizationService.getLanguage(
                    "expand_phone_screen_freeable_space_is_zero"
                )

                setCleanupPerformedVisible(true)
                showCleanupPerformedMessage(msg)
            }
            is FreeUpSpacePresenter.State.DeletionCancelled -> {
                val msg = localizationService.getLanguage(
                    "expand_phone_deletion_cancelled_message"
                )

                setCleanupFailedVisible(true)
                showCleanupFailedMessage(msg)
            }
            is FreeUpSpacePresenter.State.GenericError -> {
                // No text is set here, so the failed panel keeps whatever message it last held.
                setCleanupFailedVisible(true)
            }
        }
    }

    /**
     * Only SendDeleteRequests is acted on; below R it is ignored, because
     * MediaStore.createDeleteRequest needs R.
     */
    private fun handleDeletionResult(event: FreeUpSpacePresenter.Event) {
        when (event) {
            is FreeUpSpacePresenter.Event.SendDeleteRequests -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
                /*
                 * Every batch gets its own system delete request. With more than one batch,
                 * tell the user how many confirmations will follow before asking for the first.
                 */
                pendingDeletions.clear()
                // Clears summaries left from an earlier run so they are not merged into this run's
                // result.
                spaceSaverInfos.clear()
                // The pre-increment makes codes start at 1. For example, three batches get codes
                // 1, 2 and 3.
                var requestCode = 0
                for (request in event.requests)
                    pendingDeletions[++requestCode] = request
                // With several batches, the user first sees how many system dialogs will follow.
                // Continue starts the first request and cancel ends the flow with CancelDeletion;
                // with one batch, the request goes out directly.
                if (pendingDeletions.size > 1) {
                    val msgTemplate = localizationService.getLanguage(
                        "expand_phone_paginated_deletion_message"
                    )
                    val msg = msgTemplate.replace(
                        "\${COUNT}",
                        "${pendingDeletions.size}"
                    )

                    displayManager.showTimedDialogWithCancel(
                        screenInstance,
                        msg,
                        { requestDeletion() },
                        { sendDismiss() },
                        -1L
                    )
                } else {
                    requestDeletion()
                }
            }
            else -> {}
        }
    }

    /**
     * Wraps the batch URIs in a system delete PendingIntent and launches it under the batch's
     * request code, so onActivityResult can find the batch again.
     */
    private fun requestSystemDeletion(requestCode: Int, request: FreeUpSpacePresenter.BatchDeleteRequest) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return

        // Without an attached activity or resolver, nothing is launched and no Intent is sent.
        val activity: Activity = activity ?: return
        val resolver = activity.contentResolver ?: return
        val details = request

        try {
            Log.info(TAG_LOG, Supplier {
                "Asking user's consent to delete items (count=${details.uris.size})"
            })

            val pi = MediaStore.createDeleteRequest(resolver, details.uris)
            startIntentSenderForResult(
                pi.intentSender, requestCode, null, 0, 0, 0, null
            )
        } catch (t: Throwable) {
            // A failure is only logged: no Intent follows, so the screen stays in its current
            // state.
            Log.error(TAG_LOG, Supplier { "Failed to send delete request" }, t)
        }
    }

    /**
     * Moves the deletion flow forward; it is called at the start and again after each granted
     * consent. Pending batches are handled one per call. Once none remain, the collected summaries
     * are reported, and an empty collection is reported as nothing deleted.
     */
    private fun requestDeletion() {

        if (pendingDeletions.isNotEmpty()) {
            val firstEntry = pendingDeletions.entries.first()
            requestSystemDeletion(requestCode = firstEntry.key, request = firstEntry.value)
        } else if (spaceSaverInfos.isNotEmpty()) {
            // reduce needs a non-empty list, which the isNotEmpty check guarantees. For example,
            // two approved batches yield two summaries merged into one ItemsDeletedCallback.
            sendDeleteItems(spaceSaverInfos.reduce { acc, current -> acc.merge(current) })
        } else {
            sendNothingSelected()
        }
    }

    private fun showCleanupFailedMessage(message: String) {
        val failedText = cleanupFailedLayout.failedText
        failedText.text = message
    }

    /**
     * The four panel setters all go through setViewVisible and share its activity check.
     */
    private fun setCleanupFailedVisible(visible: Boolean) {
        val view = cleanupFailedLayout.root
        setViewVisible(view, visible)
    }

    private fun showCleanupPerformedMessage(message: String) {
        val performedText = cleanupPerformedLayout.performedText
        performedText.text = message
    }

    private fun setCleanupPerformedVisible(visible: Boolean) {
        val view = cleanupPerformedLayout.root
        setViewVisible(view, visible)
    }

    /**
     * A new click listener replaces the old one each time SpaceComputed renders, so the button
     * always acts on the latest summary.
     */
    private fun bindClearButton(info: SpaceSummary) {
        val clearButton = clearLayout.clearButton
        setViewVisible(clearButton, true)
        clearButton.setOnClickListener {

            Log.info(TAG_LOG, Supplier { "User tapped on cleanup button" })

            // On this path the system consent dialog shown later stands in for the in-app
            // confirmation, so the presenter is asked to start right away.
            if (isAndroidRWithTargetR) {
                sendCleanupRequested()
            } else {
                //Without the system consent dialog, ask for confirmation first
                Log.info(TAG_LOG, Supplier { "Asking confirmation" })
                // Continue sends StartDeleting. Cancel only logs, leaving the SpaceComputed panel
                // as it is.
                Controller.getInstance().syncManager.showThreeButtonDialog(
                    screenInstance,
                    formatFreeSpaceMessage(
                        info,
                        localizationService.getLanguage(
                            "expandphone_confirmation_message"
                        )
                    ),
                    {
                        Log.info(TAG_LOG, Supplier { "User accepted confirmation" })
                        sendConfirmed()
                    },
                    localizationService.getLanguage("dialog_continue"),
                    {
                        Log.info(TAG_LOG, Supplier { "User cancelled confirmation" })
                        // Nothing to do
                    },
                    localizationService.getLanguage("dialog_cancel"),
                    0L
                )
            }
        }
    }

    private fun setProgressVisible(visible: Boolean) {
        val rootLayout = progressLayout.root
        setViewVisible(rootLayout, visible)
    }

    private fun setProgressMessage(message: String) {
        val progressText = progressLayout.progressText
        progressText.text = message
    }

    private fun setClearVisible(visible: Boolean) {
        val root = clearLayout.root
        setViewVisible(root, visible)
    }

    private fun setClearMessage(text: String) {
        val clearTextView = clearLayout.clearText
        clearTextView.text = text
    }

    /**
     * Without an attached activity the change is dropped. GONE is used instead of INVISIBLE, so
     * hidden panels take no layout space.
     */
    private fun setViewVisible(view: View, visible: Boolean) {
        val activity: Activity = activity ?: return
        activity.runOnUiThread { view.visibility = if (visible) View.VISIBLE else View.GONE }
    }

    /**
     * Sets the checkbox directly without runOnUiThread, which relies on renderState being called
     * on the main thread.
     */
    private fun setAlertChecked(checked: Boolean) {
        val checkBox = alertCheckbox
        checkBox.isChecked = checked
    }

    private fun hideClearButton() {
        val button = clearLayout.clearButton
        setViewVisible(button, false)
    }

    /**
     * Brings the screen to a blank base: every panel is hidden, including the clear button inside
     * its layout.
     */
    private fun resetViews() {
        setClearVisible(false)
        hideClearButton()
        setCleanupPerformedVisible(false)
        setCleanupFailedVisible(false)
        setProgressVisible(false)
    }

    /**
     * Stores the flag that the Idle state later reads back into the checkbox.
     */
    fun setAutoCleanupEnabled(enabled: Boolean) {
        configuration.setExpandPhoneAlertEnabled(enabled)
    }

    /**
     * The !! throws if used before onCreateView or after onDestroyView.
     */
    private val binding: ExpandPhoneBinding
        get() = _binding!!

    private val alertCheckbox: CheckBox
        get() = binding.clearLayout.alertCheckbox

    private val clearLayout: ClearLayoutBinding
        get() = binding.clearLayout

    private val progressLayout: ProgressLayoutBinding
        get() = binding.progressLayout

    private val cleanupPerformedLayout: CleanupPerformedBinding
        get() = binding.cleanupPerformedLayout

    private val cleanupFailedLayout: CleanupFailedBinding
        get() = binding.cleanupFailedLayout

    /**
     * The app name is filled into the title and the body but not into the close label.
     */
    fun showLearnMore() {

        Log.info(TAG_LOG, Supplier { "User clicked on 'Learn More'" })

        val title = applyAppName(localizationService.getLanguage("expandphone_learn_more_title"))
        val message =
            applyAppName(localizationService.getLanguage("expandphone_learn_more_main_content"))
        val closeText = localizationService.getLanguage("expandphone_learn_more_close")

        ServiceLocator.getDialogManager().showTitledMessage(
            screenInstance,
            title,
            message,
            closeText,
        )
    }


    /**
     * The binding set here is replaced in onViewCreated by a binding to the same root view.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = ExpandPhoneBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops view references so the fragment does not hold the destroyed view.
        _binding = null
    }

    /**
     * Request codes not in pendingDeletions are ignored in both branches. A granted code hands its
     * batch's callback to the relay, and any other result for a known code cancels the whole flow.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            val req = pendingDeletions[requestCode]
            if (req != null) {
                Log.info(TAG_LOG, Supplier {
                    "User gave consent to delete items (count=${req.uris.size})"
                })
                // The Supplier is not evaluated here; it is run later on the io scheduler in the
                // relay pipeline.
                deletionResults.accept(req.callback)
            }
            // Removal happens only on RESULT_OK. A refused or cancelled request keeps its entry
            // until the next deletion starts, and ends the flow with CancelDeletion instead.
            pendingDeletions.remove(requestCode)
        } else {
            if (pendingDeletions[requestCode] != null) {
                sendDismiss()
            }
        }
    }

    /**
     * Every start builds a fresh intents subject and fresh subscriptions. The factory runs only
     * when no presenter is stored for this fragment yet, so a restart reuses the same presenter.
     */
    override fun onStart() {
        super.onStart()

        intents = PublishSubject.create<FreeUpSpacePresenter.Intent>()
        viewModel = ViewModelProvider(
                this,
                ViewModelFactories.create {
                    FreeUpSpacePresenter(
                        ServiceLocator.getFeatureFlags(),
                        ServiceLocator.getSpaceSaverController(),
                        AnalyticsHolder.monitor
                    )
                }
            ).get(FreeUpSpacePresenter::class.java)

        // distinctUntilChanged skips a state equal to the one just rendered, which avoids needless
        // view resets.
        lifecycleDisposable().add(
            viewModel
                .states
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { renderState(it) },
                    { err -> Log.error(TAG_LOG, Supplier { "Error: " }, err) }
                )
        )

        // One-off events
        lifecycleDisposable().add(
            viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { handleDeletionResult(it) },
                    { err -> Log.error(TAG_LOG, Supplier { "Event error: " }, err) }
                )
        )

        // Hands the presenter the intent stream and a callback that emits Initialize.
        viewModel.bind(
            intents,
            mounted = { intents.onNext(FreeUpSpacePresenter.Intent.Initialize) })

        // Each granted consent runs its Supplier on the io scheduler, adds the resulting summary,
        // then returns to the main thread to request the next batch or finish.
        lifecycleDisposable().add(
            deletionResults
                .observeOn(Schedulers.io())
                .map { spaceSaverInfos.add(it.get()) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { requestDeletion() },
                    RxUtils.LOG_ERROR
                )
        )
    }

    /**
     * Records the screen view for analytics, then binds to the created view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        AnalyticsHolder.monitor.trackScreen(
            hostActivity,
            ActivityName.WelleZaCalculatingScreen,
            null
        )
        _binding = ExpandPhoneBinding.bind(view)
    }
}
