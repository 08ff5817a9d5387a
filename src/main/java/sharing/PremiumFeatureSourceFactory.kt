/*
 * Top-level factory, exposed to Java as PremiumFeatureSourceFactory.create, that builds the Secure
 * Links status source from a hook status provider and a feature checker.
 */
@file:JvmName("PremiumFeatureSourceFactory")

package sharing

import com.gallavio.client.controller.FeatureEnabledChecker
import com.gallavio.dal.PremiumFeatureHookStatusProvider

fun create(
    premiumFeatureHookStatusProvider: PremiumFeatureHookStatusProvider,
    featureHelper: FeatureEnabledChecker
): PremiumFeatureStatusSource {
    return SecureLinksFeatureSource(premiumFeatureHookStatusProvider, featureHelper)
}
