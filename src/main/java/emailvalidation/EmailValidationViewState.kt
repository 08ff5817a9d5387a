/*
 * Holds the rendered screen fields; defaults give blank texts, a hidden button, no icon and no
 * loading.
 */
package emailvalidation

data class EmailValidationViewState(
        val mainEmailText: String = "",
        val message: String = "",
        val sendEmailButtonVisible: Boolean = false,
        val sendEmailButtonText: String = "",
        val icon: Int? = null,
        val loading: Boolean = false
) {
    companion object {
        fun empty() = EmailValidationViewState()
    }
}
