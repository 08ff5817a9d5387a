/*
 * Hosts the folder picker fragment and turns its current folder into an activity result. The
 * caller must pass a FolderPickerConfiguration under EXTRA_CONFIGURATION, whose message keys set
 * the title and the confirm button text. Back and Up presses go to the fragment first, so they
 * climb the folder tree before leaving the screen. The confirm button returns the fragment's
 * current path under RESULT_PATH with RESULT_OK.
 */
package com.gallavio.folders.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import app.ui.BaseActivity
import com.gallavio.client.controller.Controller
import com.gallavio.folders.FolderPath
import app.ui.binding.ActFoldersPickerBinding
import app.screen.ScreenView
import java.io.Serializable

/**
 * A custom activity which hosts a [FoldersPickerFragment] and allows for picking any folder
 * from the server.
 */
class FoldersPickerScreen : BaseActivity(), ScreenView {

    override fun getScreenActivity(): Activity = this

    override fun getScreenId() = Controller.ScreenID.FOLDERS_PICKER

    fun pickerFragment(): FoldersPickerFragment {
        // Finds the fragment declared in the layout by its container id, so binding must already
        // be set in onCreate.
        return supportFragmentManager.findFragmentById(binding.foldersPickerFragment.id) as FoldersPickerFragment
    }

    /**
     * Root binding class for this screen.
     */
    private lateinit var binding : ActFoldersPickerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActFoldersPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.appBar.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Throws IllegalStateException when no configuration extra was passed, so the screen fails
        // during creation.
        val pickerConfiguration = readConfiguration()
        val messages = Controller.getInstance().sourceManager

        title = messages.getMessage(pickerConfiguration.titleKey)
        binding.addButton.text = messages.getMessage(pickerConfiguration.mainActionKey)
        binding.addButton.setOnClickListener {
            confirmSelection()
        }
    }

    override fun onBackPressed() {
        // The fragment consumes the press only while the current path has a parent. At the root
        // the default back behaviour runs.
        if (!pickerFragment().onBackPressed()) {
            super.onBackPressed()
        }
    }

    private fun confirmSelection() {
        val path = pickerFragment().currentPath()
        // The path is null before the view model has a state path, and the click is then ignored.
        if (path != null) {
            finishWithPath(path)
        }
    }

    private fun finishWithPath(path: FolderPath) {
        val intent = Intent()
        intent.putExtra(RESULT_PATH, path)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun readConfiguration(): FolderPickerConfiguration {
        // Reads the extra that callers build from FolderPickerConfiguration, which is Serializable
        // so it can travel in the intent.
        val args: Serializable? = intent?.extras?.getSerializable(EXTRA_CONFIGURATION)

        if (args != null) {
            return args as FolderPickerConfiguration
        }

        throw IllegalStateException("No EXTRA_CONFIGURATION provided to FolderPicker.")
    }

    data class FolderPickerConfiguration(
        val titleKey: String,
        val mainActionKey: String
    ): Serializable

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up acts like back, except that at the root it finishes directly instead of
                // calling super.onBackPressed.
                if (!pickerFragment().onBackPressed()) {
                    finish()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object Keys {
        /**
         * Configuration argument supported by this activity.
         */
        const val EXTRA_CONFIGURATION: String = "EXTRA_CONFIGURATION"
        /**
         * Result key under which the folder path selected by the user is returned.
         */
        const val RESULT_PATH: String = "RESULT_PATH"
    }
}
