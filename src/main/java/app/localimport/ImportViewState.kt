/*
 * A view state with no fields, shared by every caller as one instance.
 */
package app.localimport

internal class ImportViewState {

    companion object Factory {
        private val INSTANCE = ImportViewState()

        fun getInstance(): ImportViewState = INSTANCE
    }
}
