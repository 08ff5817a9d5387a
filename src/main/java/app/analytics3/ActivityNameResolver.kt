/*
 * Resolves the analytics name of an Activity from two registries the caller fills: excluded
 * classes yield null, mapped classes yield their ActivityName resource string, and any other class
 * falls back to a name derived from its simple class name.
 */
package app.analytics3

import android.app.Activity
import android.content.res.Resources
import com.gallavio.analytics.constants.ActivityName

class ActivityNameResolver(
    private val resources: Resources
) {
    private val activityClasses = mutableListOf<Class<out Activity>>()
    private val activityNames = mutableMapOf<Class<out Activity>, ActivityName>()

    private fun stripActivitySuffix(clazz: Class<*>): String {
        var name = clazz.simpleName
        // The length check keeps a class named just "Activity" as it is instead of turning it into
        // an empty string.
        if (name.endsWith("Activity") && name.length > 8) {
            name = name.substring(0, name.length - 8)
        }
        return name
    }

    fun excludeActivity(activity: Class<out Activity>) {
        activityClasses.add(activity)
    }

    fun getActivityName(activity: Activity): String? {
        // Matching uses the exact runtime class, so a subclass of an excluded class is still
        // named.
        if (activityClasses.contains(activity.javaClass)) {
            return null
        }
        val mappedName = activityNames[activity.javaClass]
        return if (mappedName != null) {
            AnalyticsExtras.getActivityLabel(mappedName, resources)
        } else {
            // AndroidPlayerActivity becomes AndroidPlayer, then Player.
            stripActivitySuffix(activity.javaClass).replace("Android", "")
        }
    }

    fun mapActivityName(activity: Class<out Activity>, name: ActivityName) {
        activityNames[activity] = name
    }
}
