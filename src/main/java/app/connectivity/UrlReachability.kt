/*
 * Checks whether a URL answers by polling it up to five times, one second apart, and reports true
 * on the first success or false once every attempt fails. observe turns each tick of an Rx
 * interval into a blocking checkUrl call through ReachabilityMapper. IsTrue then drops failed
 * results, and first(false) supplies the default when none pass.
 */
package app.connectivity

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleSource
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

class UrlReachability {

    private val maxAttempts = 5L

    private val intervalMillis = 1000L

    private val requestTimeoutMillis = 3000L

    private inner class ReachabilityMapper(private val url: String) : Function<Long, SingleSource<out Boolean>> {
        override fun apply(t: Long): SingleSource<out Boolean> {
            // The tick number is ignored; each tick only starts one fresh request to the same URL.
            return Single.fromCallable(Callable<Boolean> { checkUrl(url) })
        }
    }

    private object IsTrue : Predicate<Boolean> {
        override fun test(t: Boolean): Boolean = t
    }

    /**
     * Any HTTP response, including error statuses, counts as reachable. Only a thrown exception,
     * such as a timeout or a malformed URL, yields false.
     */
    private fun checkUrl(url: String): Boolean {
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(requestTimeoutMillis, TimeUnit.MILLISECONDS)
                .callTimeout(requestTimeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(requestTimeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(requestTimeoutMillis, TimeUnit.MILLISECONDS)
                .build()

            FirebasePerfOkHttpClient.execute(client.newCall(Request.Builder().url(url).build())).close()

            true
        } catch (t: Throwable) {
            false
        }
    }

    fun observe(url: String): Single<Boolean> {
        // The first true ends the chain and disposes the interval, so no further attempts are made
        // after a success.
        return Observable.interval(0, intervalMillis, TimeUnit.MILLISECONDS)
            .take(maxAttempts)
            .flatMapSingle(ReachabilityMapper(url))
            .filter(IsTrue)
            .first(false) // Down by default
    }

}
