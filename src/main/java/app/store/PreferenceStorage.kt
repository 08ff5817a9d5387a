/*
 * Stores strings in the private SharedPreferences file named by preferencesName. Writes are
 * applied asynchronously, and reads fall back to the caller's default.
 */
package app.store

import android.content.Context

class PreferenceStorage(appContext: Context): StringStorage {

    private val preferencesName = "fnblPref"
    private val prefs = appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    override fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun get(key: String, defaultValue: String): String {
        // The elvis operator makes sure a null is never returned.
        return prefs.getString(key, defaultValue) ?: defaultValue
    }
}
