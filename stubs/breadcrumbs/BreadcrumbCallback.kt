// Stand-in for the breadcrumbs library's click callback (not served by Maven Central), written
// from its callers: BreadcrumbsView calls it when a crumb is tapped.
package breadcrumbs

import moe.feng.common.view.breadcrumbs.model.BreadcrumbItem

interface BreadcrumbCallback<T : BreadcrumbItem> {
    fun onItemClicked(item: T, position: Int)

    fun onItemChanged(item: T, position: Int)
}
