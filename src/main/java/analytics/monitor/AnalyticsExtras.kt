/*
 * Collects extra data for analytics calls in two maps keyed by ExtraKey, one for ExtraValue
 * entries and one for plain strings. get reads both maps, and equals and hashCode compare both.
 */
package analytics.monitor

import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue

import java.util.HashMap

class AnalyticsExtras {
    private val values = HashMap<ExtraKey, ExtraValue>()
    private val stringValues = HashMap<ExtraKey, String>()
    operator fun get(key: ExtraKey): Any? {
        // If a key is in both maps the ExtraValue wins and the string is never returned; null
        // means the key is in neither map.
        var value: Any? = values[key]
        if (value == null) {
            value = stringValues[key]
        }
        return value
    }
    fun getValues(): HashMap<ExtraKey, ExtraValue> {
        return values
    }
    fun getStringValues(): HashMap<ExtraKey, String> {
        return stringValues
    }
    /**
     * A null value is dropped, so passing null never removes an earlier entry for that key.
     */
    fun putValue(key: ExtraKey, value: ExtraValue?) {
        if (value != null) {
            values[key] = value
        }
    }
    fun putString(key: ExtraKey, value: String?) {
        if (value != null) {
            stringValues[key] = value
        }
    }
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val that = o as AnalyticsExtras
        return if (values != that.values) false else stringValues == that.stringValues
    }
    override fun hashCode(): Int {
        var result = values.hashCode()
        result = 31 * result + stringValues.hashCode()
        return result
    }
}
