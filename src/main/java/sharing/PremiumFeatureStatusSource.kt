package sharing

import com.gallavio.dal.PremiumFeatureHookStatus
import io.reactivex.s_2

/**
 * Implementations report the hook status of a premium feature.
 */
interface PremiumFeatureStatusSource {

    fun observeStatus(): s_2<PremiumFeatureHookStatus>
}
