package util

private fun mod(a: Int, b: Int): Int {
    val mod = a % b

    // Kotlin % keeps the dividend's sign, so adding b moves the result into [0, b) for b > 0, e.g.
    // mod(-7, 3) = -1 + 3 = 2.
    return if (mod >= 0) mod else mod + b
}

private fun differenceModulo(a: Int, b: Int, c: Int): Int {
    return mod(mod(a, c) - mod(b, c), c)
}

// Returns the last element reached by stepping from start towards end with the given step
fun getProgressionLastElement(start: Int, end: Int, step: Int): Int =
    when {
        // With start 1, end 10, step 4: 10 - differenceModulo(10, 1, 4) = 10 - 1 = 9.
        step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
        step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
        else -> throw IllegalArgumentException("Step is zero.")
    }
