/*
 * Contract for checking and recording acceptance of terms and conditions.
 */
package profile

import io.reactivex.Completable
import io.reactivex.Single

interface TermsRepository {

    fun isTermsAccepted(): Single<Boolean>

    fun acceptTermsAndConditions(): Completable

}
