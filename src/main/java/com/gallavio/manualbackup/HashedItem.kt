/*
 * Items are identified only by an ItemHash and compared through hasSameHash.
 */
package com.gallavio.manualbackup

interface HashedItem {
    val hash: ItemHash

    fun hasSameHash(item: HashedItem): Boolean = item.hash == hash
}
