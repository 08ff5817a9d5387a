package puzzle

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/**
 * A puzzle picture read from a local file. The picture is decoded on first use; sharing sends the
 * file itself.
 */
internal class ImagePathSource(private val path: String) : ImageSource {

    override val bitmap: Bitmap by lazy { BitmapFactory.decodeFile(path) }

    override fun getIntent(): Intent = Intent(Intent.ACTION_SEND)
        .setType("image/*")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
}
