// Stand-in for the text-design library's ImageRow (outside code): a row showing an image, scaled
// into the row (keeping its aspect when asked). The celebrate images are plain placeholders: one
// solid shape each, in its own colour.
package ly.img.android.pesdk.backend.text_design.model.row

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import ly.img.android.pesdk.backend.decoder.ImageSource

class ImageRow(width: Float, private val rowHeight: Float, private val source: ImageSource, private val keepAspect: Boolean) : LayoutElement(width) {

    override fun calculate() {
        height = rowHeight
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        val bitmap = source.bitmap ?: return
        val target = RectF(0f, 0f, width, height)
        if (keepAspect) {
            val scale = minOf(width / bitmap.width, height / bitmap.height)
            val w = bitmap.width * scale
            val h = bitmap.height * scale
            target.set((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f)
        }
        canvas.drawBitmap(bitmap, null, target, Paint(Paint.FILTER_BITMAP_FLAG))
    }

    companion object {
        private fun placeholder(color: Int): ImageSource {
            val bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).drawOval(RectF(0f, 0f, 64f, 32f), Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = color })
            return ImageSource.create(bitmap)
        }

        @JvmStatic
        val firstCelebrateImage: ImageSource by lazy { placeholder(Color.rgb(0xE5, 0x39, 0x35)) }

        @JvmStatic
        val secondCelebrateImage: ImageSource by lazy { placeholder(Color.rgb(0xFB, 0xC0, 0x2D)) }

        @JvmStatic
        val thirdCelebrateImage: ImageSource by lazy { placeholder(Color.rgb(0x1E, 0x88, 0xE5)) }
    }
}
