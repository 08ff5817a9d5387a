package com.gallavio.folders.ui

import com.gallavio.folders.FolderPath
import moe.feng.common.view.breadcrumbs.model.BreadcrumbItem

/**
 * Breadcrumb item for folders browsing.
 */
internal class FolderBreadcrumbItem(
    name: String, // Text shown for the item.
    /**
     * Folder path for item.
     */
    val path: FolderPath
) : BreadcrumbItem(listOf(name))
