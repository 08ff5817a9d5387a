/*
 * Converts a TransferState into an UploadState for display, picking the variant by transfer status
 * and filling it with localized strings plus the current item's name, size, media type and
 * thumbnail. Each title and subtitle is looked up from a fixed key together with the subclass's
 * transferTag, so one mapper serves both upload and download subclasses. Subclasses supply
 * transferTag and route. Route is used only for the two storage states, while the Wi-Fi and
 * roaming states get a fixed settings route. Strings are looked up again on every call and nothing
 * is cached.
 */
package app.transferview

import app.transfer.TransferItemInfo
import app.transfer.TransferState
import com.gallavio.client.controller.Controller
import com.gallavio.transfer.TransferStatus
import messages.MessageLookup

/**
 * The string properties below are getters, not stored values. So they read transferTag only when
 * accessed after construction, by which point a subclass's initialized val is already set.
 */
abstract class TransferViewStateMapper(private val localization: MessageLookup) {
    /**
     * Passed as the second argument of every title and subtitle lookup; the subclasses here use
     * "upload" and "download".
     */
    abstract val transferTag: String

    /**
     * Destination used only for the NeedStorage and NeedStorageNoUpgrade states, read once for
     * each such mapping.
     */
    abstract val route: TransferRouteToScreen

    /**
     * Home screen then settings screen, neither with extras. NeedWifi and Roaming get a new
     * instance on each mapping.
     */
    private fun settingsRoute(): TransferRouteToScreen {
        return TransferRouteToScreen(
            listOf(
                Controller.ScreenID.HOME_SCREEN_ID to null,
                Controller.ScreenID.SETTINGS_SCREEN_ID to null,
            )
        )
    }

    /**
     * A null count returns null without any lookup. Otherwise the count goes to the indexed
     * message: itemsCount 3 calls getIndexedMessage with this key and 3. Every status from Paused
     * through NeedStorageNoUpgrade uses this details line.
     */
    private fun noConnectionDetails(count: Int?): String? {
        return count?.let {
            localization.getIndexedMessage("transferview_details_noconnection", it)
        }
    }

    /**
     * Same null handling as noConnectionDetails, but used only for Pending, Running and
     * Validating, the three states without a subtitle.
     */
    private fun transferDetails(count: Int?): String? {
        return count?.let {
            localization.getIndexedMessage("transferview_details", it)
        }
    }

    /**
     * Each mapping re-runs the lookup with the current transferTag. For example, with "upload"
     * failedTitle looks up "transferview_title_failed" with "upload".
     */
    private val autoPausedSubtitle: String
        get() = localization.getTitleMessage("transferview_subtitle_autopaused", transferTag)
    private val failedSubtitle: String
        get() = localization.getTitleMessage("transferview_subtitle_failed", transferTag)
    private val emailNotSetSubtitle: String
        get() = localization.getTitleMessage("transferview_subtitle_email_not_set", transferTag)
    private val needStorageSubtitle: String
        get() = localization.getTitleMessage("transferview_subtitle_needstorage", transferTag)
    private val needStorageNoUpgradeSubtitle: String
        get() = localization.getTitleMessage(
            "transferview_subtitle_needstorage_noupgrade",
            transferTag
        )
    private val needWifiSubtitle: String
        get() = localization.getTitleMessage("transferview_subtitle_needwifi", transferTag)
    private val noConnectionSubtitle: String
        get() = localization.getTitleMessage("transferview_subtitle_noconnection", transferTag)
    private val pausedSubtitle: String
        get() = localization.getTitleMessage("transferview_subtitle_paused", transferTag)
    private val roamingSubtitle: String
        get() = localization.getTitleMessage("transferview_subtitle_roaming", transferTag)
    private val termsAndConditionsSubtitle: String
        get() = localization.getTitleMessage(
            "transferview_subtitle_terms_and_condition",
            transferTag
        )

