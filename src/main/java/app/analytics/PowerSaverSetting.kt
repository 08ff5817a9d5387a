/*
 * Keeps a power-saver flag as "1" or "0" under one fixed key in string storage.
 */
package app.analytics

import app.store.StringStorage

class PowerSaverSetting(private val userPreferences: StringStorage, private val saverId: Int) {

    private val key = "CAPPTAIN_SAVER"

    private val onValue = "1"
    private val offValue = "0"

    fun isEnabled(): Boolean {
        // Only an exact "1" counts as enabled, and saverId's decimal string goes in with the key.
        return userPreferences.get(key, saverId.toString()) == onValue
    }

    fun setEnabled(enabled: Boolean) {
        userPreferences.put(key, if (enabled) onValue else offValue)
    }
}
