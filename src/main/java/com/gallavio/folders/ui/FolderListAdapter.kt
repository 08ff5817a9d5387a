/*
 * Shows a mixed list of folder and file entries, sending each position to one of two delegates by
 * view type: 0 for folders and 1 for files. Each delegate inflates its row layout and binds the
 * name, icon or thumbnail and a click handler. It then builds the row's overflow menu, whose taps
 * go to the optional action handlers. A premium-feature status, kept in a field that an Rx stream
 * started in init updates, decides which secure-share items the folder menu keeps. updateEntries
 * replaces the whole list and redraws every row.
 */
package com.gallavio.folders.ui

import adapters.DelegateAdapter
import adapters.DelegateAdapter.Delegate
import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.ActionMenuView
import com.gallavio.client.customization.Customization
import com.gallavio.dal.PremiumFeatureHookStatus
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ThumbnailUrlSource
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.folders.FoldersViewRepository.ItemEntry
import com.gallavio.folders.FoldersViewRepository.SortableEntry
import com.gallavio.util.RxUtils
import io.reactivex.schedulers.Schedulers
import com.gallavio.zefiro.R
import sharing.PremiumFeatureStatusSource
import views.ItemImageHelper
import helpers.PremiumLabelHelper
import support.CardMenuInflater

class FolderListAdapter(
    entries: List<SortableEntry>,

    val context: Context,

    val itemClickHandler: (ItemEntry) -> Unit,

    val folderClickHandler: (FolderEntry) -> Unit,

    val folderActionsHandler: FolderItemActions?,

    val fileActionsHandler: FileItemActions?,

    private val imageLoader: ImageLoader,

    private val imageUrlProvider: ThumbnailUrlSource,

    private val customization: Customization,
    val itemImageHelper: ItemImageHelper,
    private val secureShareFolderFeatureCompat: PremiumFeatureStatusSource
) : DelegateAdapter<EntryViewHolder>() {
    /**
     * Replaced only through updateEntries. Both bind methods index into it by position, so it must
     * match the count given to the list.
     */
    var entries: List<SortableEntry> = entries
        private set

    /**
     * Builds and binds folder rows. bind casts to FolderEntry, which holds because getItemViewType
     * maps only FolderEntry to type 0.
     */
    private val folderDelegate = object : Delegate<FolderViewHolder, EntryViewHolder>() {
        override fun createViewHolder(parent: ViewGroup): FolderViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.view_folder_basic, parent, false)
            return FolderViewHolder(view)
        }

        override fun bind(holder: FolderViewHolder, position: Int) {
            (this@FolderListAdapter.entries[position] as FolderEntry).let { entry ->
                holder.text.text = entry.name
                // shared folder icon, else plain folder icon
                holder.image.setImageResource(
                    if (entry.isShared) 2131231369 else 2131231368
                )
                // The listener is set again on every bind, so a recycled row calls back with its
                // current entry rather than the entry it showed before.
                holder.view.setOnClickListener {
                    folderClickHandler(entry)
                }

                setupFolderMenu(holder.menu, entry)
            }
        }
    }

    /**
     * Builds and binds file rows for view type 1. Every entry that is not a FolderEntry lands here
     * and is cast to ItemEntry.
     */
    private val fileDelegate = object : Delegate<FileViewHolder, EntryViewHolder>() {
        override fun createViewHolder(parent: ViewGroup): FileViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.view_file_basic, parent, false)
            return FileViewHolder(view)
        }

        override fun bind(holder: FileViewHolder, position: Int) {
            (this@FolderListAdapter.entries[position] as ItemEntry).also { entry ->
                holder.titleText.text = entry.name

                loadThumbnail(entry, holder.thumbnail)

                holder.view.setOnClickListener {
                    itemClickHandler(entry)
                }

                setupFileMenu(holder.menuView, entry)
            }
        }

        // The guid must be a decimal number, because toLong throws NumberFormatException during
        // bind otherwise.
        fun loadThumbnail(entry: ItemEntry, thumbnail: ImageView) {
            itemImageHelper.loadThumbnail(
                fileId = entry.guid.toLong(),
                fileName = entry.name,
                mimeType = entry.mediaType,
                etag = entry.etag,
                target = thumbnail,
            )
        }
    }

    /**
     * Starts as FeatureNotSupported, so both permission-link items stay hidden until the stream
     * reports another status. It is read only when a folder menu is built, so a change reaches a
     * row only on its next bind.
     */
    private var premiumStatus = PremiumFeatureHookStatus.FeatureNotSupported

    init {
        // startWith emits a value at once, and distinctUntilChanged drops repeats, so the field is
        // written only when the status changes. Stream errors go to RxUtils.LOG_ERROR.
        secureShareFolderFeatureCompat.observeStatus()
            .startWith(PremiumFeatureHookStatus.FeatureNotSupported)
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .subscribe({
                premiumStatus = it
            }, RxUtils.LOG_ERROR)
    }

    /**
     * The keys must match getItemViewType. A new map is built on each access.
     */
    override val delegates
        get() = mapOf(
            0 to folderDelegate,
            1 to fileDelegate
        )

    override fun getItemCount() = entries.size

    /**
     * Anything that is not a FolderEntry is treated as a file and cast to ItemEntry in bind.
     */
    override fun getItemViewType(position: Int) =
        if (entries[position] is FolderEntry) 0 else 1

    /**
     * The menu is cleared first because the menu view is reused across binds. With no file handler
     * the menu stays empty and is hidden.
     */
    private fun setupFileMenu(menuView: ActionMenuView, entry: ItemEntry) {
        menuView.menu.clear()

        if (fileActionsHandler == null) {
            menuView.visibility = View.GONE
            return
        }

        CardMenuInflater(context).inflate(R.menu.menu_folders_file_entry, menuView.menu)

        // peekMenu exposes the underlying MenuBuilder, whose callback receives item taps. The
        // Boolean returned tells the menu whether the tap was handled.
        menuView.peekMenu().setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                return when (item.itemId) {
                    R.id.menuid_delete -> fileActionsHandler.canMoveFile(entry)
                    R.id.menuid_download -> fileActionsHandler.canRenameFile(entry)
                    R.id.menuid_move_to_folder -> fileActionsHandler.canDeleteFile(entry)
                    R.id.menuid_remove_from_folder -> fileActionsHandler.canSelectFile(entry)
                    else -> false
                }
            }

            override fun onMenuModeChange(menu: MenuBuilder) {
                /* no-op */
            }
        })
    }

    /**
     * Inflates the full folder menu and then removes items by selection mode, premium status and
     * shared state. Example: outside selection mode, with FeatureActivatableByPromotedPlan and an
     * unshared folder, it removes share-link, delete-link and manage-link. It keeps the
     * share-with-permissions item with a premium-decorated title.
     */
    private fun setupFolderMenu(menuView: ActionMenuView, entry: FolderEntry) {
        if (folderActionsHandler == null) {
            menuView.visibility = View.GONE
            return
        }

        menuView.menu.clear()

        CardMenuInflater(context).inflate(R.menu.menu_folders_folder_entry, menuView.menu)

        // The plain share-link and delete-link items are kept only while the handler reports
        // selection mode.
        if (!folderActionsHandler.isSelectionMode()) {
            menuView.menu.removeItem(R.id.menuid_share_link_folder)
            menuView.menu.removeItem(R.id.menuid_delete_link_folder)
        }

        // When the feature is unsupported or disabled, both permission-link items are removed.
        // When the feature can be activated by the promoted plan, the share item stays but its
        // title is decorated.
        if (premiumStatus === PremiumFeatureHookStatus.FeatureNotSupported ||
            premiumStatus === PremiumFeatureHookStatus.Disabled
        ) {
            menuView.menu.removeItem(R.id.menuid_share_link_folder_with_permissions)
            menuView.menu.removeItem(R.id.menuid_share_manage_link_folder_with_permissions)

        } else if (premiumStatus === PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
            // Nothing has removed this item at this point, because only the branch above removes
            // it.
            val item =
                menuView.menu.findItem(R.id.menuid_share_link_folder_with_permissions)
            item.title = context.getString(R.string.common_share_link_securily)
                .let { PremiumLabelHelper.decorateTitle(it, context) }
        }

        // At most one of the two permission-link items survives: manage for a shared folder,
        // create for an unshared one.
        if (entry.isShared) {
            menuView.menu.removeItem(R.id.menuid_share_link_folder_with_permissions)
        } else {
            menuView.menu.removeItem(R.id.menuid_share_manage_link_folder_with_permissions)
        }

        // Together with the selection-mode check, this means delete-link survives only for a
        // shared folder in selection mode.
        if (!entry.isShared) {
            menuView.menu.removeItem(R.id.menuid_delete_link_folder)
        }

        menuView.peekMenu().setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                return when (item.itemId) {
                    R.id.menuid_rename_folder -> folderActionsHandler.canMoveFolder(entry)
                    R.id.menuid_delete_folder -> folderActionsHandler.canDeleteFolder(entry)
                    R.id.menuid_delete_link_folder -> folderActionsHandler.canSelectFolder(entry)
                    // Both permission-link items call setFolderSelected with the entry. The flag
                    // is false for the create item and true for the manage item.
                    R.id.menuid_share_link_folder_with_permissions -> {
                        folderActionsHandler.setFolderSelected(
                            entry,
                            false
                        )
                    }
                    R.id.menuid_share_manage_link_folder_with_permissions -> {
                        folderActionsHandler.setFolderSelected(
                            entry,
                            true
                        )
                    }
                    R.id.menuid_share_link_folder -> folderActionsHandler.canRenameFolder(entry)
                    else -> false
                }
            }

            override fun onMenuModeChange(menu: MenuBuilder) {
                /* no-op */
            }
        })
    }

    /**
     * Every row is rebound, which also rebuilds each folder menu against the current
     * premiumStatus.
     */
    fun updateEntries(entries: List<SortableEntry>) {
        this.entries = entries
        notifyDataSetChanged()
    }
}
