/*
 * Exposes a Store and passes put calls straight through to it.
 */
package app.store

import java.io.Serializable

class StoreHolder(val store: Store) {
    fun <T : Serializable> put(key: String, value: T) {
        store.put(key, value)
    }
}
