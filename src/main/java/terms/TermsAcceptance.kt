/*
 * Asynchronous contract for checking, recording and resetting acceptance of terms and conditions.
 */
package terms

import io.reactivex.Completable
import io.reactivex.Single

interface TermsAcceptance {
    fun isTermsAccepted(): Single<Boolean>

    fun acceptTermsAndConditions(): Completable

    fun reset()
}
