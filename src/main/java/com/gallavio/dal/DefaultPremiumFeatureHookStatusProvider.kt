package com.gallavio.dal

import com.gallavio.dal.userfeature.FeatureRepository
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.features.model.Feature
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Checks run in order: ACTIVE status wins, then plan package overlap, then the customization flag.
 */
class DefaultPremiumFeatureHookStatusProvider(
    private val userFeatureRepository: FeatureRepository,
    private val plansRepository: PlansRepository,
    private val premiumFeatureHookCustomization: PremiumFeatureHookCustomization,
) : PremiumFeatureHookStatusProvider {

    override fun getFeatureHookStatus(
        userFeature: UserFeature,
    ): Observable<PremiumFeatureHookStatus> {
        // Each feature emission maps to exactly one status; if the feature stream completes
        // without emitting, FeatureNotSupported is emitted instead.
        return userFeatureRepository.observeFeature(userFeature)
            .flatMapSingle { feature ->
                if (feature.status == Feature.Status.ACTIVE) {
                    // Active features do not require other checks.
                    Single.just(PremiumFeatureHookStatus.FeatureActive)
                } else {
                    // Inactive features must be checked against the plan's packages. If at
                    // least one of them is among the feature's packages, it might be
                    // activatable by the user if they upgrade their plan.
                    plansRepository.getPromotedPlan()
                        .map { plan ->
                            plan.packages.any { packageName ->
                                feature.packages.contains(packageName)
                            }
                        }
                        .toSingle(false)
                        .map { isActivatable ->
                            // Do not take upgrade into account if the feature is not
                            // activatable.
                            if (isActivatable.not()) {
                                // Reached when there is no plan or no package name is shared.
                                PremiumFeatureHookStatus.FeatureNotSupported
                            } else {
                                // Upgrade must be taken into account, check against
                                // the customization.
                                if (premiumFeatureHookCustomization.isActivatableByPromotedPlan()) {
                                    PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan
                                } else {
                                    // A package matches, but the customization forbids promoting
                                    // an upgrade.
                                    PremiumFeatureHookStatus.Disabled
                                }
                            }
                        }
                }
            }.defaultIfEmpty(PremiumFeatureHookStatus.FeatureNotSupported)
    }
}
