/*
 * Keeps a breadcrumbs view in step with a folder path and a loading flag, and turns taps on
 * breadcrumb items into intents. Callers push state through update, which stores the path and
 * rebuilds the items only when it differs, records the loading flag, then works out visibility
 * from both. Each breadcrumb item carries the path up to its own entry, so any emitted intent
 * names the folder to go to. Subscribers read intents through intentStream.
 */
package com.gallavio.folders.ui

import android.view.View
import breadcrumbs.BreadcrumbCallback
import com.gallavio.folders.FolderPath
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import moe.feng.common.view.breadcrumbs.BreadcrumbsView

class BreadcrumbsController(
    private val breadcrumbsView: BreadcrumbsView,
    private val hideSingleEntry: Boolean
) {
    sealed class BreadcrumbIntent {
        class FolderClickIntent(val folderPath: FolderPath) :
            BreadcrumbIntent()
    }

    private var currentPath: FolderPath? = null
    private var loading = false
    private val intents = PublishRelay.create<BreadcrumbIntent>()

    val path: FolderPath
        get() = currentPath ?: FolderPath.empty()

    fun intentStream(): Observable<BreadcrumbIntent> {
        return intents
    }

    init {
        breadcrumbsView.setCallback(object: BreadcrumbCallback<FolderBreadcrumbItem> {
            override fun onItemClicked(item: FolderBreadcrumbItem, position: Int) {
                intents.accept(BreadcrumbIntent.FolderClickIntent(item.path))
            }

            // A change of the current item emits the same intent as a click, so both lead to the
            // same navigation.
            override fun onItemChanged(item: FolderBreadcrumbItem, position: Int) {
                intents.accept(BreadcrumbIntent.FolderClickIntent(item.path))
            }
        })
    }

    /**
     * Order matters: updateVisibility reads the currentPath and loading values set by the two
     * calls before it.
     */
    fun update(folderPath: FolderPath, isLoading: Boolean) {
        setPath(folderPath)
        setLoading(isLoading)
        updateVisibility()
    }

    private fun setLoading(isLoading: Boolean) {
        loading = isLoading
    }

    private fun setPath(newPath: FolderPath) {
        // An equal path skips rebuilding the items, so repeated updates during loading don't reset
        // the view.
        if (newPath == currentPath) {
            return
        }
        val copiedPath = newPath.copy()
        currentPath = copiedPath
        copiedPath?.let { path ->
            breadcrumbsView.visibility = View.VISIBLE
            val breadcrumbItems = path.entries.map { entry ->
                FolderBreadcrumbItem(entry.name, path.pathToParent(entry))
            }
            breadcrumbsView.setItems(breadcrumbItems.toMutableList())
        }
    }

    private fun updateVisibility() {
        // With hideSingleEntry true and one entry, the view is GONE. With two entries while
        // loading, it is INVISIBLE and keeps its space.
        val shouldBeVisible = !hideSingleEntry || (currentPath?.entries?.size ?: 0) > 1
        breadcrumbsView.visibility = when {
            shouldBeVisible && loading -> View.INVISIBLE
            shouldBeVisible && !loading -> View.VISIBLE
            else -> View.GONE
        }
    }
}
