/*
 * Opens the media list screen for a clicked shared link. It builds loader info from the link id
 * and screen options titled with the given text, which the adapter passes as its date text. The
 * intent is then started through the launcher with the stored context.
 */
package com.gallavio.dorlevan.ui

import android.content.Context
import android.content.Intent
import app.media.LinkItemsLoader
import app.ui.ActivityLauncher
import com.gallavio.media.ui.MediaListScreen
import com.gallavio.dorlevan.model.MediaSharedLink
import java.io.Serializable

class MediaSharedLinkClickCallback(
    private val context: Context,
    private val navigationManager: ActivityLauncher
) : Serializable {

    fun handleClick(sharedLink: MediaSharedLink, title: String) {
        val loaderInfo = LinkItemsLoader.Factory.createLoaderInfo(sharedLink.linkId)
        val options = MediaListScreen.MediaListScreenOptions.create(title)
        val intent: Intent = MediaListScreen.IntentFactory.createIntent(context, options, loaderInfo)
        navigationManager.startActivity(context, intent)
    }
}
