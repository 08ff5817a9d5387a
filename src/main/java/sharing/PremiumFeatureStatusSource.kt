/*
 * Contract for a stream of premium feature hook statuses that callers observe.
 */
package sharing

import com.gallavio.dal.PremiumFeatureHookStatus
import io.reactivex.Observable

interface PremiumFeatureStatusSource {

    fun observeStatus(): Observable<PremiumFeatureHookStatus>
}
