/*
 * Path element; data-class equality covers name, guid and isShared, which indexOf uses.
 */
package com.gallavio.folders

import java.io.Serializable

data class FolderPathEntry(var name: String, val guid: String, var isShared: Boolean) : Serializable
