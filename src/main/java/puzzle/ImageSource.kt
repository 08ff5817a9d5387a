/*
 * A puzzle picture that gives its bitmap and an Intent through getIntent.
 */
package puzzle

import android.content.Intent
import android.graphics.Bitmap

sealed interface ImageSource {
    val bitmap: Bitmap
    fun getIntent(): Intent
}
