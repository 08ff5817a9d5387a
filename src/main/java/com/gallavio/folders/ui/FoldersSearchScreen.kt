/*
 * Hosts FoldersSearchFragment directly in the window's content view. The folder id from the
 * EXTRA_FOLDER_ID intent extra is copied into the fragment's arguments under the same key, which
 * is where the fragment reads it. The fragment is added only on first creation, and the toolbar up
 * button acts as back.
 */
package com.gallavio.folders.ui

import com.gallavio.client.controller.Controller
import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import app.ui.BaseActivity
import app.screen.ScreenView

class FoldersSearchScreen : BaseActivity(),
    ScreenView {
    companion object {
        const val EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID"
    }

    override fun getScreenActivity(): Activity = this

    override fun getScreenId() = Controller.ScreenID.FOLDERS_SEARCH_SCREEN

    /**
     * Throws when the intent, its extras or the folder id is missing.
     */
    private fun getFolderIdExtra() =
        intent?.extras?.getString(EXTRA_FOLDER_ID)
            ?: throw IllegalArgumentException("FolderSearchScreen is missing mandatory parameter: EXTRA_FOLDER_ID")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment with its arguments, so it is
        // not added again.
        if (savedInstanceState == null) {
            val folderId = getFolderIdExtra()
            FoldersSearchFragment().also { fragment ->
                fragment.arguments = Bundle().apply { putString(EXTRA_FOLDER_ID, folderId) }
                supportFragmentManager
                    .beginTransaction()
                    .add(android.R.id.content,  fragment)
                    .commit()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up is treated as back and reported as consumed by returning true.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
