package com.gallavio.folders.ui

import androidx.fragment.app.Fragment
import com.gallavio.client.controller.PreviewerOption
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
     * itemId is a folder entry id ("item_" + guid); the item is looked up among the items of the
     * option's parent folder, so the previewer gets its full server data.
     */
    fun play(itemId: String, fileId: String, option: PreviewerOption, fragment: Fragment) {
        val guid = itemId.removePrefix("item_")
        Single.fromCallable { mediaClient.getItemsForFolder(option.parentFolderId, null, null).media.orEmpty() }
            .map { items -> items.first { it.guid.toString() == guid } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { item -> showPreview(item, fragment) },
                { error -> LogUtils.error("FolderItemOpener", { "Cannot open the folder item $guid" }, error) }
            )
    }

    fun open(guid: String, mediaType: String, option: PreviewerOption, fragment: Fragment) {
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
        showPreview(item, fragment)
    }

    fun play(item: Item, fragment: Fragment) = showPreview(item, fragment)

    private fun showPreview(item: Item, fragment: Fragment) {
        val context = fragment.context ?: return
        fragment.startActivity(
            MediaItemPreviewActivity.createIntent(context, MediaItemPreviewActivity.Config.createForItem(item))
        )
    }
}
