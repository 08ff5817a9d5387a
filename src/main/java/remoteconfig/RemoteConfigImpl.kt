/*
 * Wraps Firebase Remote Config behind RemoteConfigProvider. initialize chains three asynchronous
 * steps: apply settings, set defaults, then fetchAndActivate. Each step starts only after the one
 * before it succeeds. A failure at any step is logged by that step's listener and ends the chain.
 * getBoolean reads whatever values are active when it is called, so before activation it sees the
 * defaults or the library's own fallback values.
 */
package remoteconfig

import com.gallavio.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import functional.Supplier

internal class RemoteConfigImpl : RemoteConfigProvider {
    private val remoteConfig = FirebaseRemoteConfig.getInstance()
    /**
     * Set to true only after fetchAndActivate succeeds.
     */
    private var initialized = false

    override fun getBoolean(key: String): Boolean {
        return remoteConfig.getBoolean(key)
    }

    fun initialize(defaults: Map<String, Any>) {
        remoteConfig.setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder()
                .build()
        )
            .addOnSuccessListener {
                remoteConfig.setDefaultsAsync(defaults)
                    .addOnSuccessListener {
                        remoteConfig.fetchAndActivate()
                            .addOnSuccessListener {
                                initialized = true
                                Log.info(
                                    TAG, FetchSuccessMessage
                                )
                            }
                            .addOnFailureListener(FetchFailureListener)
                    }
                    .addOnFailureListener(DefaultsFailureListener)
            }
            .addOnFailureListener(ActivateFailureListener)
    }

    private object FetchSuccessMessage : Supplier<String> {
        override fun get(): String = "RemoteConfig has been successfully initialized"
    }

    /**
     * The listeners and messages are singleton objects, shared by every instance.
     */
    private object FetchFailureListener : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.error(TAG, FetchErrorMessage, e)
        }

        object FetchErrorMessage : Supplier<String> {
            override fun get(): String = "Error fetching and/or activating RemoteConfig"
        }
    }

    private object DefaultsFailureListener : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.error(TAG, DefaultsErrorMessage, e)
        }

        object DefaultsErrorMessage : Supplier<String> {
            override fun get(): String = "Error setting RemoteConfig defaults "
        }
    }

    private object ActivateFailureListener : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.error(TAG, ActivateErrorMessage, e)
        }

        object ActivateErrorMessage : Supplier<String> {
            override fun get(): String = "Error setting RemoteConfig"
        }
    }

    companion object {
        private const val TAG = "FirebaseRemoteConfiguration"
    }
}
