package com.gallavio.folders.ui

import androidx.fragment.app.Fragment
import app.screen.ScreenResult
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.controller.PreviewerOption
import com.gallavio.client.controller.SingleItemQueryResultProvider
import com.gallavio.folders.PluginItemInfoProvider
import com.gallavio.media.model.File
import com.gallavio.media.model.Item
import com.gallavio.media.model.Picture
import com.gallavio.media.model.Track
import com.gallavio.media.model.Video
import com.gallavio.media.sapi.MediaQueryService
import com.gallavio.ui.itempreviewer.MediaItemPreviewActivity
import com.gallavio.util.LogUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Opens a cloud item of the folders screens in the item previewer.
 */
class FolderItemOpener(private val mediaClient: MediaQueryService) {

    /**
     * itemId is a folder entry id ("item_" + guid); the item is looked up in the library's
     * sources (gallery, files, music) and opened in their viewer, which takes the option (the
     * folder's Move to folder and Remove from folder) and answers this fragment. An item the
     * library has not synced yet is taken from the server's listing of the option's parent folder.
     */
    fun play(itemId: String, fileId: String, option: PreviewerOption, fragment: Fragment) {
        val guid = itemId.removePrefix("item_")
        show(guid, option, fragment) {
            mediaClient.getItemsForFolder(option.parentFolderId, null, null).media.orEmpty().first { it.guid.toString() == guid }
        }
    }

    fun open(guid: String, mediaType: String, option: PreviewerOption, fragment: Fragment) = show(guid, option, fragment) {
        // The Item subclass follows the media type, as in MediaItemDeserializer.
        val type = Item.MediaType.from(mediaType)
        val item = when (type) {
            Item.MediaType.Video -> Video()
            Item.MediaType.File -> File()
            Item.MediaType.Music -> Track()
            else -> Picture()
        }
        item.setGuid(guid.toLong())
        item.setMediatype(type)
        item
    }

    private fun show(guid: String, option: PreviewerOption, fragment: Fragment, serverItem: () -> Item) {
        PluginItemInfoProvider().loadFolder(guid).cast(Any::class.java)
            .switchIfEmpty(Single.fromCallable { serverItem() })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { found -> if (found is ItemInfo) Controller.getInstance().syncManager.showPreviewer(found.refreshablePlugin,
                    SingleItemQueryResultProvider(found), 0, fragment as ScreenResult, option) else showPreview(found as Item, fragment) },
                { error -> LogUtils.error("FolderItemOpener", { "Cannot open the folder item $guid" }, error) }
            )
    }

    fun play(item: Item, fragment: Fragment) = showPreview(item, fragment)

    private fun showPreview(item: Item, fragment: Fragment) {
        val context = fragment.context ?: return
        fragment.startActivity(
            MediaItemPreviewActivity.createIntent(context, MediaItemPreviewActivity.Config.createForItem(item))
        )
    }
}
