/*
 * Decides whether upgrade-activatable features report FeatureActivatableByPromotedPlan rather than
 * Disabled.
 */
package com.gallavio.dal

interface PremiumFeatureHookCustomization {

    fun isActivatableByPromotedPlan(): Boolean
}
