/*
 * Picks the action-bar title from the controller's current state on each read: a filter label, a
 * selection title or an overridable default. Nothing is cached.
 */
package app.titles

import com.gallavio.client.controller.FullSourceViewController
import messages.MessageLookup

open class ActionBarTitleProvider(
    private val controller: FullSourceViewController,
    private val localization: MessageLookup,
    private val multiSelectTitleComputer: SelectionTitleProvider = SelectionTitleProvider(controller, localization)
) : TitleProvider {

    override val title: String
        get() = when {
            controller.isFilterActive && !controller.isLoading -> filteredTitle
            controller.isSelectionMode -> selectionTitle
            else -> defaultTitle
        }

    private val filteredTitle: String
        get() {
            // A null filter falls back to the default title, and selection mode still wins over
            // the filter label while filtering.
            val filter = controller.currentFilter ?: return defaultTitle
            return when {
                controller.isSelectionMode -> selectionTitle
                else -> filter.getDisplayLabel(localization)
            }
        }

    private val selectionTitle: String
        get() = multiSelectTitleComputer.title

    protected open val defaultTitle: String
        get() = localization.getMessage("app_name")
}
