package functions

/** Maps one value to another. */
fun interface ValueMapper<T, R> {
    fun invoke(value: T): R
}
