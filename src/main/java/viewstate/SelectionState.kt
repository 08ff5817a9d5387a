/*
 * A closed set of selection outcomes. Only ItemsSelected carries data: the chosen ids and a
 * timestamp.
 */
package viewstate

sealed class SelectionState {
    class LoadingState : SelectionState()
    class EmptyState : SelectionState()
    class ErrorState : SelectionState()
    class ItemsSelected(
        val itemIds: List<Long>,
        val timestamp: Long
    ) : SelectionState()
}
