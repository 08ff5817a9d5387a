/*
 * Shows a crouton bar for the current connectivity state and lets the user dismiss it separately
 * for each state. subscribeToConnectivity drives all of it. Each state from ConnectivityViewModel
 * is logged, may reset stored dismissal flags, and is dropped if dismissed. Otherwise it is mapped
 * to lazily built CroutonContent and turned into a Crouton, and show then swaps that in on the
 * main thread. Dismissal flags live in Configuration under one key per state, shared by the
 * dismiss actions, the filter and the reset on CONNECTED.
 */
package com.gallavio.android.widget.connectivity

import android.app.Activity
import androidx.core.content.ContextCompat
import com.gallavio.android.activities.AndroidDisplayManager
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.CroutonContent
import com.gallavio.client.ui.connectivity.ConnectivityViewState
import com.gallavio.util.LogUtils
import com.gallavio.util.RxUtils
import com.gallavio.zefiro.R
import rentatro.ConnectivityViewModel
import common.Optional
import de.keyboardsurfer.android.widget.crouton.Crouton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import messages.MessageLookup
import app.screen.ScreenView

class ConnectivityBar (
    private val activity: Activity
) {

    private val tag = "ConnectivityBar"

    /**
     * Crouton currently shown by this bar, or null; only show reads and replaces it, on the main
     * thread.
     */
    private var activeCrouton: Crouton? = null
    /**
     * Set by doOnSubscribe in subscribeToConnectivity; a dismiss action disposes it, which ends
     * the whole stream rather than muting one state.
     */
    private var subscription: Disposable? = null

    private val controller: Controller by lazy { Controller.getInstance() }
    private val localization: MessageLookup by lazy { controller.sourceManager }
    private val configuration: Configuration by lazy { controller.configuration }
    /**
     * The cast throws ClassCastException on first use if the controller's syncManager is not an
     * AndroidDisplayManager.
     */
    private val displayManager: AndroidDisplayManager by lazy {
        controller.syncManager as AndroidDisplayManager
    }

    /**
     * Binds crouton action to connectivity view state (that is disposes the subscriber)
     */
    private fun createDismissAction(resourceId: ConnectivityViewState): (ScreenView) -> Boolean {
        // The screen argument is ignored; the lambda stores the dismissed flag for the given state
        // and always returns true.
        return { screen ->
            setDismissed(resourceId, true)
            subscription?.dispose()
            true
        }
    }

    /**
     * Checks if the connectivity crouton should be shown by comparing the state with the
     * user's preferences.
     */
    private fun shouldShow(resourceId: ConnectivityViewState): Boolean = !isDismissed(resourceId)

    private fun isDismissed(state: ConnectivityViewState): Boolean {
        // The key appends the state's string form; with no saved setting the state counts as not
        // dismissed.
        val id = "CONF_KEY_CONNECTIVITY_BAR_DISMISSED_%s".format(state)
        return configuration.getBooleanSetting(id, false)
    }

    private fun setDismissed(resourceId: ConnectivityViewState, isDisplayed: Boolean) {
        configuration.saveBoolean(
            "CONF_KEY_CONNECTIVITY_BAR_DISMISSED_%s".format(resourceId), isDisplayed
        )
        // Each call sends its own notification, so the reset on CONNECTED notifies three times in
        // a row.
        configuration.notifyConfigurationChanged()
    }

    /**
     * Dispose old crouton immediately and set the assigned crouton as the new crouton view.
     */
    private fun show(crouton: Optional<Crouton>) {
        // Hiding the old crouton first keeps at most one crouton from this bar on screen; an empty
        // Optional, as for CONNECTED, leaves activeCrouton null and nothing shown.
        activeCrouton?.hide()
        crouton.ifPresent { it.show() }
        activeCrouton = crouton.orElse(null)
    }

    private fun clearDismissedFlags(state: ConnectivityViewState) {
        // Only CONNECTED resets flags, and only for DISCONNECTED, ROAMING and ROAMING_BLOCKED, so
        // a later disconnect or roaming state shows its bar again while a dismissed
        // SERVER_NOT_REACHABLE stays dismissed.
        when (state) {
            ConnectivityViewState.CONNECTED -> {
                setDismissed(ConnectivityViewState.DISCONNECTED, false)
                setDismissed(ConnectivityViewState.ROAMING, false)
                setDismissed(ConnectivityViewState.ROAMING_BLOCKED, false)
            }
            else -> return
        }
    }

    /**
     * Built once, on the first DISCONNECTED state, so the localized text is read then; every later
     * DISCONNECTED reuses this same content.
     */
    private val disconnectedCrouton by lazy {
        CroutonContent(
            localization.getString("roaming_bar_no_connection"),
            CroutonContent.CroutonCategory.CONNECTIVITY_WARNING
        ).apply {
            gravity = ContextCompat.getColor(activity, R.color.notificationbar_background_no_connection)
            styleRes = ContextCompat.getColor(activity, R.color.notificationbar_foreground_no_connection)
            filter = CroutonActionWrapper(createDismissAction(ConnectivityViewState.DISCONNECTED))
            action = CroutonCallbackWrapper(createDismissAction(ConnectivityViewState.DISCONNECTED))
        }
    }

    private val serverNotReachableCrouton by lazy {
        CroutonContent(
            localization.getString("roaming_bar_server_not_reachable"),
            CroutonContent.CroutonCategory.CONNECTIVITY_WARNING
        ).apply {
            gravity = ContextCompat.getColor(activity, R.color.notificationbar_background_no_connection)
            styleRes = ContextCompat.getColor(activity, R.color.notificationbar_foreground_no_connection)
            filter =
                CroutonActionWrapper(createDismissAction(ConnectivityViewState.SERVER_NOT_REACHABLE))
            action =
                CroutonCallbackWrapper(createDismissAction(ConnectivityViewState.SERVER_NOT_REACHABLE))
        }
    }

    /**
     * Opens the roaming settings layout and returns false, unlike the dismiss actions, which
     * return true; both roaming croutons use it as their filter.
     */
    private val openRoamingSettings: (ScreenView) -> Boolean = {
        displayManager.openSettingsLayout(
            R.id.settingsadvanced_layroaming
        )
        false
    }

    private val roamingCrouton by lazy {
        CroutonContent(
            localization.getString("roaming_bar_roaming_connections_allowed"),
            CroutonContent.CroutonCategory.CONNECTIVITY_WARNING
        ).apply {
            gravity = ContextCompat.getColor(activity, R.color.notificationbar_background_allow_connections)
            styleRes = ContextCompat.getColor(activity, R.color.notificationbar_foreground_allow_connections)
            filter =
                CroutonActionWrapper(openRoamingSettings)
            action =
                CroutonCallbackWrapper(createDismissAction(ConnectivityViewState.ROAMING))
        }
    }

    private val roamingBlockedCrouton by lazy {
        CroutonContent(
            localization.getString("roaming_bar_roaming_connections_blocked"),
            CroutonContent.CroutonCategory.CONNECTIVITY_WARNING
        ).apply {
            gravity = ContextCompat.getColor(activity, R.color.notificationbar_background_block_connections)
            styleRes = ContextCompat.getColor(activity, R.color.notificationbar_foreground_block_connections)
            filter =
                CroutonActionWrapper(openRoamingSettings)
            action =
                CroutonCallbackWrapper(createDismissAction(ConnectivityViewState.ROAMING_BLOCKED))
        }
    }

    /**
     * NO_CROUTON becomes empty so that show only hides the current crouton; any other content gets
     * a new Crouton from the display manager on every state.
     */
    private fun toOptionalCrouton(content: CroutonContent): Optional<Crouton> = when (content) {
        CroutonContent.NO_CROUTON -> Optional.empty()
        else -> Optional.of(displayManager.createCrouton(content, activity))
    }

    private fun getCroutonFor(connectivityState: ConnectivityViewState): CroutonContent =
        when (connectivityState) {
            ConnectivityViewState.CONNECTED -> CroutonContent.NO_CROUTON
            ConnectivityViewState.DISCONNECTED -> disconnectedCrouton
            ConnectivityViewState.SERVER_NOT_REACHABLE -> serverNotReachableCrouton
            ConnectivityViewState.ROAMING -> roamingCrouton
            ConnectivityViewState.ROAMING_BLOCKED -> roamingBlockedCrouton
        }

    /**
     * The reset runs before the filter, so CONNECTED clears flags before anything is dropped. A
     * dismissed state is filtered out before show, so the previous crouton stays on screen instead
     * of being hidden. Configuration access and crouton creation run on the computation scheduler;
     * only show runs on the main thread. An error is logged by RxUtils.LOG_ERROR and terminates
     * the stream.
     */
    fun subscribeToConnectivity(): Disposable = ConnectivityViewModel().observeConnectivityState()
        .observeOn(Schedulers.computation())
        .doOnNext { LogUtils.debug(tag) { "got new connectivity state: %s".format(it) } }
        .doOnNext { clearDismissedFlags(it) }
        .filter { shouldShow(it) }
        .map { getCroutonFor(it) }
        .map { toOptionalCrouton(it) }
        .doOnSubscribe { subscription = it }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            FunctionConsumer(this::show),
            RxUtils.LOG_ERROR
        )

    companion object
}
