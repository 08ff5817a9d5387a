package com.gallavio.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/**
 * Utility class to help styling [Spanned] and [SpannableString].
 */
class SpanUtils {

    companion object {

        /**
         * Sets a color to the given [text].
         *
         * @param text The [String] to set the color to.
         * @param color The color to set to the [text]
         */
        @JvmStatic
        fun createColoredText(text: String?, color: Int): SpannableString? {
            // Null and empty text both return null rather than an empty span.
            if (text != null && text.isNotEmpty()) {
                val spannableText = SpannableString(text)
                // The span covers the whole text; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at
                // either end from taking the color.
                spannableText.setSpan(
                        ForegroundColorSpan(color),
                        0,
                        spannableText.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                return spannableText
            }
            return null
        }

    }
}
