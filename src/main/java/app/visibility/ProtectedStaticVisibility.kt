/*
 * Singleton subclass of y0_2 constructed with "protected_static" and true that overrides only d
 * and b, so a is whatever y0_2 provides.
 */
package app.visibility

import kotlin.reflect.jvm.internal.impl.descriptors.x0_2
import kotlin.reflect.jvm.internal.impl.descriptors.y0_2

object ProtectedStaticVisibility : y0_2("protected_static", true) {

    override fun d() = x0_2.g_2.c

    override fun b() = "protected/*protected static*/"

}
