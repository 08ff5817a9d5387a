package com.gallavio.client.source.scanner

/**
 * What the first scan of a media source imports: nothing, everything, or the newest items up to a
 * size budget (smart).
 */
sealed class ImportMode : java.io.Serializable {

    open val isImportNone: Boolean
        get() = false

    open val isImportAll: Boolean
        get() = false

    open val isImportSmart: Boolean
        get() = false

    object None : ImportMode() {
        override val isImportNone: Boolean
            get() = true
    }

    object All : ImportMode() {
        override val isImportAll: Boolean
            get() = true
    }

    data class Smart(val size: Long) : ImportMode() {
        override val isImportSmart: Boolean
            get() = true
    }
}
