/*
 * Declares a lookup that picks the ReleaseAction for a plan and release number.
 */
package com.gallavio.subscription.aoc

import com.gallavio.subscription.model.Plan

import io.reactivex.Single

interface ReleaseActionProvider {
    fun checkReleaseAction(plan: Plan, currentReleaseNumber: String): Single<ReleaseAction>
}
