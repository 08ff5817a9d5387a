/*
 * Backs Store's raw string layer with a private preferences file that is separate from
 * PreferenceStorage's.
 */
package app.store

import android.content.Context
import android.content.SharedPreferences

/**
 * A [Store] that stores its data in [SharedPreferences].
 */
class PreferencesStore(appContext: Context) : Store() {

    private val prefs = appContext.getSharedPreferences("fnblStore", Context.MODE_PRIVATE)

    override fun getRaw(key: String): String? {
        // A missing key reads as an empty string, which getOptional treats as absent.
        return prefs.getString(key, "")
    }

    override fun putRaw(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun clear() {
        // Removes every key in this file asynchronously.
        prefs.edit().clear().apply()
    }
}
