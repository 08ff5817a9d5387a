/*
 * Holds optional display settings for a view's compound drawables, tint and size, where null means
 * not set. Each side can be given as a resource id or as a Drawable. Most fields are var so they
 * can be filled after construction, but compoundDrawablePadding, iconWidth and iconHeight are
 * fixed once created.
 */
package veldato

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes

data class VeldaToViewParams(
    @DrawableRes var drawableStartRes: Int? = null,
    @DrawableRes var drawableEndRes: Int? = null,
    @DrawableRes var drawableBottomRes: Int? = null,
    @DrawableRes var drawableTopRes: Int? = null,
    var drawableStart: Drawable? = null,
    var drawableEnd: Drawable? = null,
    var drawableBottom: Drawable? = null,
    var drawableTop: Drawable? = null,
    var isRtlLayout: Boolean = false,
    val compoundDrawablePadding: Int? = null,
    val iconWidth: Int? = null,
    val iconHeight: Int? = null,
    @DimenRes var compoundDrawablePaddingRes: Int? = null,
    @ColorInt var tintColor: Int? = null,
    @DimenRes var widthRes: Int? = null,
    @DimenRes var heightRes: Int? = null,
    @DimenRes var squareSizeRes: Int? = null,
)
