/*
 * Builds an identity key from a file name and byte size; two keys are equal exactly when their
 * combined text matches.
 */
package com.gallavio.manualbackup

class ItemHash private constructor(private val text: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return (other as? ItemHash)?.let {
            text == it.text
        } ?: false
    }

    override fun hashCode(): Int {
        return text.hashCode()
    }

    override fun toString(): String {
        return "ItemHash(hash=$text)"
    }

    companion object ItemHashFactory {
        fun create(
            name: String,
            size: Long,
        ): ItemHash {
            // The text is the name followed directly by the size, with no separator; for example,
            // "IMG.jpg" with size 2048 gives "IMG.jpg2048".
            return ItemHash("$name$size")
        }
    }
}
