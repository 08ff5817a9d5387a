/*
 * Rx mapping step that wraps a raw hint word using formatHint.
 */
package com.gallavio.search

import io.reactivex.functions.Function as RxFunction

internal object SearchHintFormatMapper : RxFunction<String, String> {

    override fun apply(hint: String): String {
        return formatHint(hint)
    }
}
