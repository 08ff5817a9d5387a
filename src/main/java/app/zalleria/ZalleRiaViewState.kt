/*
 * Immutable screen model. The defaults describe a blank screen with no icon, both layouts hidden
 * and loading off.
 */
package app.zalleria

data class ZalleRiaViewState(
    val icon: Int? = null,
    val title: String = "",
    val mainText: String = "",
    val emailAddress: String = "",
    val saveLayoutVisible: Boolean = false,
    val verifyLayoutVisible: Boolean = false,
    val verifyButtonText: String = "",
    val loading: Boolean = false
)
