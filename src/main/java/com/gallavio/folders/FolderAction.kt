/*
 * Sealed root of the folder actions, so when-expressions over them can be exhaustive.
 */
package com.gallavio.folders

sealed class FolderAction
