package app.network

/**
 * A list of one page of results together with the server's cursor for the next page, null when
 * there is no next page.
 */
class CursorList<T>(items: List<T>, val cursor: String? = null) : List<T> by items {

    val isCursorSet: Boolean
        get() = cursor != null
}
