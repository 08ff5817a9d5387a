/*
 * Reports the hook status of the Secure Links user feature, but only when the server supports
 * folder permissions. Otherwise it emits a single FeatureNotSupported and completes.
 */
package sharing

import com.gallavio.client.controller.FeatureEnabledChecker
import com.gallavio.client.controller.ServerCaps
import com.gallavio.dal.PremiumFeatureHookStatus
import com.gallavio.dal.PremiumFeatureHookStatusProvider
import com.gallavio.dal.userfeature.UserFeature
import io.reactivex.Observable

class SecureLinksFeatureSource(
    private val premiumFeatureHookStatusProvider: PremiumFeatureHookStatusProvider,
    private val featureHelper: FeatureEnabledChecker
) : PremiumFeatureStatusSource {

    override fun observeStatus(): Observable<PremiumFeatureHookStatus> {
        // The capability is checked once, when observeStatus is called, so later capability
        // changes need a fresh call.
        return if (featureHelper.checkFeature(ServerCaps.Feature.FOLDER_PERMISSIONS))
            premiumFeatureHookStatusProvider.getFeatureHookStatus(UserFeature.SECURELINKS)
        else Observable.just(PremiumFeatureHookStatus.FeatureNotSupported)
    }
}
