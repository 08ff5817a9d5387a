// Stand-in for the breadcrumbs library's view (not served by Maven Central): a horizontal row of
// crumbs, "a > b > c"; tapping a crumb other than the last reports it to the callback.
package moe.feng.common.view.breadcrumbs

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import breadcrumbs.BreadcrumbCallback
import moe.feng.common.view.breadcrumbs.model.BreadcrumbItem

class BreadcrumbsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var callback: BreadcrumbCallback<BreadcrumbItem>? = null
    private var items: List<BreadcrumbItem> = emptyList()

    init {
        orientation = HORIZONTAL
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : BreadcrumbItem> setCallback(callback: BreadcrumbCallback<T>) {
        this.callback = callback as BreadcrumbCallback<BreadcrumbItem>
    }

    fun <T : BreadcrumbItem> setItems(items: MutableList<T>) {
        this.items = items.toList()
        removeAllViews()
        this.items.forEachIndexed { position, item ->
            val last = position == this.items.size - 1
            addView(TextView(context).apply {
                text = if (last) item.selectedItem else item.selectedItem + " > "
                if (!last) {
                    setOnClickListener { callback?.onItemClicked(item, position) }
                }
            })
        }
    }
}
