package util

import java.lang.reflect.Method
import kotlin.random.Random

/**
 * Checks at runtime if Throwable.addSuppressed method is available, and if yes, uses it.
 */
open class SuppressionHelper {

    /**
     * Adds the given exception as suppressed to the cause.
     * When the method is not available just drops the exception.
     */
    open fun suppress(cause: Throwable, exception: Throwable) {
        // When no method was found, ?. skips the call and the exception is dropped.
        AddSuppressedMethod.addSuppressed?.invoke(cause, exception)
    }

    open fun newRandom(): Random = kotlin.random.b_2()

    private object AddSuppressedMethod {
        @JvmField
        val addSuppressed: Method?

        init {
            // This lookup runs once, on first use of this object, and the result is kept in the
            // field.
            val throwableMethods = Throwable::class.java.methods
            addSuppressed = throwableMethods
                .firstOrNull { it.name == "addSuppressed" && it.parameterTypes.last() == Throwable::class.java }
            throwableMethods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}
