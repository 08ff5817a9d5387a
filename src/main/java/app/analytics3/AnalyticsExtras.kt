/*
 * Converts analytics extras and constant enums into the localized strings sent with events. Source
 * tags map to item or name extra values, and normalizeSource folds "omh" and null into "cloud".
 * toBundle is the core conversion: enum-valued extras become resource strings for both key and
 * value, while string-valued extras keep their raw value. toStringMap and getExtraString build on
 * the same lookups, and each label helper reads one resource id off a constant.
 */
package app.analytics3

import android.content.res.Resources
import android.os.Bundle
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.util.toStringMap
import analytics.monitor.AnalyticsExtras as EventExtras

class AnalyticsExtras {
    companion object {
        /**
         * Unknown tags give null rather than a default, so callers must handle a missing extra
         * value.
         */
        fun extraValueForSource(sourceTag: String): ExtraValue? = when (sourceTag) {
            "gallery" -> ExtraValue.ITEM_GALLERY
            "files" -> ExtraValue.ITEM_FILES
            "music" -> ExtraValue.ITEM_MUSIC
            "family" -> ExtraValue.ITEM_FAMILY
            else -> null
        }

        fun extraNameForSource(sourceTag: String): ExtraValue? = when (sourceTag) {
            "gallery" -> ExtraValue.NAME_GALLERY
            "files" -> ExtraValue.NAME_FILES
            "music" -> ExtraValue.NAME_MUSIC
            "family" -> ExtraValue.NAME_FAMILY
            else -> null
        }

        /**
         * Both "omh" and a missing source are reported as "cloud"; any other value passes through
         * unchanged.
         */
        fun normalizeSource(source: String?): String? = when (source) {
            "omh", null -> "cloud"
            else -> source
        }

        fun toBundle(extras: EventExtras?, resources: Resources): Bundle {
            if (extras == null) {
                // Null extras yield the shared Bundle.EMPTY instead of a new instance.
                return Bundle.EMPTY
            }
            val bundle = Bundle()
            for (entry in extras.getValues().entries) {
                bundle.putString(
                    getExtraKeyLabel(entry.key, resources),
                    getExtraValueLabel(entry.value, resources)
                )
            }
            // String extras are written after enum extras, so if both maps produce the same key
            // label the raw string replaces the enum label.
            for (entry in extras.getStringValues().entries) {
                bundle.putString(
                    getExtraKeyLabel(entry.key, resources),
                    entry.value
                )
            }
            return bundle
        }

        fun toStringMap(extras: EventExtras?, resources: Resources): Map<String, String> {
            return toBundle(extras, resources).toStringMap()
        }

        fun getExtraString(
            extras: EventExtras?,
            extraKey: ExtraKey,
            resources: Resources
        ): String? {
            if (extras == null) {
                return null
            }
            // An enum value takes precedence over a string value for the same key, and with
            // neither the result is null.
            val value = extras.getValues()[extraKey]
            return if (value != null) {
                getExtraValueLabel(value, resources)
            } else {
                extras.getStringValues()[extraKey]
            }
        }

        fun getActivityLabel(activity: ActivityName, resources: Resources): String =
            resources.getString(activity.resId)

        fun getAppInfoKeyLabel(key: AppInfoKey, resources: Resources): String =
            resources.getString(key.resId)

        fun getAppInfoValueLabel(value: AppInfoValue, resources: Resources): String =
            resources.getString(value.resId)

        fun getEventLabel(event: Event, resources: Resources): String =
            resources.getString(event.resId)

        fun getExtraKeyLabel(extra: ExtraKey, resources: Resources): String =
            resources.getString(extra.resId)

        fun getExtraValueLabel(value: ExtraValue, resources: Resources): String =
            resources.getString(value.resId)
    }
}
