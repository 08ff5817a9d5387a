// Stand-in for the breadcrumbs library's item (not served by Maven Central): the names one crumb
// can show; the first is the one shown.
package moe.feng.common.view.breadcrumbs.model

open class BreadcrumbItem(val items: List<String>) {
    val selectedItem: String
        get() = items.firstOrNull() ?: ""
}
