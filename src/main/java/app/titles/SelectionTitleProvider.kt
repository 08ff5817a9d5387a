/*
 * Builds the selection title from the controller's selected count: a count-indexed message when
 * above zero, otherwise a prompt message, including for negative counts.
 */
package app.titles

import com.gallavio.client.controller.FullSourceViewController
import messages.MessageLookup

class SelectionTitleProvider(
    private val controller: FullSourceViewController,
    private val localization: MessageLookup
) : TitleProvider {

    override val title: String
        get() {
            val count = controller.selectedCount
            return when {
                count > 0 -> localization.getIndexedMessage("actionbar_items_selected", count)
                else -> localization.getMessage("actionbar_select_items")
            }
        }
}
