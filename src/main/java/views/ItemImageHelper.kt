package views

import android.content.Context
import android.widget.ImageView
import app.wiring.AppFactory
import com.bumptech.glide.Glide
import com.gallavio.media.model.Item

/**
 * Shows an item's server thumbnail in an image view; an item without thumbnails clears the view.
 */
class ItemImageHelper(private val context: Context) {

    fun bind(item: Item, imageView: ImageView) {
        val url = item.thumbnails?.firstOrNull()?.url
        if (url == null) {
            Glide.with(context).clear(imageView)
            imageView.setImageDrawable(null)
        } else {
            Glide.with(context).load(url).into(imageView)
        }
    }

    /**
     * Loads the server's small thumbnail of a file; the etag is its fingerprint, so a changed
     * file gets a new thumbnail.
     */
    fun loadThumbnail(fileId: Long, fileName: String, mimeType: String, etag: String, target: ImageView) {
        val url = AppFactory.createImageUrlProvider().getSmallThumbnailUrl(fileId.toString(), etag)
        AppFactory.createServiceProvider(context.applicationContext).loadInto(url, target, null)
    }

    /** A shared link's cover: the server's small thumbnail of its first item. */
    fun bindCover(itemId: Long, itemName: String?, mediaType: Item.MediaType, etag: String, target: ImageView) {
        loadThumbnail(itemId, itemName ?: "", mediaType.value, etag, target)
    }
}
