/*
 * Models every state an upload's transfer view can show as one closed family of TransferViewState
 * subtypes. Most variants carry the same optional display text and file details, and all but Idle
 * can be rendered from these shared fields. Running alone adds a Progress value. Roaming,
 * NeedWifi, NeedStorage and NeedStorageNoUpgrade also carry a TransferRouteToScreen and have no
 * defaults.
 */
package app.transferview

import app.transfer.TransferViewState
import com.gallavio.util.Progress

/**
 * Because the interface is sealed, a when over UploadState can be exhaustive without an else
 * branch, so adding a variant forces every such when to handle it.
 */
sealed interface UploadState : TransferViewState {
    /**
     * A singleton with no data, so every Idle reference is the same instance.
     */
    object Idle: UploadState
    /**
     * Every parameter defaults to null, so Pending() with no arguments is valid. Unlike the
     * failure variants, it has no subtitle.
     */
    data class Pending(val title: String? = null,
                       val details: String? = null,
                       val fileName: String? = null,
                       val fileSize: Long? = null,
                       val mediaType: String? = null,
                       val thumbnailPath: String? = null
    ): UploadState

    /**
     * Its fields match Pending's, but data class equality also checks the class, so Pending and
     * Validating with equal values are never equal.
     */
    data class Validating(val title: String? = null,
                          val details: String? = null,
                          val fileName: String? = null,
                          val fileSize: Long? = null,
                          val mediaType: String? = null,
                          val thumbnailPath: String? = null
    ): UploadState

    /**
     * The only variant with a progress field, which may be null.
     */
    data class Running(val title: String? = null,
                       val details: String? = null,
                       val fileName: String? = null,
                       val fileSize: Long? = null,
                       val progress: Progress? = null,
                       val mediaType: String? = null,
                       val thumbnailPath: String? = null
    ): UploadState

    /**
     * Adds a subtitle to the shared fields, and all defaults are null.
     */
    data class Failed(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null
    ): UploadState

    data class NoConnection(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null
    ): UploadState

    /**
     * No parameter has a default, so every nullable field must be passed explicitly and
     * routeToScreen is required.
     */
    data class Roaming(
        val title: String?,
        val subtitle: String?,
        val details: String?,
        val fileName: String?,
        val fileSize: Long?,
        val mediaType: String?,
        val thumbnailPath: String?,
        val routeToScreen: TransferRouteToScreen,
    ): UploadState

    data class NeedWifi(
        val title: String?,
        val subtitle: String?,
        val details: String?,
        val fileName: String?,
        val fileSize: Long?,
        val mediaType: String?,
        val thumbnailPath: String?,
        val routeToScreen: TransferRouteToScreen
    ): UploadState

    data class NeedStorage(
        val title: String?,
        val subtitle: String?,
        val details: String?,
        val fileName: String?,
        val fileSize: Long?,
        val mediaType: String?,
        val thumbnailPath: String?,
        val routeToScreen: TransferRouteToScreen
    ): UploadState

    /**
     * Has the same shape as NeedStorage and is told apart from it only by its type.
     */
    data class NeedStorageNoUpgrade(
        val title: String?,
        val subtitle: String?,
        val details: String?,
        val fileName: String?,
        val fileSize: Long?,
        val mediaType: String?,
        val thumbnailPath: String?,
        val routeToScreen: TransferRouteToScreen
    ): UploadState

    /**
     * Paused and AutoPaused have identical fields, so only the type separates a user pause from an
     * automatic one.
     */
    data class Paused(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null
    ): UploadState

    data class AutoPaused(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null
    ): UploadState

    data class TermsAndConditionsNotAccepted(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null
    ): UploadState

    /**
     * Has the same fields and null defaults as TermsAndConditionsNotAccepted.
     */
    data class MandatoryEmailNotSet(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null
    ): UploadState


}
