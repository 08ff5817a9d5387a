package com.gallavio.dal

/**
 * Outcome of a premium feature hook check; only FeatureActive counts as usable for callers
 * comparing against it.
 */
enum class PremiumFeatureHookStatus {
    /**
     * The feature can be used by the user.
     */
    FeatureActive,

    /**
     * The feature is not supported.
     */
    FeatureNotSupported,

    /**
     * The feature is packaged with the account's promoted plan.
     */
    FeatureActivatableByPromotedPlan,

    /**
     * The feature is not available due to an app-specific configuration.
     */
    Disabled,
}
