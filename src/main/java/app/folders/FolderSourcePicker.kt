/*
 * Lets the user add items to a folder by first choosing a source and then building the arguments
 * for an item picker on that source. pickItemsForFolder shows a single-choice dialog whose
 * selection completes a SingleSubject with a refreshable plugin id. That id is looked up through
 * the SourceRegistry and turned into a Bundle. Nothing is emitted until the user picks an entry,
 * and the activity must also be a ScreenView, or the cast in showSourceSelectionDialog throws.
 */
package app.folders

import android.app.Activity
import android.os.Bundle
import java.util.function.Consumer
import com.gallavio.android.activities.AndroidPickItemsFromSource
import com.gallavio.platform.DialogManager
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import messages.MessageLookup
import app.sync.refresh.RefreshablePlugin
import app.sync.refresh.SourceRegistry
import app.screen.ScreenView

class FolderSourcePicker(
    private val dialogManager: DialogManager,
    private val localization: MessageLookup,
    val refreshablePluginManager: SourceRegistry
) {
    // Maps the position chosen in the source dialog to a refreshable plugin id
    private class SelectionCallback(
        private val subject: SingleSubject<Int>
    ) : Consumer<Int> {
        override fun accept(which: Int) {
            // Positions must follow the array order in showSourceSelectionDialog: gallery, files,
            // music. Any other value falls to 512.
            val sourceId = when (which) {
                0 -> 2048
                1 -> 256
                else -> 512
            }
            subject.onSuccess(sourceId)
        }
    }

    /**
     * The config and the refreshable id travel under two fixed string keys, so any change here
     * must match whatever reads this Bundle.
     */
    private fun buildPickerBundle(refreshable: RefreshablePlugin): Bundle {
        val config = AndroidPickItemsFromSource.Config().apply {
            isSingleItem = false
            returnAlsoGuids = true
            doneActionMessage = localization.getMessage("common_add")
            allowOnlyOMHItems = true
        }
        return Bundle().apply {
            putSerializable("AndroidPickItemsFromSourcerequestConfiguration", config)
            putInt("AndroidPickItemsFromSource_refreshableId", refreshable.id)
        }
    }

    private fun showSourceSelectionDialog(activity: Activity): Single<Int> {
        val title = localization.getMessage("add_items_to_folder_source_picker")
        val gallery = localization.getPairMessage("type", "gallery")
        val files = localization.getPairMessage("type", "files")
        val music = localization.getPairMessage("type", "music")
        val subject = SingleSubject.create<Int>()
        dialogManager.showSingleChoiceDialog(activity as ScreenView, title, arrayOf<CharSequence>(gallery, files, music), SelectionCallback(subject))
        return subject
    }

    fun pickItemsForFolder(activity: Activity): Single<Bundle> {
        // The dialog is shown as soon as this is called, not on subscribe, because
        // showSourceSelectionDialog runs eagerly and returns the subject, which keeps the
        // selection for later subscribers.
        return showSourceSelectionDialog(activity)
            .map { sourceId -> refreshablePluginManager.getSourceById(sourceId) }
            .map { refreshable -> buildPickerBundle(refreshable) }
    }
}
