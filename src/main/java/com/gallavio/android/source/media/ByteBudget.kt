package com.gallavio.android.source.media

interface ByteBudget {
    /**
     * Subtracts [size] bytes from the budget and returns true if the budget is not exceeded
     * afterwards, false otherwise.
     */
    fun tryConsume(size: Long): Boolean

    /**
     * A [ByteBudget] with a limited number of bytes that can be consumed.
     */
    class LimitedBudget(
        private var remaining: Long
    ) : ByteBudget {

        override fun tryConsume(size: Long): Boolean {
            // The deduction happens even on failure, so after an overrun every later call also
            // fails. For example, 10 remaining and a request of 15 leaves -5.
            remaining -= size
            return remaining >= 0
        }
    }

    /**
     * A [ByteBudget] that never runs out.
     */
    class UnlimitedBudget: ByteBudget {
        override fun tryConsume(size: Long): Boolean = true
    }
}
