package com.gallavio.search

import com.gallavio.client.controller.Controller

/**
 * @param hint an unformatted search hint text
 * @return a formatted search hint (text replaced inside a general formatted message)
 */
fun formatHint(hint: String): String {
    return applyHintTemplate(hint)
}

private fun applyHintTemplate(hint: String): String {
    // The localized template is looked up on every call, and each literal ${HINT} in it is
    // replaced.
    val searchHintTemplate = Controller.getInstance().localization.getMessage("search_hint_generic")
    return searchHintTemplate.replace(
        "\${HINT}",
        hint.trim().replaceFirstChar { it.uppercaseChar() }
    )
}
