package app.reflect

import fensatix.FensaTix
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object ReflectionHelper {
    @JvmStatic
    fun forName(className: String): Class<*>? {
        // Once FensaTix has recorded a crash for this class, every helper here returns null
        // without touching reflection.
        if (FensaTix.isCrashed(ReflectionHelper::class.java)) return null
        return try {
            try {
                Class.forName(className)
            } catch (e: ClassNotFoundException) {
                null
            }
        } catch (t: Throwable) {
            FensaTix.onCrash(t, ReflectionHelper::class.java)
            null
        }
    }

    @JvmStatic
    fun getMethod(clazz: Class<*>, methodName: String, vararg parameterTypes: Class<*>?): Method? {
        if (FensaTix.isCrashed(ReflectionHelper::class.java)) return null
        return try {
            try {
                clazz.getMethod(methodName, *parameterTypes)
            } catch (e: NoSuchMethodException) {
                null
            }
        } catch (t: Throwable) {
            FensaTix.onCrash(t, ReflectionHelper::class.java)
            null
        }
    }

    @JvmStatic
    fun invokeMethod(clazz: Class<*>, method: Method, obj: Any?, vararg args: Any?): Any? {
        if (FensaTix.isCrashed(ReflectionHelper::class.java)) return null
        return try {
            // A null obj stays null, which is the receiver for static methods. A non-null obj that
            // is not a clazz instance throws ClassCastException, which is reported to FensaTix.
            val t: Any? = obj?.let { clazz.cast(obj) }
            try {
                method.invoke(t, *args)
            } catch (e: IllegalAccessException) {
                null
            } catch (e: InvocationTargetException) {
                null
            }
        } catch (t: Throwable) {
            FensaTix.onCrash(t, ReflectionHelper::class.java)
            null
        }
    }
}
