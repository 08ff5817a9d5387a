/*
 * Caches the client's terms-acceptance answer in the Store under one key, stamped with its save
 * time. Reads use the stored status first. fetchAndStore is the only path that queries the client
 * and writes back, and accepting reuses it.
 */
package com.gallavio.termsandcondition.repository

import com.gallavio.util.RxUtils
import profile.TermsRepository
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import app.store.Store
import terms.TermsAcceptance
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import kotlin.math.abs

private const val TERMS_STATUS_KEY = "terms_and_condition_acceptance_status"

private const val MILLISECONDS_IN_AN_HOUR = 1000 * 60 * 60
/**
 * 24 hours, i.e. 86,400,000 ms; a saved status older than this is refreshed.
 */
private const val EXPIRATION_THRESHOLD = MILLISECONDS_IN_AN_HOUR * 24

class CachedTermsAndConditionsRepository(
    private val termsAndConditionsClient: TermsRepository,
    private val store: Store
) : TermsAcceptance {

    // Answers from the stored status, refreshing it in the background once it is expired;
    // asks the client when nothing is stored yet.
    override fun isTermsAccepted(): Single<Boolean> {
        return retrieveStatus()
            .doOnSuccess {
                if (isExpired(it)) {
                    // Fire-and-forget refresh: the caller still gets the stale stored value now,
                    // and any error is only logged.
                    fetchAndStore()
                        .subscribeOn(Schedulers.io())
                        .subscribe(RxUtils.ignoringConsumer(), RxUtils.LOG_ERROR)
                }
            }
            .map { it.accepted }
            .switchIfEmpty(fetchAndStore())
    }

    override fun acceptTermsAndConditions(): Completable {
        return termsAndConditionsClient
            .acceptTermsAndConditions()
            .andThen(fetchAndStore().ignoreElement())
    }

    fun fetchAndStore(): Single<Boolean> {
        return termsAndConditionsClient
            .isTermsAccepted()
            .subscribeOn(Schedulers.io())
            .doAfterSuccess { saveStatus(it) }
    }

    override fun reset() {
        // A date of 0 counts as expired, so the next isTermsAccepted returns false and triggers a
        // refresh.
        store.put(TERMS_STATUS_KEY, AcceptanceStatus(false, 0))
    }

    private fun isExpired(status: AcceptanceStatus): Boolean {
        // Because of abs, a saved date more than a day in the future also counts as expired.
        return abs(status.date - System.currentTimeMillis()) > EXPIRATION_THRESHOLD
    }

    private fun retrieveStatus(): Maybe<AcceptanceStatus> {
        return store.getAsync(TERMS_STATUS_KEY, AcceptanceStatus::class.java)
    }

    private fun saveStatus(status: Boolean) {
        store.put(TERMS_STATUS_KEY, AcceptanceStatus(status, System.currentTimeMillis()))
    }

    data class AcceptanceStatus(val accepted: Boolean, val date: Long) : Serializable

}
