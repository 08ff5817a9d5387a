/*
 * Wraps a FolderListAdapter and hands item count, view types, holder creation and content binding
 * to it, adding selection on top. When a row is bound, it first gets a long-click listener, a
 * background colour from the selection predicate and a menu hidden in selection mode. Only then
 * does the inner adapter bind the row's content. setSelection swaps the mode and predicates
 * without refreshing rows, so the new state only shows on the next bind.
 */
package com.gallavio.folders.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.gallavio.client.customization.Customization
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ThumbnailUrlSource
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.zefiro.R
import views.ItemImageHelper
import sharing.PremiumFeatureStatusSource

class SelectableFoldersAdapter(
    private val adapter: FolderListAdapter,
    private val itemLongClickHandler: (FoldersViewRepository.ItemEntry) -> Unit = {},
    private val folderLongClickHandler: (FoldersViewRepository.FolderEntry) -> Unit = {},
    private var isFileSelected: (FoldersViewRepository.ItemEntry) -> Boolean = { false },
    private var isFolderSelected: (FoldersViewRepository.FolderEntry) -> Boolean = { false },
    private var selectionMode: Boolean = false
) : RecyclerView.Adapter<EntryViewHolder>() {

    // Builds the inner FolderListAdapter from the same arguments. selectionMode isn't passed, so
    // it starts false.
    constructor(
        entries: List<FoldersViewRepository.SortableEntry>,
        context: Context,
        itemClickHandler: (FoldersViewRepository.ItemEntry) -> Unit,
        folderClickHandler: (FoldersViewRepository.FolderEntry) -> Unit,
        folderItemActions: FolderItemActions?,
        fileItemActions: FileItemActions?,
        imageLoader: ImageLoader,
        imageUrlProvider: ThumbnailUrlSource,
        customization: Customization,
        itemImageHelper: ItemImageHelper,
        secureShareFolderFeatureCompat: PremiumFeatureStatusSource,
        itemLongClickHandler: (FoldersViewRepository.ItemEntry) -> Unit = {},
        folderLongClickHandler: (FoldersViewRepository.FolderEntry) -> Unit = {},
        isFileSelected: (FoldersViewRepository.ItemEntry) -> Boolean = { false },
        isFolderSelected: (FoldersViewRepository.FolderEntry) -> Boolean = { false },
    ) :
        this(
            FolderListAdapter(
                entries,
                context,
                itemClickHandler,
                folderClickHandler,
                folderItemActions,
                fileItemActions,
                imageLoader,
                imageUrlProvider,
                customization,
                itemImageHelper,
                secureShareFolderFeatureCompat
            ),
            itemLongClickHandler,
            folderLongClickHandler,
            isFileSelected,
            isFolderSelected
        )

    val entries get() = adapter.entries

    override fun getItemCount() = adapter.itemCount

    override fun getItemViewType(position: Int) = adapter.getItemViewType(position)

    override fun onBindViewHolder(holder: EntryViewHolder, position: Int) {
        // Types 0 and 1 come from the inner adapter. Any other type gets no selection styling but
        // is still bound below. The casts assume the inner adapter's type matches the entry and
        // holder at each position; a mismatch throws ClassCastException.
        when (getItemViewType(position)) {
            // folder row
            0 -> {
                val entry = adapter.entries[position] as FoldersViewRepository.FolderEntry
                (holder as FolderViewHolder).also {
                    it.view.setOnLongClickListener {
                        folderLongClickHandler(entry)
                        // Returning true consumes the long press, so no normal click fires after
                        // it.
                        true
                    }
                    it.view.setBackgroundColor(pickOverlayColor { isFolderSelected(entry) })
                    // INVISIBLE rather than GONE keeps the menu's space, so row content doesn't
                    // shift when selection mode toggles.
                    it.menu.visibility = if (!selectionMode) View.VISIBLE else View.INVISIBLE
                }
            }
            // file row
            1 -> {
                val entry = adapter.entries[position] as FoldersViewRepository.ItemEntry
                (holder as FileViewHolder).also {
                    it.view.setOnLongClickListener {
                        itemLongClickHandler(entry)
                        true
                    }
                    it.view.setBackgroundColor(pickOverlayColor { isFileSelected(entry) })
                    it.menuView.visibility = if (!selectionMode) View.VISIBLE else View.INVISIBLE
                }
            }
        }

        // Runs after the decoration, so anything the inner bind sets on the same views wins.
        adapter.onBindViewHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        adapter.onCreateViewHolder(parent, viewType)

    fun setSelection(
        selectionModeEnabled: Boolean,
        foldersSelection: (FoldersViewRepository.FolderEntry) -> Boolean,
        filesSelection: (FoldersViewRepository.ItemEntry) -> Boolean
    ) {
        // Nothing is redrawn here; the caller must notify the adapter for visible rows to pick up
        // the change.
        selectionMode = selectionModeEnabled
        isFileSelected = filesSelection
        isFolderSelected = foldersSelection
    }

    // Evaluates the predicate on every bind, so the colour follows the predicate current at that
    // moment.
    private fun pickOverlayColor(isSelected: () -> Boolean) =
        if (isSelected()) {
            adapter.context.resources.getColor(R.color.folders_selected_item_overlay)
        } else {
            adapter.context.resources.getColor(R.color.folders_unselected_item_background)
        }
}
