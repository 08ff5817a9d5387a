/*
 * Adapts the folder picker screen to the activity result API, taking a picker configuration as
 * launch input and returning the chosen folder's id or null. createIntent passes the configuration
 * as an extra, and parseResult reads a FolderPath back and converts its guid to a Long.
 */
package com.gallavio.folders.ui.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.gallavio.folders.FolderPath
import com.gallavio.folders.ui.FoldersPickerScreen

class FolderPickerContract : ActivityResultContract<FoldersPickerScreen.FolderPickerConfiguration, Long?>() {

    override fun createIntent(context: Context, input: FoldersPickerScreen.FolderPickerConfiguration): Intent {
        return Intent(context, FoldersPickerScreen::class.java)
            .putExtra("EXTRA_CONFIGURATION", input)
    }

    /**
     * Yields null when the intent or extra is missing, when the extra is not a FolderPath, or when
     * the result code is anything but RESULT_OK, such as a cancelled picker.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Long? {
        val result = (intent?.getSerializableExtra("RESULT_PATH") as? FolderPath)?.guid()?.toLong()
        return result?.takeIf { resultCode == Activity.RESULT_OK }
    }

    companion object {

        /**
         * The add and move configurations differ only in their title and main action keys.
         */
        @JvmStatic
        fun getAddConfiguration(): FoldersPickerScreen.FolderPickerConfiguration {
            return FoldersPickerScreen.FolderPickerConfiguration(
                titleKey = "folder_picker_title_add",
                mainActionKey = "folder_picker_action_add",
            )
        }

        @JvmStatic
        fun getMoveConfiguration(): FoldersPickerScreen.FolderPickerConfiguration {
            return FoldersPickerScreen.FolderPickerConfiguration(
                titleKey = "folder_picker_title_move",
                mainActionKey = "folder_picker_action_move",
            )
        }
    }
}
