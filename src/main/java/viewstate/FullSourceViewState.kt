/*
 * Immutable view state for a list backed by an optional Cursor. Each factory sets at most one
 * field and leaves the rest at their defaults, so none of them combines loading, searching and a
 * cursor. None of them sets message.
 */
package viewstate

import android.database.Cursor

data class FullSourceViewState(
    val itemsCursor: Cursor? = null,
    val loading: Boolean = false,
    val searching: Boolean = false,
    val message: String? = null
) {
    companion object {
        @JvmStatic
        fun empty(): FullSourceViewState = FullSourceViewState()

        @JvmStatic
        fun loading(): FullSourceViewState = FullSourceViewState(loading = true)

        @JvmStatic
        fun searching(): FullSourceViewState = FullSourceViewState(searching = true)

        @JvmStatic
        fun withCursor(cursor: Cursor): FullSourceViewState =
            FullSourceViewState(itemsCursor = cursor)
    }
}
