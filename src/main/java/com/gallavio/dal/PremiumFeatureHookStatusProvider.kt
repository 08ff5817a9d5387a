/*
 * Streams hook statuses for a user feature; CollageFeatureHookRepository uses it on servers with
 * user features.
 */
package com.gallavio.dal

import com.gallavio.dal.userfeature.UserFeature
import io.reactivex.Observable

interface PremiumFeatureHookStatusProvider {

    fun getFeatureHookStatus(
        userFeature: UserFeature,
    ): Observable<PremiumFeatureHookStatus>
}
