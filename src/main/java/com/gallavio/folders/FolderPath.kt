/*
 * Path of folder entries whose last entry is the current folder. Navigation methods build new
 * paths over new lists, but shared and renamed change the last entry in place. Copied paths keep
 * their entry objects, so a deep copy is needed before such changes.
 */
package com.gallavio.folders

import java.io.Serializable

data class FolderPath(val entries: List<FolderPathEntry>, val startsFromRoot: Boolean) : Serializable {
    companion object {
        private val EMPTY = FolderPath(emptyList(), true)

        fun empty(): FolderPath = EMPTY

        fun create(entry: FolderPathEntry, startsFromRoot: Boolean = true): FolderPath {
            return FolderPath(listOf(entry), startsFromRoot)
        }
    }

    fun hasParent() = entries.size > 1
    fun isRootFolder(): Boolean {
        return startsFromRoot && !hasParent()
    }

    fun isEmpty() =  entries.isEmpty()
    fun pathToChildFolder(entry: FolderPathEntry): FolderPath = FolderPath(entries + entry, startsFromRoot)
    fun pathToParent() = FolderPath(entries.dropLast(1), startsFromRoot)
    /**
     * Keeps entries up to and including the given one: [A,B,C] with B gives [A,B]. An absent entry
     * gives index -1, and the range 0..-1 yields an empty path.
     */
    fun pathToParent(entry: FolderPathEntry) = FolderPath(entries.slice(0..entries.indexOf(entry)), startsFromRoot)
    fun copy(): FolderPath {
        return FolderPath(entries.map { entry -> entry.copy() }, startsFromRoot)
    }

    /**
     * guid, name, shared and renamed call last(), which throws NoSuchElementException on an empty
     * path.
     */
    @JvmName("guid")
    fun guid() = entries.last().guid
    @JvmName("name")
    fun name() = entries.last().name

    @JvmName("shared")
    fun shared(shared: Boolean): FolderPath = apply { entries.last().isShared = shared }

    @JvmName("renamed")
    fun renamed(name: String): FolderPath = apply { entries.last().name = name }

    @JvmName("isShared")
    fun isShared() = entries.lastOrNull()?.isShared == true

}
