/*
 * Hosts the shared folder links screen as an activity with a toolbar whose up arrow acts as back
 * and whose title comes from the localized source manager. It reports its screen id and itself to
 * the screen framework, and createIntent gives callers the intent that launches it.
 */
package com.gallavio.folders.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.gallavio.client.controller.Controller
import app.ui.binding.ActFoldersLinksBinding
import app.ui.BaseActivity
import app.screen.ScreenView

/**
 * Launches the view with the list of my shared folder entries.
 */
class FolderLinksScreen : BaseActivity(), ScreenView {
    private lateinit var binding: ActFoldersLinksBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.binding = ActFoldersLinksBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.appBar.toolbar)
        // checkNotNull fails fast if the theme provides no action bar after setSupportActionBar.
        checkNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)
        val controller = Controller.getInstance()
        title = controller.sourceManager.getMessage("shared_folders_title")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up button behaves like the back button and consumes the click.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun getScreenId() = Controller.ScreenID.FOLDER_LINKS_SCREEN_ID

    override fun getScreenActivity(): Activity {
        return this
    }

    companion object {
        /**
         * Explicit intent targeting this activity; no extras are needed.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, FolderLinksScreen::class.java)
        }
    }
}
