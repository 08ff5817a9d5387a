package com.gallavio.subscription.advicecharge

/**
 * Outcome of a plan change: Success with the new plan's display name, or Failure with the
 * server's error code when it gave one.
 */
sealed class ChangePlanStatus {
    data class Success(val planName: String?) : ChangePlanStatus()
    data class Failure(val code: String? = null) : ChangePlanStatus()
}
