/*
 * Drives one support ActionMode from the screen's state. onStateChanged starts or reuses the mode
 * while the state is in multiselect and finishes it otherwise, and the callback turns menu clicks
 * into the constructor's lambdas. Both paths share the actionMode field and the finishing flag.
 */
package com.gallavio.folders.ui

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import com.gallavio.zefiro.R
import messages.MessageLookup

/**
 * Shows the action bar of the folders screen's multiselect mode while the state is in it, titled
 * with the number of selected entries, and hands its buttons to the given callbacks. Closing the
 * bar from the system calls onClosed; closing it because the state left multiselect calls nothing.
 */
class FoldersActionModeManager(
    private val localization: MessageLookup,
    private val onClosed: () -> Unit,
    private val onSelectAll: () -> Unit,
    private val onCancel: () -> Unit,
    private val onSend: () -> Unit,
    private val onTrash: () -> Unit,
    private val onMove: () -> Unit,
    private val onRemove: () -> Unit,
    private val onDownload: () -> Unit,
) {
    private var actionMode: ActionMode? = null
    /**
     * True only while the mode.finish() call in onStateChanged runs, so an onDestroyActionMode
     * reached inside that call skips onClosed.
     */
    private var finishing = false

    private val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_folders_multiselect, menu)
            return true
        }

        // Returning false tells the framework that the menu inflated in onCreateActionMode was not
        // changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        // An unknown item id returns false, which reports the click as not handled.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.menuid_multiselect_selectall -> onSelectAll()
                R.id.menuid_multiselect_selectnone -> onCancel()
                R.id.menuid_send -> onSend()
                R.id.menuid_download -> onDownload()
                R.id.menuid_move_to_folder -> onMove()
                R.id.menuid_remove_from_folder -> onRemove()
                R.id.menuid_delete -> onTrash()
                else -> return false
            }
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Cleared first, so the next multiselect state starts a fresh mode instead of reusing
            // a finished one.
            actionMode = null
            if (!finishing) {
                onClosed()
            }
        }
    }

    fun onStateChanged(activity: Activity?, state: FolderListState) {
        if (state.isMultiselect) {
            // An existing mode is reused. A new one is started only from an AppCompatActivity, so
            // a null or other activity leaves actionMode null and no bar is shown.
            val mode = actionMode ?: (activity as? AppCompatActivity)?.startSupportActionMode(callback)
            actionMode = mode
            mode?.title = (state.selectedFolderGuids.size + state.selectedFilesGuids.size).toString()
        } else {
            actionMode?.let { mode ->
                finishing = true
                mode.finish()
                finishing = false
            }
        }
    }
}
