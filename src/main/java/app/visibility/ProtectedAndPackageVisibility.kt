/*
 * Singleton subclass of y0_2 constructed with "protected_and_package" and true that overrides a, d
 * and b.
 */
package app.visibility

import kotlin.reflect.jvm.internal.impl.descriptors.x0_2
import kotlin.reflect.jvm.internal.impl.descriptors.y0_2

object ProtectedAndPackageVisibility : y0_2("protected_and_package", true) {

    override fun a(visibility: y0_2) = when {
        // Equality here uses ==, and the null case for x0_2.b_2.c is checked before the x0_2.a.b
        // test.
        this == visibility -> 0
        visibility === x0_2.b_2.c -> null
        x0_2.a.b(visibility) -> 1
        else -> -1
    }

    override fun d() = x0_2.g_2.c

    override fun b() = "protected/*protected and package*/"

}
