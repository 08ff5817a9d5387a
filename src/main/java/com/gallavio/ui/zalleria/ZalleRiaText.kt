/*
 * Helpers for the email view: the input check returns isValidEmail on the trimmed text, and
 * highlighting bolds a matched substring.
 */
package com.gallavio.ui.zalleria

import android.graphics.Typeface
import android.text.style.StyleSpan
import com.gallavio.util.StringUtils as StringUtil

fun isBlankInput(inputText: String): Boolean = inputText.isBlankString()

fun highlightText(
    text: String,
    substringToBold: String
): CharSequence = text.boldSubstring(substringToBold)

private fun String.isBlankString(): Boolean = StringUtil.isValidEmail(trim())

private fun String.boldSubstring(substringToBold: String): CharSequence {
    // An empty or absent substring returns the text itself, with no span applied.
    return if (substringToBold.isNotEmpty() && this.contains(substringToBold)) {
        StringUtil.applyStyle(this, substringToBold, StyleSpan(Typeface.BOLD))
    } else {
        this
    }
}
