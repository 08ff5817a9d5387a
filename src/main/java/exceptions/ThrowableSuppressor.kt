/*
 * Attaches one throwable to another through the standard suppressed-exceptions mechanism.
 */
package exceptions

import util.SuppressionHelper

open class ThrowableSuppressor : SuppressionHelper() {
    override fun suppress(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
