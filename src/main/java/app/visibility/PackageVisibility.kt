/*
 * Singleton subclass of y0_2 constructed with "package" and false that overrides a, d and b.
 */
package app.visibility

import kotlin.reflect.jvm.internal.impl.descriptors.x0_2
import kotlin.reflect.jvm.internal.impl.descriptors.y0_2

object PackageVisibility : y0_2("package", false) {

    /**
     * Returns 0 only for this very object by identity, 1 when x0_2.a.b accepts the argument, and
     * -1 otherwise.
     */
    override fun a(visibility: y0_2) = when {
        this === visibility -> 0
        x0_2.a.b(visibility) -> 1
        else -> -1
    }

    override fun d() = x0_2.g_2.c

    override fun b() = "public/*package*/"

}
