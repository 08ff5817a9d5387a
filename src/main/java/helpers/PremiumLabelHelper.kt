/*
 * Builds a styled menu title: the plain title, then two spaces, then the premium label from
 * resources in bold and in the premium colour.
 */
package helpers

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import com.gallavio.zefiro.R

/**
 * Marks a menu title as a premium feature by appending a bold, coloured "Premium" label.
 */
object PremiumLabelHelper {
    fun decorateTitle(title: String, context: Context): CharSequence {
        val label = context.getString(R.string.folders_premium_label)
        val text = SpannableStringBuilder(title).append("  ")
        // start is taken after the two spaces, so only the label is styled. For example, the title
        // "Share" (5 characters) gives start 7, and both spans run from there to the end.
        // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge unstyled.
        val start = text.length
        text.append(label)
        text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.folders_premium_label)),
            start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }
}
