package views

import android.content.Context
import android.widget.ImageView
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
}
