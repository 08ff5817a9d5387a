package com.gallavio.storage

import android.net.Uri

/**
 * Pair of fields holding basic info about a local item.
 *
 * @property uri Content uri of the item.
 * @property path Local file path.
 */
data class LocalItemInfo(val uri: Uri, val path: String)
