/*
 * Carries the one visibility flag that ZalleRiaViewStates emits.
 */
package app.zalleria

internal data class ZalleRiaAdapterViewState(
    val visible: Boolean
)
