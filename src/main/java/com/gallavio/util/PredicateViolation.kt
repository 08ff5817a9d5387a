package com.gallavio.util

/**
 * Object exception used as an exception generation factory.
 */
internal object PredicateViolation : (Any?) -> RuntimeException {
    /**
     * The input is ignored; every call returns a new exception with the same message.
     */
    override fun invoke(input: Any?): RuntimeException {
        return RuntimeException("Predicate condition violated.")
    }

}
