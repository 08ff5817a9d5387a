/*
 * Keeps terms acceptance in Configuration and treats it as lapsed once more than a week has passed
 * since termsCheckedAt; flag changes go through TermsAndConditionsHandler, and all work runs on
 * the io scheduler.
 */
package app.terms

import com.gallavio.client.configuration.Configuration
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import terms.TermsAcceptance

class LegacyTermsRepository(
    val configuration: Configuration,
    val handler: TermsAndConditionsHandler,
) : TermsAcceptance {

    override fun isTermsAccepted(): Single<Boolean> {
        return Single.fromCallable {
            // Expiry is checked first, so a lapsed acceptance passes through clearAcceptance
            // before the flag is read and returned.
            if (isExpired()) {
                clearAcceptance()
            }
            configuration.isTermsAccepted
        }.subscribeOn(Schedulers.io())
    }

    override fun acceptTermsAndConditions(): Completable {
        return Completable.fromAction {
            handler.saveTerms(false)
            clearAcceptance()
            // The Completable fails when the configuration flag is still false after both handler
            // calls.
            if (!configuration.isTermsAccepted) {
                throw Exception("Terms and conditions not accepted")
            }
        }.subscribeOn(Schedulers.io())
    }

    private fun isExpired(): Boolean {
        val configTimeout = WEEK
        val currentTimeout = System.currentTimeMillis() - configuration.termsCheckedAt
        return currentTimeout > configTimeout
    }

    private fun clearAcceptance() {
        handler.checkTerms(false)
    }

    override fun reset() {
        // With termsCheckedAt at 0, the elapsed time is the whole epoch offset, far above a week,
        // so the next isTermsAccepted clears acceptance.
        configuration.termsCheckedAt = 0L
    }

    companion object {
        /**
         * 604,800,000 ms, small enough to compute in Int before widening.
         */
        private const val WEEK = (1000 * 60 * 60 * 24 * 7).toLong()
    }
}
