package app.store

/**
 * Store for string objects.
 */
interface StringStorage {
    fun put(key: String, value: String)
    /**
     * Returns defaultValue when the key has no value; the result is never null.
     */
    fun get(key: String, defaultValue: String): String
}
