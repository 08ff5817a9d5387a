/*
 * A cloud-side item that is equal to any HashedItem carrying the same hash, whatever its concrete
 * type.
 */
package com.gallavio.manualbackup

data class CloudItem(
    override val hash: ItemHash,
) : HashedItem {

    override fun equals(other: Any?): Boolean {
        return (other as? HashedItem)?.hasSameHash(this) ?: false
    }

    override fun hashCode(): Int {
        return hash.hashCode()
    }
}