    private val autoPausedTitle: String
        get() = localization.getTitleMessage("transferview_title_autopaused", transferTag)
    private val failedTitle: String
        get() = localization.getTitleMessage("transferview_title_failed", transferTag)
    private val emailNotSetTitle: String
        get() = localization.getTitleMessage("transferview_title_email_not_set", transferTag)
    /**
     * NeedStorage and NeedStorageNoUpgrade share this title and differ only in their subtitle.
     */
    private val needStorageTitle: String
        get() = localization.getTitleMessage("transferview_title_needstorage", transferTag)
    private val needWifiTitle: String
        get() = localization.getTitleMessage("transferview_title_needwifi", transferTag)
    private val noConnectionTitle: String
        get() = localization.getTitleMessage("transferview_title_noconnection", transferTag)
    private val pausedTitle: String
        get() = localization.getTitleMessage("transferview_title_paused", transferTag)
    private val pendingTitle: String
        get() = localization.getTitleMessage("transferview_title_pending", transferTag)
    private val roamingTitle: String
        get() = localization.getTitleMessage("transferview_title_roaming", transferTag)
    private val runningTitle: String
        get() = localization.getTitleMessage("transferview_title_running", transferTag)
    private val termsAndConditionsTitle: String
        get() = localization.getTitleMessage(
            "transferview_title_terms_and_condition",
            transferTag
        )
    private val validatingTitle: String
        get() = localization.getTitleMessage("transferview_title_validating", transferTag)

    /**
     * Each status selects one variant. Item fields come through safe calls, so a null itemInfo
     * yields null name, size, type and thumbnail rather than failing. A status with no branch
     * throws.
     */
    fun toViewState(state: TransferState<TransferItemInfo>): UploadState =
        when (state.status) {
            // Idle carries no text, item data or route.
            TransferStatus.Idle -> {
                UploadState.Idle
            }

            // Pending, Running and Validating take a title and details but no subtitle. Only
            // Running also carries state.progress, placed between size and media type.
            TransferStatus.Pending -> {
                UploadState.Pending(
                    pendingTitle,
                    transferDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                )
            }

            TransferStatus.Running -> {
                UploadState.Running(
                    runningTitle,
                    transferDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.progress,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                )
            }

            TransferStatus.Validating -> {
                UploadState.Validating(
                    validatingTitle,
                    transferDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                )
            }

            // From here on, every variant takes title, subtitle and the noConnectionDetails line,
            // then the four item fields. Some also add a route as the last argument.
            TransferStatus.Paused -> {
                UploadState.Paused(
                    pausedTitle,
                    pausedSubtitle,
                    noConnectionDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                )
            }

            // AutoPaused has its own title and subtitle keys but builds the same details line as
            // Paused.
            TransferStatus.AutoPaused -> {
                UploadState.AutoPaused(
                    autoPausedTitle,
                    autoPausedSubtitle,
                    noConnectionDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                )
            }

            TransferStatus.Failed -> {
                UploadState.Failed(
                    failedTitle,
                    failedSubtitle,
                    noConnectionDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                )
            }

            TransferStatus.TermsAndConditionsNotAccepted -> {
                UploadState.TermsAndConditionsNotAccepted(
                    termsAndConditionsTitle,
                    termsAndConditionsSubtitle,
                    noConnectionDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                )
            }

            TransferStatus.MandatoryEmailNotSet -> {
                UploadState.MandatoryEmailNotSet(
                    emailNotSetTitle,
                    emailNotSetSubtitle,
                    noConnectionDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                )
            }

            // NeedWifi and Roaming end with the settings route rather than the subclass route.
            TransferStatus.NeedWifi -> {
                UploadState.NeedWifi(
                    needWifiTitle,
                    needWifiSubtitle,
                    noConnectionDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                    settingsRoute()
                )
            }

            TransferStatus.NoConnection -> {
                UploadState.NoConnection(
                    noConnectionTitle,
                    noConnectionSubtitle,
                    noConnectionDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                )
            }

            TransferStatus.Roaming -> {
                UploadState.Roaming(
                    roamingTitle,
                    roamingSubtitle,
                    noConnectionDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                    settingsRoute()
                )
            }

            // Storage states take the subclass route, so uploads and downloads send the user to
            // different screens.
            TransferStatus.NeedStorage -> {
                UploadState.NeedStorage(
                    needStorageTitle,
                    needStorageSubtitle,
                    noConnectionDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                    route
                )
            }

            TransferStatus.NeedStorageNoUpgrade -> {
                UploadState.NeedStorageNoUpgrade(
                    needStorageTitle,
                    needStorageNoUpgradeSubtitle,
                    noConnectionDetails(state.itemsCount),
                    state.itemInfo?.name,
                    state.itemInfo?.size,
                    state.itemInfo?.mediaType,
                    state.itemInfo?.thumbnailPath,
                    route
                )
            }

            else -> {
                // Any TransferStatus not handled above ends here. The message embeds the state's
                // string form.
                throw IllegalArgumentException("Cannot create view state for: $state")
            }
        }

    companion object
}
