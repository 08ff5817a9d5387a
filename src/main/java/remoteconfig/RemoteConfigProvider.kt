/*
 * Boolean config lookup; create builds a RemoteConfigImpl and starts its asynchronous
 * initialization.
 */
package remoteconfig

interface RemoteConfigProvider {
    fun getBoolean(key: String): Boolean

    companion object Factory {
        fun create(defaults: Map<String, Any>): RemoteConfigProvider {
            return RemoteConfigImpl().apply { initialize(defaults) }
        }
    }
}
